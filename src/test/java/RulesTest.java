/*
 * Checks the rules the jobs depend on, one part at a time: fixed-point math, noise, text wrapping,
 * sprite frames, obstacle collisions, sound handles, list limits, the hidden codes, a missed
 * round, locked catalogue entries and a language change in the middle of a round. The pure math
 * and noise tests need no emulator; tests that need the host's fonts, images or players call
 * running, which starts a MIDlet only if none is running, and tests that need screens go through
 * Phone.mainMenu. The MIDlet stays running between tests and is stopped after the class.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Test;

/** The rules the jobs rest on, part by part. */
public class RulesTest {

    @AfterClass
    public static void stopPhone() throws Exception {
        Phone.stop();
    }

    /** A running MIDlet, for the parts that need the host's fonts, images or players. */
    private static void running() throws Exception {
        // Reuses a running MIDlet, so the tests of this class share one emulator and record store.
        if (MainCanvas.instance == null) {
            Phone.start(null);
        }
    }

    @Test
    public void fixedMath() {
        // The third argument is a tolerance: the ints are widened to doubles, so each result may
        // be off by up to 64 units of 1/65536.
        assertEquals(0x10000, FixedMath.sinFixed(102946), 64);
        assertEquals(-0x10000, FixedMath.sinFixed(-102946), 64);
        assertEquals(-0x10000, FixedMath.cosFixed(205892), 64);
        assertEquals(0x8000, FixedMath.cosFixed(68629), 64);
        assertEquals(0, FixedMath.arcCosFixed(0x10000));
        assertEquals(0x32444, FixedMath.arcCosFixed(-0x10000));
        assertEquals(68629, FixedMath.arcCosFixed(0x8000), 300);
        // A 3-4 triangle gives a length of 5 << 16, within 4 units.
        assertEquals(5 << 16, FixedMath.vectorLength(3 << 16, 4 << 16), 4);
        assertArrayEquals(new long[] {0, 0x10000}, FixedMath.normalizeComponents(0, 2 << 16));
        assertArrayEquals(new long[] {2 << 16, 0}, FixedMath.projectVector(2 << 16, 3 << 16, 0x10000, 0));
        // 0x18000 is 1.5: roundToInt rounds it up to 2, while toInt cuts it down to 1.
        assertEquals(2, FixedMath.roundToInt(0x18000));
        assertEquals(1, FixedMath.toInt(0x18000));
        // 1 divided by 2 gives 0x8000, one half; 0x8000 to the third power gives 0x2000, one
        // eighth.
        assertEquals(0x8000, FixedMath.divideFixed(1, 2));
        assertEquals(0x2000, FixedMath.powFixed(0x8000, 3));
    }

    @Test
    public void noiseStaysInRangeAndChangesSmoothly() {
        // (0, 0, 7) is a lattice point, where every corner vector, every fade weight and hence the
        // result are 0.
        assertEquals(0, Noise.sample(0, 0, 7 << 16));
        int previous = Noise.sample(0, 0, 0);
        for (int z = 3000; z < 40 << 16; z += 3000) {
            int value = Noise.sample(0, 0, z);
            assertTrue(Math.abs(value) <= 0x10000);
            // Steps of 3000 units along z, less than a twentieth of a cell, may change the value
            // by less than a quarter of 0x10000.
            assertTrue(Math.abs(value - previous) < 0x4000);
            previous = value;
        }
        // Two nearby samples must differ, so the noise is not constant along z.
        assertTrue(Noise.sample(0, 0, 3000) != Noise.sample(0, 0, 6000));
    }

    @Test(timeout = 30000)
    public void wrapTextBreaksAtSpacesAndTheBreakCharacter() throws Exception {
        running();
        // The break character splits the line like a space but is not shown, and a word starting
        // with a bar is kept whole.
        assertArrayEquals(new String[] {"one two", "three"}, MainCanvas.wrapText("one two\u00acthree", 176, false));
        assertArrayEquals(new String[] {"|1", "styled"}, MainCanvas.wrapText("|1 styled", 176, false));
        String text = "a long line of words that does not fit into one narrow row";
        String[] lines = MainCanvas.wrapText(text, 60, false);
        assertTrue(lines.length > 3);
        for (int i = 0; i < lines.length; i++) {
            // drawText's returned value is compared with the row width: every wrapped line is
            // narrower than 60.
            assertTrue(BitmapTextScreen.drawText(null, lines[i], 0, 0, 0) < 60);
        }
        // Joined with single spaces, the lines give back the text, so wrapping only replaces
        // spaces with line breaks.
        assertEquals(text, String.join(" ", lines));
        String word = "abcdefghijklmnopqrstuvwxyz";
        // A word wider than 40 pixels is cut into pieces that each fit, and nothing is lost
        // between them.
        String[] pieces = MainCanvas.wrapText(word, 40, false);
        assertTrue(pieces.length > 1);
        for (int i = 0; i < pieces.length; i++) {
            assertTrue(BitmapTextScreen.drawText(null, pieces[i], 0, 0, 0) <= 40);
        }
        assertEquals(word, String.join("", pieces));
    }

    @Test
    public void spriteSheetFramesMustFitTheImage() throws Exception {
        running();
        // A 30 by 20 image with 10 by 10 frames holds 3 times 2, that is 6 frames, numbered 0 to
        // 5.
        Image image = Image.createImage(30, 20);
        SpriteSheet sheet = new SpriteSheet(image, 10, 10);
        sheet.setFrame(5);
        assertEquals(10, sheet.frameWidth);
        try {
            // Frame 6 would be the seventh frame, one past the last.
            sheet.setFrame(6);
            throw new AssertionError("frame 6 of 6 accepted");
        } catch (IndexOutOfBoundsException expected) {
        }
        try {
            // 7 does not divide 30, so the grid is refused.
            new SpriteSheet(image, 7, 10);
            throw new AssertionError("a grid that does not divide the image accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void obstaclesAnswerTheCatByTheirShape() throws Exception {
        // A running round is needed, since the obstacles raise dust in it.
        Phone.mainMenu();
        Phone.play(); // the round whose dust the obstacles raise
        // A car at x 0, roof at y 469: its right slant runs from (58, 469) down to (73, 482).
        Paddle car = new Paddle(0, Image.createImage(73, 31), null);
        // Both points lie just off the car's outline, so the cat passes without a hit.
        assertFalse(car.checkCollision(falling(70, 471)));
        assertFalse(car.checkCollision(falling(10, 474)));
        Ragdoll cat = falling(62, 478);
        assertTrue(car.checkCollision(cat));
        // The cat arrives moving left and down; after the hit, y is above prevY and x is right of
        // prevX, so it bounces up and to the right.
        assertTrue(cat.y < cat.prevY && cat.x > cat.prevX);
        // A stomped trash can plays its chomp frames 2, 1, 0 twice, then rests on frame 0.
        Chomper can = new Chomper(0, new SpriteSheet(Image.createImage(30, 10), 10, 10));
        assertTrue(can.checkCollision(falling(5, 497)));
        int[] frames = new int[7];
        for (int i = 0; i < frames.length; i++) {
            // Each update advances three tenths of the chomp period.
            can.update(can.period * 3 / 10);
            frames[i] = can.frame;
        }
        assertArrayEquals(new int[] {2, 1, 0, 2, 1, 0, 0}, frames);
    }

    /** A cat at the given pixel, moving one pixel left and one down per frame. */
    private static Ragdoll falling(int x, int y) {
        Ragdoll cat = new Ragdoll();
        cat.x = FixedMath.toFixed(x);
        cat.y = FixedMath.toFixed(y);
        // Positions are kept with the previous ones, so prevX one pixel to the right and prevY one
        // pixel higher give the motion of one pixel left and down per frame.
        cat.prevX = cat.x + 0x10000;
        cat.prevY = cat.y - 0x10000;
        return cat;
    }

    @Test
    public void soundHandlesAreOneBasedAndReleasedSlotsStay() throws Exception {
        running();
        // Handles start at 1, and handle h stores its path at index h - 1.
        int pop = SoundManager.loadSound("/pop", (byte) 4);
        assertTrue(pop > 0);
        assertEquals("/pop", SoundManager.sources.elementAt(pop - 1));
        // Loading a path that is already loaded returns 0 instead of a second handle.
        assertEquals(0, SoundManager.loadSound("/pop", (byte) 5));
        int missed = SoundManager.loadSound("/missed", (byte) 4);
        // The next load takes the next handle.
        assertEquals(pop + 1, missed);
        SoundManager.releaseSound(pop);
        // Releasing empties only the player slot; the other slots keep their indices, so the
        // missed sound still sits at missed - 1.
        assertNull(SoundManager.players.elementAt(pop - 1));
        assertEquals("/missed", SoundManager.sources.elementAt(missed - 1));
        // Playing a released handle must not throw.
        SoundManager.playSound(pop, 1);
        // The values returned here show the volume kept within 0 to 5.
        assertEquals(5, SoundManager.setVolume(9));
        assertEquals(0, SoundManager.setVolume(-1));
        assertEquals(5, SoundManager.setVolume(5));
    }

    @Test
    public void listRowsStopAtTwentyAndTheFirstRadioStartsChosen() throws Exception {
        running();
        ListScreen list = new ListScreen(false, false);
        // Type 3 makes a radio row: the first one starts chosen with value 1, and the second
        // starts at 0.
        list.addItem("first", 3, 0);
        list.addItem("second", 3, 0);
        assertEquals(1, list.itemValues[0]);
        assertEquals(0, list.itemValues[1]);
        while (list.itemCount < 19) {
            list.addItem("row", 0, 0);
        }
        // A text that wraps into several rows is added at index 19 but stops at twenty rows in
        // all.
        assertEquals(19, list.addItem("a text long enough to wrap into several rows of the list", 4, 0));
        assertEquals(20, list.itemCount);
    }

    @Test
    public void listsWrapAndTheHiddenCodeNeedsItsKeysInARow() throws Exception {
        Phone.mainMenu();
        ListScreen menu = Phone.list();
        // UP from the first of the six entries wraps to the last, and DOWN from there wraps back
        // to the first.
        while (menu.selectedIndex != 0) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.UP);
        assertEquals(5, menu.selectedIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, menu.selectedIndex);
        // The main menu has nothing to go back to, so the right soft key leaves it on screen and
        // taking keys.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, menu.phase);
        Phone.open(2, 6);
        boolean gore = CatMain.goreEnabled;
        // A 9 within the gore code breaks it, so the last four keys do not switch it; only four
        // keys in a row do.
        for (int key : new int[] {'4', '6', '9', '7', '3'}) {
            Phone.press(key);
        }
        assertEquals(gore, CatMain.goreEnabled);
        for (int key : new int[] {'4', '6', '7', '3'}) {
            Phone.press(key);
        }
        assertEquals(!gore, CatMain.goreEnabled);
        Phone.back(3);
    }

    @Test
    public void roundWithoutAnAngleIsMissedAndStartsAgain() throws Exception {
        Phone.mainMenu();
        Phone.play();
        StreetScene round = CatMain.instance.gameScreen;
        Phone.press(Phone.FIRE);
        // Only two FIRE presses: one to start and one to lock the power past carX 9200, with no
        // angle set.
        Phone.await("the car reaches the gauge zone", () -> round.carX > 9200);
        Phone.press(Phone.FIRE);
        Phone.await("the car passes the cat", () -> round.state != 0);
        assertEquals(-1, round.state);
        // A missed round sets state to -1 and stopX to Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, round.stopX);
        long missed = System.currentTimeMillis();
        // FIRE is pressed on every poll; the missed round may only close after more than 1700 ms.
        Phone.await("a key closes the missed round", () -> {
            Phone.press(Phone.FIRE);
            return round.mode == 2;
        });
        assertTrue(System.currentTimeMillis() - missed > 1700);
        Phone.await("the next round", () -> round.mode == 3);
        assertEquals(0, round.state);
    }

    @Test
    public void lockedCatalogueEntriesShowQuestionMarks() throws Exception {
        // After a reset, some entries of both catalogues are still locked.
        Phone.resetProgress();
        Phone.open(3, 24);
        Phone.open(1, 23);
        // LEFT on the obstacle page shows a locked entry as one line of three question marks,
        // while RIGHT shows a readable one.
        Phone.press(Phone.LEFT);
        assertArrayEquals(new String[] {"???"}, Phone.message().lines);
        Phone.press(Phone.RIGHT);
        assertFalse(Arrays.equals(new String[] {"???"}, Phone.message().lines));
        Phone.back(24);
        Phone.open(2, 22);
        Phone.press(Phone.RIGHT);
        assertArrayEquals(new String[] {"???"}, Phone.message().lines);
        Phone.back(24);
        Phone.back(3);
    }

    @Test
    public void languageChangedInTheGameRewritesTheRoundsIntro() throws Exception {
        Phone.resetProgress();
        Phone.play();
        Phone.press(Phone.SOFT_LEFT);
        Phone.ready(13);
        ListScreen menu = Phone.list();
        // The row is found by its label, since the game menu's row count depends on the progress.
        Phone.open(Arrays.asList(menu.itemLabels).indexOf(CatMain.instance.labels[12]), 14);
        Phone.open(0, 20);
        int language = Phone.list().selectedIndex;
        Phone.open(1 - language, 14);
        // The expected text is the other language's label 40 with 2500 appended, wrapped to the
        // screen width less 10, as the round's intro has to show after the switch.
        String[] labels = MainCanvas.instance.loadLangEntries(1 - language);
        assertArrayEquals(MainCanvas.wrapText(labels[40] + " 2500", BitmapTextScreen.screenWidth - 10, false),
                CatMain.instance.gameScreen.messageLines);
        // Switches the language back for the tests that follow.
        Phone.open(0, 20);
        Phone.open(language, 14);
    }
}
