/*
 * Plays each job of the game end to end by pressing keys through the Phone helpers and checking
 * the game's own statics and screens. Each test reaches its starting point itself, either with
 * Phone.start for a new emulator with an empty record store or with Phone.mainMenu, which keeps a
 * running MIDlet as long as it stands at screen 3 or earlier. The statics carry over from one test
 * to the next, so a test that switches the language puts it back before it ends. Phone.ready waits
 * for the screen number and for that screen to take keys, so no key press falls into a transition.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Test;

/** One test for each job of the game, played through its keys in MicroEmulator. */
public class JobsTest {

    /**
     * Ends the MIDlet once all tests of the class have run; Phone.stop returns only after
     * gameThread is null, so the next class starts without a game loop still running.
     */
    @AfterClass
    public static void stopPhone() throws Exception {
        Phone.stop();
    }

    @Test
    public void firstStartPicksTheLanguage() throws Exception {
        // A null JAD and a fresh memory record store, so the game starts as a first start on
        // screen 0, the language list.
        Phone.start(null);
        Phone.ready(0);
        // itemLabels can hold more slots than the list shows, so only the first itemCount entries
        // are compared.
        assertArrayEquals(new String[] {"English", "Deutsch"}, Arrays.copyOf(Phone.list().itemLabels, Phone.list().itemCount));
        assertNotNull(Phone.list().itemIcons);
        assertEquals("Select", Phone.leftSoftKey());
        // The soft key label follows the highlighted language even before it is chosen: Deutsch
        // highlighted already gives the German word.
        Phone.press(Phone.DOWN);
        assertEquals("W\u00e4hlen", Phone.leftSoftKey());
        Phone.press(Phone.FIRE);
        // The choice leads to screen 1, the sound prompt, whose labels are now German, as
        // labels[10] and the first message line show.
        Phone.ready(1);
        assertEquals("Spielen", CatMain.instance.labels[10]);
        assertEquals("Ton einschalten?", Phone.message().lines[0]);
    }

    @Test
    public void leftSoftKeyOnTheSoundPromptStartsTheMusic() throws Exception {
        Phone.start(null);
        Phone.ready(0);
        Phone.press(Phone.FIRE);
        Phone.ready(1);
        // The next source index, where the music that the sound prompt's yes starts must be
        // stored.
        int loaded = SoundManager.sources.size();
        Phone.press(Phone.SOFT_LEFT);
        Phone.await("the intro starts", () -> CatMain.instance.currentScreen == 2);
        assertTrue(CatMain.soundOn);
        assertEquals("/rock", SoundManager.sources.elementAt(loaded));
        assertNotNull(SoundManager.players.elementAt(loaded));
    }

    @Test
    public void introIgnoresKeysUntilItsAnimationEnds() throws Exception {
        Phone.start(null);
        Phone.ready(0);
        Phone.press(Phone.FIRE);
        Phone.ready(1);
        // The right soft key declines the sound, and the intro still follows.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the intro shows", () -> MainCanvas.currentState instanceof IntroScene);
        IntroScene intro = (IntroScene) MainCanvas.currentState;
        // This FIRE comes while the intro is still animating; ready(2) then waits for the
        // animation to end, and the screen number staying 2 shows that the early key did not leave
        // the intro.
        Phone.press(Phone.FIRE);
        Phone.ready(2);
        assertEquals(2, CatMain.instance.currentScreen);
        assertTrue(intro.frameIndex > intro.frames.length);
        assertTrue(intro.bloodProgress > 0);
        Phone.press(Phone.FIRE);
        // Only a key pressed after the animation leads to screen 3, the main menu.
        Phone.ready(3);
    }

    @Test
    public void mainMenuListsItsSixEntries() throws Exception {
        Phone.mainMenu();
        String[] labels = CatMain.instance.labels;
        // Labels 10 to 15 are the six entries of the main menu, in order.
        assertArrayEquals(Arrays.copyOfRange(labels, 10, 16), Arrays.copyOf(Phone.list().itemLabels, Phone.list().itemCount));
        assertNotNull(Phone.list().header);
        // Row 3 opens screen 24 and the right soft key leads back to the menu, so the menu still
        // takes keys after a round trip.
        Phone.open(3, 24);
        Phone.back(3);
    }

    @Test
    public void highscoreTableShowsFiveRows() throws Exception {
        Phone.mainMenu();
        Phone.open(1, 9);
        assertEquals(2, Phone.message().mode);
        // Row 0 is covered through row 1's comparison with it; the loop checks that each row has a
        // name and that scores never rise down the table.
        for (int row = 1; row < 5; row++) {
            assertNotNull(CatMain.playerNames[row]);
            assertTrue(CatMain.playerScores[row - 1] >= CatMain.playerScores[row]);
        }
        Phone.back(3);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Phone.mainMenu();
        Phone.open(4, 10);
        assertTrue(Arrays.asList(Phone.message().lines).contains("V 1.0.1"));
        Phone.back(3);
    }

    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception {
        Phone.mainMenu();
        // Row 5 leads to screen 8, where the left soft key confirms the exit.
        Phone.open(5, 8);
        Phone.press(Phone.SOFT_LEFT);
        // The MIDlet counts as ended once the game thread and the canvas instance are both gone.
        Phone.await("the MIDlet has ended", () -> MainCanvas.gameThread == null);
        assertNull(MainCanvas.instance);
    }

    @Test
    public void progressIsKeptBetweenStarts() throws Exception {
        // First start in German with the sound switched on, then full progress, so the store has
        // non-default values to read back.
        Phone.start(null);
        Phone.ready(0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.ready(1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await("the intro starts", () -> CatMain.instance.currentScreen == 2);
        Phone.fullProgress();
        Phone.stop();
        // Cleared by hand so that the values checked after the restart can only have come from the
        // record store.
        CatMain.progress = 0;
        CatMain.soundOn = false;
        // restart keeps the same emulator and thus the same memory record store; the start goes
        // straight to the sound prompt, screen 1, in German.
        Phone.restart();
        Phone.ready(1);
        assertEquals("Spielen", CatMain.instance.labels[10]);
        assertEquals(5, CatMain.progress);
        assertTrue(CatMain.soundOn);
        assertEquals("ADR", CatMain.playerNames[0]);
        // Everything kept between starts has to fit in a single record of catStore.
        RecordStore store = RecordStore.openRecordStore("catStore", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void goreFromTheJadAndTheHiddenCodes() throws Exception {
        // A temporary JAD whose gore property is TRUE; Phone.start hands it to the emulator as the
        // JAD properties.
        File jad = File.createTempFile("gore", ".jad");
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-1: CatMain, , CatMain\nX-CatBastard-Gore: TRUE\n");
        writer.close();
        Phone.start(jad.getPath());
        assertTrue(CatMain.goreEnabled);
        Phone.mainMenu();
        // In Options, screen 6, the key sequence 4 6 7 3 switches gore, here from on to off, and #
        // * 8 0 sets the progress to 5.
        Phone.open(2, 6);
        for (int key : new int[] {'4', '6', '7', '3'}) {
            Phone.press(key);
        }
        assertFalse(CatMain.goreEnabled);
        assertEquals(0, CatMain.progress);
        for (int key : new int[] {'#', '*', '8', '0'}) {
            Phone.press(key);
        }
        assertEquals(5, CatMain.progress);
    }

    @Test
    public void roundLaunchesTheCatAndItLands() throws Exception {
        Phone.mainMenu();
        Phone.play();
        // Power locked at carX 9262 and angle 30 past zoneStart give a strong launch: state 1, the
        // car past stopX and over nine tenths of maxPower.
        StreetScene round = Phone.launch(9262, 30);
        assertEquals(1, round.state);
        assertTrue(round.carX > round.stopX);
        assertTrue(round.launchPower > round.maxPower * 9 / 10);
        int launchX = FixedMath.toInt(round.player.x);
        Phone.await("the cat lands", () -> round.mode == 1);
        // The landing has to lie more than 100 pixels to the left of the launch point.
        assertTrue(FixedMath.toInt(round.player.x) < launchX - 100);
    }

    @Test
    public void resultPanelLeadsToANewRoundOrTheMenu() throws Exception {
        Phone.mainMenu();
        // The table is cloned first, so the test can show that a weak round leaves it unchanged.
        int[] table = CatMain.playerScores.clone();
        Phone.play();
        // A launch at carX 9201 scores too little for the table: rank stays -1.
        StreetScene round = Phone.launch(9201, 30);
        Phone.await("the result panel", () -> round.mode == 1);
        assertEquals(-1, round.rank);
        assertArrayEquals(table, CatMain.playerScores);
        assertEquals(CatMain.instance.labels[4], Phone.leftSoftKey());
        // FIRE on the result panel starts a new round at once: mode 3 with the points back at 0,
        // and it can be played to the panel again.
        Phone.press(Phone.FIRE);
        assertEquals(3, round.mode);
        assertEquals(0, round.points);
        Phone.launch(9201, 30);
        Phone.await("the result panel", () -> round.mode == 1);
        Phone.back(3);
    }

    @Test
    public void highscoreTakesTheNameEnteredForIt() throws Exception {
        // Full progress opens the weapon list; sound is switched on so that the high score can
        // start the pop track checked at the end.
        Phone.fullProgress();
        Phone.open(2, 6);
        if (!CatMain.soundOn) {
            Phone.select(1);
        }
        Phone.back(3);
        Phone.open(0, 4);
        // Row 2 of the weapon list, then the same strong launch as in the landing test, which must
        // enter the table.
        Phone.select(2);
        int[] table = CatMain.playerScores.clone();
        StreetScene round = Phone.launch(9262, 30);
        Phone.await("the result panel", () -> round.mode == 1);
        int rank = round.rank;
        assertTrue(rank >= 0);
        assertTrue(CatMain.playerScores[rank] > table[rank]);
        // The scores below the new rank each move down one row: row r now holds what row r - 1
        // held before.
        for (int row = rank + 1; row < 5; row++) {
            assertEquals(table[row - 1], CatMain.playerScores[row]);
        }
        Phone.press(Phone.FIRE);
        Phone.ready(18);
        assertEquals(2, Phone.message().mode);
        char[] letters = CatMain.rankLetters;
        // Letters cycle: DOWN past Z wraps to A and UP from A wraps back to Z.
        while (letters[0] != 'Z') {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.DOWN);
        assertEquals('A', letters[0]);
        Phone.press(Phone.UP);
        assertEquals('Z', letters[0]);
        // LEFT at the first letter keeps the cursor there, so UP turns Z into Y.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        assertEquals('Y', letters[0]);
        char second = letters[1];
        // After three RIGHT presses, UP leaves the second letter as it was, so the cursor has
        // moved past it.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        assertEquals(second, letters[1]);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        // Two FIRE presses do not yet store the name; the third one does.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertFalse(new String(letters).equals(CatMain.playerNames[rank]));
        Phone.press(Phone.FIRE);
        assertEquals(new String(letters), CatMain.playerNames[rank]);
        Phone.back(3);
        // The high score started the pop track; sound off in the options stops and releases it.
        int pop = SoundManager.sources.lastIndexOf("/pop");
        // Row 1 of Options switches the sound off, which has to free the player slot of the pop
        // track.
        Phone.open(2, 6);
        Phone.select(1);
        assertFalse(CatMain.soundOn);
        assertNull(SoundManager.players.elementAt(pop));
        Phone.back(3);
    }

    @Test
    public void rankUpShowsWhatItUnlocks() throws Exception {
        // Reset to progress 0 first, so the two ranks earned here are ranks 1 and 2.
        Phone.resetProgress();
        Phone.play();
        earnRank();
        assertEquals(1, CatMain.progress);
        assertEquals(1, Phone.message().mode);
        // The rank-up message names what the rank unlocks: labels 50 and 32, joined by a space and
        // ended with a full stop.
        String unlocked = CatMain.instance.labels[50] + " " + CatMain.instance.labels[32] + ".";
        assertEquals(unlocked, Phone.message().lines[0]);
        Phone.press(Phone.FIRE);
        Phone.ready(7);
        boolean hydrant = false;
        // The round after rank 1 must contain at least one Hazard among its objects.
        for (GameObject object : CatMain.instance.gameScreen.objects) {
            hydrant |= object instanceof Hazard;
        }
        assertTrue(hydrant);
        earnRank();
        assertEquals(2, CatMain.progress);
        Phone.press(Phone.FIRE);
        // Rank 2 leads to screen 19, a list whose second row is highlighted.
        Phone.ready(19);
        assertEquals(1, Phone.list().selectedIndex);
    }

    /**
     * Plays rounds until one scores past the rank's threshold, then goes on to the rank screen. The
     * bounces follow the frame timing, so the same launch may fall short; that round is played again.
     */
    private static void earnRank() {
        // Keeps playing while the round does not rank up; the assertion fails on the fifth round
        // without a rank-up.
        for (int tries = 1; ; tries++) {
            StreetScene round = Phone.launch(9260, 21);
            Phone.await("the result panel", () -> round.mode == 1);
            boolean rankUp = round.rankUp;
            assertTrue("no rank in " + tries + " rounds", rankUp || tries < 5);
            // A rank of 0 or more means the score also entered the table, so the name screen, 18,
            // comes first and the left soft key confirms it.
            if (round.rank >= 0) {
                // The score also enters the table: confirm the name, then the rank or the round follows.
                Phone.press(Phone.FIRE);
                Phone.ready(18);
                Phone.press(Phone.SOFT_LEFT);
            }
            // With a rank-up, FIRE leads to screen 17, the rank screen; otherwise the loop plays
            // the next round.
            Phone.press(Phone.FIRE);
            if (rankUp) {
                Phone.ready(17);
                return;
            }
        }
    }

    @Test
    public void weaponListSetsTheCatAndItsPower() throws Exception {
        Phone.fullProgress();
        Phone.open(0, 4);
        // At full progress the weapon list has three rows, and moving the highlight moves the
        // header's frame with it.
        assertEquals(3, Phone.list().itemCount);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.list().header.frameIndex);
        Phone.press(Phone.FIRE);
        Phone.ready(7);
        assertEquals(1, CatMain.instance.catIndex);
        assertEquals(1, CatMain.instance.gameScreen.weapon);
        // Weapon 1 doubles the power: maxPower is twice basePower.
        assertEquals(2 * StreetScene.basePower, CatMain.instance.gameScreen.maxPower);
    }

    @Test
    public void gameMenuPausesTheRound() throws Exception {
        Phone.mainMenu();
        Phone.play();
        // The left soft key in a round opens the game menu, screen 13.
        Phone.press(Phone.SOFT_LEFT);
        Phone.ready(13);
        String[] labels = CatMain.instance.labels;
        assertEquals(labels[24], Phone.list().itemLabels[0]);
        assertEquals(labels[23], Phone.list().itemLabels[1]);
        // The game menu has a seventh row from progress 2 on.
        assertEquals(CatMain.progress >= 2 ? 7 : 6, Phone.list().itemCount);
        Phone.back(7);
        // Hiding the canvas, as the host does on an interruption, pauses the round into the game
        // menu as well.
        MainCanvas.instance.hideNotify();
        Phone.ready(13);
        // The second-last row of the game menu leads back to the main menu, screen 3.
        Phone.open(Phone.list().itemCount - 2, 3);
    }

    @Test
    public void optionsSwitchTheSoundAndResetProgress() throws Exception {
        Phone.fullProgress();
        Phone.open(2, 6);
        String[] labels = CatMain.instance.labels;
        assertEquals(labels[17], Phone.list().itemLabels[1]);
        boolean sound = CatMain.soundOn;
        // The sound row is a switch whose value is 1 while the sound is on, and selecting it flips
        // both the value and CatMain.soundOn.
        assertEquals(sound ? 1 : 0, Phone.list().itemValues[1]);
        Phone.select(1);
        assertEquals(!sound, CatMain.soundOn);
        assertEquals(sound ? 0 : 1, Phone.list().itemValues[1]);
        // Row 2 of Options asks for confirmation on screen 12; the left soft key resets and
        // returns to Options.
        Phone.open(2, 12);
        Phone.press(Phone.SOFT_LEFT);
        Phone.ready(6);
        assertEquals(0, CatMain.progress);
        // The reset also restores the default table of five scores.
        assertArrayEquals(new int[] {30000, 12000, 7000, 2600, 1500}, CatMain.playerScores);
        Phone.back(3);
    }

    @Test
    public void languageListReloadsTheLabels() throws Exception {
        Phone.mainMenu();
        Phone.open(2, 6);
        Phone.open(0, 11);
        assertNotNull(Phone.list().itemIcons);
        // With two languages, 1 - language is always the other one.
        int language = Phone.list().selectedIndex;
        Phone.open(1 - language, 6);
        // After the switch, Options shows the other language's labels, so the labels were loaded
        // again.
        assertEquals(MainCanvas.languageLabels[1 - language], Phone.list().itemLabels[0]);
        assertEquals(CatMain.instance.labels[12], Phone.list().caption);
        Phone.open(0, 11);
        // Switches the language back so that later tests see the one they started with.
        Phone.open(language, 6);
        Phone.back(3);
    }

    @Test
    public void helpShowsControlsObstaclesAndWeapons() throws Exception {
        Phone.mainMenu();
        Phone.open(3, 24);
        String[] labels = CatMain.instance.labels;
        // Help has three rows: controls, obstacles and weapons.
        assertArrayEquals(new String[] {labels[30], labels[31], labels[65]}, Arrays.copyOf(Phone.list().itemLabels, 3));
        Phone.open(0, 5);
        // The controls text is wrapped to the full screen width with the flag set to true.
        assertArrayEquals(MainCanvas.wrapText(labels[21], BitmapTextScreen.screenWidth, true), Phone.message().lines);
        Phone.back(24);
        Phone.open(1, 23);
        assertEquals(3, Phone.message().mode);
        // RIGHT moves to the second obstacle, whose last line is its points from pointTable
        // followed by label 66.
        Phone.press(Phone.RIGHT);
        String[] lines = Phone.message().lines;
        assertEquals(GameObject.pointTable[1] + " " + labels[66], lines[lines.length - 1]);
        Phone.back(24);
        Phone.open(2, 22);
        assertEquals(4, Phone.message().mode);
        // The weapons page wraps its text to the screen width less both margins and the bar.
        assertEquals(MainCanvas.wrapText(labels[62], BitmapTextScreen.screenWidth - 2 * BitmapTextScreen.margin
                - BitmapTextScreen.barWidth, false)[0], Phone.message().lines[0]);
        Phone.back(24);
        Phone.back(3);
    }
}
