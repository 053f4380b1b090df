/*
 * Runs the game's screens as a numbered state machine. showScreen records a requested screen id.
 * It builds screens 0 to 2 at once; for any other id it queues a wait screen and starts a thread
 * on run, which builds the target and only then sets currentScreen. handleInput passes each key
 * event, by currentScreen, to a per-screen handler, and each handler picks the next id through
 * showScreen. Menu builders store the position of each item they add in index fields that the
 * handlers compare selections with. Settings, progress and a five-entry highscore table are read
 * by loadProgress at construction and written by saveProgress to one record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class CatMain extends MIDlet implements Runnable {
    /**
     * List positions returned by addItem when a menu is built, or -1 until then. A position is
     * only overwritten when its item is added again, so it can keep a value from an earlier menu.
     */
    private int playIndex = -1;
    private int highscoresIndex = -1;
    private int optionsIndex = -1;
    private int helpIndex = -1;
    private int aboutIndex = -1;
    private int exitIndex = -1;

    private int langIndex = -1;
    private int soundToggleIndex = -1;
    private int volumeIndex = -1;
    private int resetIndex = -1;
    private int weaponsHelpIndex = -1;
    private int obstaclesHelpIndex = -1;
    private int controlsHelpIndex = -1;
    private int resumeIndex = -1;
    private int gameOptionsIndex = -1;
    private int gameHelpIndex = -1;
    private int mainMenuIndex = -1;
    private int weaponIndex = -1;
    private int gameExitIndex = -1;
    private int newGameIndex = -1;
    /**
     * Remembered highlight of the main menu, restored by buildMainMenu and set back to 0 when a
     * game is entered or the main menu is chosen from the game menu.
     */
    private int mainMenuSelection = 0;
    /**
     * Remembered highlight of the in-game menu. buildGameMenu shifts it down by one when the
     * resume item is left out, and buildMainMenu sets it back to 0.
     */
    private int gameMenuSelection = 0;
    /**
     * Passed as the type argument to every loadSound call in this class.
     */
    public static byte musicType = 4;
    public static CatMain instance;
    private MainCanvas canvas;
    /**
     * True from the start of showScreen until the new screen is queued. While it is set, further
     * showScreen calls are dropped, so only one screen build runs at a time.
     */
    private boolean transitioning = false;
    /**
     * Id of the screen that handleInput dispatches on. For ids above 2 it changes only at the end
     * of run, so key events during the wait screen still go to the previous screen's handler.
     */
    public int currentScreen;
    private int requestedScreen;
    public String[] labels;
    /**
     * Index into the language tables, or -1 when none has been saved yet, which makes the
     * constructor show the locale picker.
     */
    private int selectedLanguage = -1;
    public static boolean soundOn = false;
    /**
     * Volume level saved with the progress and passed to setVolume whenever sound is switched on.
     */
    private int soundLevel = 3;
    /**
     * Weapon chosen from a weapon list. It is given to the StreetScene constructor and to
     * loadWeapon.
     */
    public int catIndex = 0;
    public StreetScene gameScreen;
    /**
     * Track ids from loadSound, with -1 meaning no track is loaded. playPopTrack only loads the
     * pop track while its id is negative.
     */
    private int rockTrackId = -1;
    private String rockTrackPath = "/rock";
    private int popTrackId = -1;
    private String popTrackPath = "/pop";
    /**
     * Score goals indexed by progress. Once progress reaches the length (5), the in-game message
     * shows the top highscore instead of a goal.
     */
    public static final int[] scoreThresholds = {2500, 5000, 7000, 11000, 20000};
    /**
     * Count of rank-ups, raised by one in buildRankUpScreen. It decides whether the weapon list
     * and the weapon menu item are offered, and whether the third weapon is listed.
     */
    public static int progress = 0;
    /**
     * Five highscore entries, paired by index with playerNames and saved in that order.
     */
    public static int[] playerScores = new int[5];
    public static String[] playerNames = new String[5];
    private SpriteSheet weaponSprite = null;
    /**
     * Screen shown after a weapon is picked on screen 19: 13 (game menu) when the list was opened
     * from the game menu, 7 (the game) when it was opened after a rank-up.
     */
    private int weaponReturnScreen = 13;
    /**
     * Three letters saved and loaded with the progress. resetProgress sets them to 'A'.
     */
    public static char[] rankLetters = new char[3];
    /**
     * Stays false unless the application property is present. When it is present, it is true only
     * for the text "true" in any letter case.
     */
    public static boolean goreEnabled = false;

    /**
     * Called both on first start and on resume. On resume the game scene is set to draw its whole
     * background again.
     */
    public void startApp() throws MIDletStateChangeException {
        if (gameScreen != null) {
            gameScreen.fullRepaint = true;
        }

        if (CatMain.instance == null) {
            new CatMain();
        }
        // Hands this MIDlet's Display to the canvas on every start or resume.
        canvas.start(Display.getDisplay(this));
    }

    public void pauseApp() {
        if (gameScreen != null) {
            gameScreen.fullRepaint = true;
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Progress is saved before the canvas shuts down, so a quit from either exit prompt keeps
        // the settings and highscores.
        saveProgress();
        MainCanvas.instance.quit(this);
    }

    /**
     * Selects the first screen from the saved state. With no saved language (-1) and more than one
     * language available, the locale picker is shown. Otherwise the sound prompt is shown using
     * the single language or the saved one.
     */
    public CatMain() {
        // instance is set first because the canvas and screens built below may reach the MIDlet
        // through this static.
        CatMain.instance = this;
        canvas = new MainCanvas();
        canvas.loadLang();
        // loadProgress must run before the language check below, because it is what sets
        // selectedLanguage from the saved record.
        loadProgress();
        if (selectedLanguage == -1) {
            if (MainCanvas.languageLabels.length > 1) {
                showScreen(0);
            } else {
                // Only one language exists, so it is chosen without asking. Example:
                // languageLabels of length 1 loads entries 0 and goes straight to the sound prompt
                // (screen 1).
                labels = canvas.loadLangEntries(0);
                selectedLanguage = 0;
                showScreen(1);
            }
        } else {
            labels = canvas.loadLangEntries(selectedLanguage);
            showScreen(1);
        }

        String goreProp = this.getAppProperty("X-CatBastard-Gore");
        if (goreProp != null) {
            goreEnabled = ("true".equals(goreProp.toLowerCase()));
        }
    }

    /**
     * Worker-thread half of showScreen: builds the screen for requestedScreen, queues it on the
     * canvas, then commits currentScreen and clears transitioning. Pairs of ids share a builder
     * (for example 5 and 15, or 22 and 25); the handlers tell the main-menu case from the in-game
     * case by currentScreen, so each pair returns to its own menu.
     */
    public void run() {
        BitmapTextScreen targetScreen = null;

        switch (requestedScreen) {
            case 3:
                targetScreen = buildMainMenu();
                break;
            case 4:
                // Commands are cleared again and the select and cancel commands are added here,
                // after buildWeaponScreen has already added its own select command.
                MainCanvas.clearCommands();

                targetScreen = this.buildWeaponScreen();

                MainCanvas.instance.addCommand(new Command(MainCanvas.selectLabels[selectedLanguage], Command.OK, 0));
                MainCanvas.instance.addCommand(new Command(labels[2], Command.CANCEL, 0));
                break;
            case 5:
            case 15:
                targetScreen = buildMessageScreen(labels[21], null, labels[2], labels[13], false, false);
                break;
            case 6:
                targetScreen = buildOptionsScreen();
                break;
            case 7:
                targetScreen = enterGame();
                break;
            case 8:
            case 21:
                targetScreen = buildMessageScreen(labels[7], labels[0], labels[1], null, false, true);
                break;
            case 9:
                // Highscore table opened from the main menu, shown in mode 2 with labels[11] as
                // its caption.
                targetScreen = buildMessageScreen(null, null, labels[2], labels[11], true, false);
                ((MessageScreen) targetScreen).mode = 2;
                break;
            case 10:
                targetScreen = buildMessageScreen("Cat Bastard\u00acV 1.0.1\u00ac\u00ac" + labels[22], null, labels[2], labels[14], false, false);
                break;
            case 11:
                targetScreen = buildLanguageScreen();
                break;
            case 12:
                targetScreen = buildMessageScreen(labels[20], labels[0], labels[1], labels[19], false, true);
                break;
            case 13:
                targetScreen = buildGameMenu();
                break;
            case 14:
                targetScreen = buildOptionsScreen();
                break;
            case 17:
                targetScreen = buildRankUpScreen();
                break;
            case 18:
                // Screen 18 appears after a game ends. It shows the table with the game's rank
                // passed in, and starts the pop track.
                targetScreen = buildMessageScreen(null, labels[4], null, null, true, true);
                ((MessageScreen) targetScreen).showHighscores(gameScreen.rank);
                ((MessageScreen) targetScreen).setMessage(labels[11]);
                playPopTrack();
                break;
            case 19:
                targetScreen = buildWeaponScreen();

                // After a rank-up the last item, which is the newest weapon, is highlighted.
                // Example: at progress 4 three weapons are listed, so index 2 is selected and the
                // header shows frame 2. Otherwise the current weapon is highlighted.
                if (currentScreen == 17) {
                    ((ListScreen) targetScreen).selectedIndex = ((ListScreen) targetScreen).itemCount - 1;
                    weaponSprite.setFrame(((ListScreen) targetScreen).itemCount - 1);
                } else {
                    ((ListScreen) targetScreen).selectedIndex = catIndex;
                    weaponSprite.setFrame(catIndex);
                }
                break;
            case 20:
                targetScreen = buildLanguageScreen();
                break;
            case 22:
            case 25:
                targetScreen = buildWeaponCatalogue();
                break;
            case 23:
            case 26:
                targetScreen = buildObstacleCatalogue();
                break;
            case 24:
            case 27:
                targetScreen = buildHelpMenu();
                break;
            default:
                break;
        }

        // The queued state replaces the wait screen. currentScreen changes only after this, and
        // transitioning is cleared last so a new request cannot begin until the screen is
        // committed.
        canvas.queueState(targetScreen);
        currentScreen = requestedScreen;
        System.gc();
        transitioning = false;
    }

    /**
     * Only starts playing when sound is on and no pop track is held. Repeated calls therefore do
     * not load a second copy, and the track is loaded again only after buildGameMenu or enterGame
     * has released it and reset the id to -1.
     */
    public final void playPopTrack() {
        if (soundOn && popTrackId < 0) {
            popTrackId = loadSound(popTrackPath, musicType);
            playSound(popTrackId, 1);
        }
    }

    /**
     * The three item positions are stored so handleHelpKey can tell which help page was chosen.
     * The same menu serves screens 24 and 27.
     */
    private BitmapTextScreen buildHelpMenu() {
        ListScreen menu = new ListScreen(true, true);
        controlsHelpIndex = menu.addItem(labels[30], 0, 0);
        obstaclesHelpIndex = menu.addItem(labels[31], 0, 0);
        weaponsHelpIndex = menu.addItem(labels[65], 0, 0);

        menu.caption = labels[13];
        menu.listener = this;

        MainCanvas.clearCommands();
        canvas.addCommand(new Command(labels[2], Command.CANCEL, 0));
        canvas.addCommand(new Command(MainCanvas.selectLabels[selectedLanguage], Command.OK, 0));

        return menu;
    }

    private BitmapTextScreen buildWeaponCatalogue() {
        MessageScreen screen = buildMessageScreen(null, null, labels[2], null, false, false);

        screen.showWeaponPicker();
        return screen;
    }

    private BitmapTextScreen buildObstacleCatalogue() {
        MessageScreen screen = buildMessageScreen(null, null, labels[2], null, false, false);

        screen.showTypePicker();
        return screen;
    }

    /**
     * Entered when the game signals a rank-up. It clears that flag, counts the new rank in
     * progress, and shows the rank-up page for the new progress value, with OK and cancel
     * commands.
     */
    private BitmapTextScreen buildRankUpScreen() {
        gameScreen.rankUp = false;

        progress++;

        playPopTrack();

        MessageScreen screen = buildMessageScreen(null, labels[4], null, null, false, true);

        screen.showKind(progress);

        MainCanvas.clearCommands();
        MainCanvas.instance.addCommand(new Command(labels[4], Command.OK, 0));
        MainCanvas.instance.addCommand(new Command(labels[43], Command.CANCEL, 0));

        return screen;
    }

    private BitmapTextScreen buildGameMenu() {
        ListScreen gameMenu = new ListScreen(true, true);
        gameMenu.caption = labels[33];

        // Resume is offered only when the scene's state is not negative and the menu was not
        // reached from the weapon list (19).
        if (currentScreen != 19 && gameScreen.state >= 0) {
            resumeIndex = gameMenu.addItem(labels[24], 0, 0);
        } else {
            // Without resume every item moves up one place, so the remembered highlight is lowered
            // to stay on the same item. Example: New Game at position 1 becomes position 0. The
            // clamp below stops a remembered 0 from turning into -1.
            gameMenuSelection--;
        }

        if (gameMenuSelection < 0) {
            gameMenuSelection = 0;
        }

        newGameIndex = gameMenu.addItem(labels[23], 0, 0);

        // The weapon item appears from progress 2 on, matching the point at which the main menu's
        // Play also opens the weapon list.
        if (progress >= 2) {
            weaponIndex = gameMenu.addItem(labels[34], 0, 0);
        }

        gameOptionsIndex = gameMenu.addItem(labels[12], 0, 0);
        gameHelpIndex = gameMenu.addItem(labels[13], 0, 0);
        mainMenuIndex = gameMenu.addItem(labels[25], 0, 0);
        gameExitIndex = gameMenu.addItem(labels[15], 0, 0);
        gameMenu.selectedIndex = gameMenuSelection;

        canvas.addCommand(new Command(MainCanvas.selectLabels[selectedLanguage], Command.OK, 0));
        // The cancel command, which goes back to the game, is offered only when the scene's state
        // is not negative.
        if (gameScreen.state >= 0) {
            canvas.addCommand(new Command(labels[2], Command.CANCEL, 0));
        }

        gameMenu.listener = this;

        // Stops and releases the pop track so that it does not keep playing behind the menu. The
        // id is reset so playPopTrack can load it again later.
        if (popTrackId >= 0) {
            stopSounds();
            releaseSound(popTrackId);
            popTrackId = -1;
        }

        return gameMenu;
    }

    /**
     * Builds a MessageScreen with this MIDlet as its owner. message is the body text and caption
     * the caption. leftCmd becomes an OK command and rightCmd a CANCEL command, and each is added
     * only when it is not null. framed and leftKeyExits go to the MessageScreen constructor.
     */
    private MessageScreen buildMessageScreen(String message, String leftCmd, String rightCmd, String caption, boolean framed, boolean leftKeyExits) {
        MessageScreen screen = new MessageScreen(true, framed, leftKeyExits);

        screen.setText(message, Graphics.HCENTER | Graphics.TOP);
        screen.owner = this;
        screen.setMessage(caption);

        if (leftCmd != null) {
            canvas.addCommand(new Command(leftCmd, Command.OK, 0));
        }

        if (rightCmd != null) {
            canvas.addCommand(new Command(rightCmd, Command.CANCEL, 0));
        }

        return screen;
    }

    private BitmapTextScreen buildLanguageScreen() {
        ListScreen langMenu = new ListScreen(true, true);
        langMenu.caption = MainCanvas.languageLabels[selectedLanguage];
        try {
            // The flag strip is cut into 16 by 10 frames. If the image fails to load, the
            // exception is ignored and the list simply has no icons.
            langMenu.itemIcons = new SpriteSheet(Image.createImage("/flags.png"), 16, 10);
        } catch (Exception ignore) {
        }

        // Items follow the order of langNames, so a selected position can be used directly as a
        // language index in handleLanguageKey.
        for (int i = 0; i < MainCanvas.langNames.length; i++) {
            langMenu.addItem(MainCanvas.langNames[i], 0, 0);
        }

        canvas.addCommand(new Command(MainCanvas.selectLabels[selectedLanguage], Command.OK, 0));
        canvas.addCommand(new Command(labels[2], Command.CANCEL, 0));
        // The current language starts highlighted, and the caption is shown in that language.
        langMenu.selectedIndex = selectedLanguage;
        langMenu.listener = this;

        return langMenu;
    }

    private BitmapTextScreen buildLocaleScreen() {
        ListScreen localeScreen = new ListScreen(true, false);
        try {
            localeScreen.itemIcons = new SpriteSheet(Image.createImage("/flags.png"), 16, 10);
        } catch (Exception ignore) {
        }
        for (int i = 0; i < MainCanvas.langNames.length; i++) {
            localeScreen.addItem(MainCanvas.langNames[i], 0, 0);
        }

        String locale = System.getProperty("microedition.locale");

        // Highlights the language whose tag equals the device locale, ignoring case. If no tag
        // matches, selectedIndex keeps the value ListScreen gave it. If several match, the last
        // match wins.
        if (locale != null) {
            for (int i = 0; i < MainCanvas.langTags.length; i++) {

                if (locale.toLowerCase().equals(MainCanvas.langTags[i].toLowerCase())) {
                    localeScreen.selectedIndex = i;
                }
            }
        }

        localeScreen.listener = this;
        // Labelled in the highlighted language because no language has been chosen yet.
        // handleLocaleKey adds a new label as the highlight moves.
        canvas.addCommand(new Command(MainCanvas.selectLabels[localeScreen.selectedIndex], Command.OK, 0));
        return localeScreen;
    }

    private BitmapTextScreen buildSoundPrompt() {
        MessageScreen helpScreen = new MessageScreen(true, false, true);

        helpScreen.setText(labels[5], Graphics.HCENTER | Graphics.VCENTER);
        canvas.addCommand(new Command(labels[0], Command.OK, 0));
        canvas.addCommand(new Command(labels[1], Command.CANCEL, 0));
        helpScreen.owner = this;

        return helpScreen;
    }

    private BitmapTextScreen buildIntro() {
        IntroScene introScene = null;
        int introDuration = 1700;
        try {
            // The three images are shown with a duration of 1700, a start value of 0 and labels[8]
            // as text. If any image fails to load, the IOException is ignored.
            introScene = new IntroScene(new Image[]{Image.createImage("/mobilestreams.png"), Image.createImage("/bf.png"), Image.createImage("/titel.png")}, introDuration, 0, labels[8]);
        } catch (IOException ignore) {
        }
        introScene.game = this;
        return introScene;
    }

    private BitmapTextScreen buildMainMenu() {
        ListScreen menu = new ListScreen(true, false);
        // Returning to the main menu makes the next in-game menu open at its first item.
        gameMenuSelection = 0;
        try {
            // If the header image fails to load, the menu is built without a header.
            menu.header = new SpriteSheet(Image.createImage("/kopf-menu.png"));
        } catch (Exception ignore) {
        }

        playIndex = menu.addItem(labels[10], 0, 0);
        highscoresIndex = menu.addItem(labels[11], 0, 0);
        optionsIndex = menu.addItem(labels[12], 0, 0);
        helpIndex = menu.addItem(labels[13], 0, 0);
        aboutIndex = menu.addItem(labels[14], 0, 0);
        exitIndex = menu.addItem(labels[15], 0, 0);
        menu.selectedIndex = mainMenuSelection;
        canvas.addCommand(new Command(MainCanvas.selectLabels[selectedLanguage], Command.OK, 0));
        menu.listener = this;

        return menu;
    }

    /**
     * Shared by screens 4 (before a game) and 19 (in-game after a rank-up or from the game menu).
     * Screen 19 builds its list with false as the second constructor flag; the other screens build
     * theirs with true.
     */
    private BitmapTextScreen buildWeaponScreen() {
        ListScreen weaponScreen = null;

        if (requestedScreen == 19) {
            weaponScreen = new ListScreen(true, false);
        } else {
            weaponScreen = new ListScreen(true, true);
        }

        weaponScreen.caption = labels[35];

        try {
            Image weapons = Image.createImage("/waffen.png");
            // The image holds three frames stacked vertically, each the full width and a third of
            // the height. Example: a 40 by 90 image gives three 40 by 30 frames, selected by list
            // position through setFrame.
            weaponSprite = new SpriteSheet(weapons, weapons.getWidth(), weapons.getHeight() / 3);
            weaponScreen.header = weaponSprite;
        } catch (Exception ignore) {
        }

        weaponScreen.addItem(labels[26], 0, 0);
        weaponScreen.addItem(labels[27], 0, 0);

        // The third weapon is listed only once progress exceeds 3.
        if (progress > 3) {
            weaponScreen.addItem(labels[28], 0, 0);
        }

        canvas.addCommand(new Command(MainCanvas.selectLabels[selectedLanguage], Command.OK, 0));
        weaponScreen.listener = this;
        return weaponScreen;
    }

    private BitmapTextScreen buildOptionsScreen() {
        ListScreen catMenu = new ListScreen(true, true);
        catMenu.caption = labels[12];

        // The language item is only offered when more than one language exists. If it is left out,
        // langIndex keeps any earlier value.
        if (MainCanvas.languageLabels.length > 1) {
            langIndex = catMenu.addItem(MainCanvas.languageLabels[selectedLanguage], 0, 0);
        }

        // Added as a toggle item whose value shows the current soundOn state (1 for on).
        soundToggleIndex = catMenu.addItem(labels[17], 1, soundOn ? 1 : 0);

        // Reset is offered only in the main-menu options (6) and not in the in-game options (14).
        if (requestedScreen == 6) {
            resetIndex = catMenu.addItem(labels[19], 0, 0);
        }

        catMenu.listener = this;
        canvas.addCommand(new Command(labels[2], Command.CANCEL, 0));
        canvas.addCommand(new Command(MainCanvas.selectLabels[selectedLanguage], Command.OK, 0));

        return catMenu;
    }

    /**
     * These positions are cleared on entering the game, so the next game menu records its own
     * positions before they are compared.
     */
    private BitmapTextScreen enterGame() {
        weaponIndex = -1;
        resumeIndex = -1;
        gameHelpIndex = -1;
        mainMenuIndex = -1;
        gameOptionsIndex = -1;

        // With sound on, all sounds are stopped and both tracks are released, so the game starts
        // with neither menu track loaded.
        if (soundOn) {
            stopSounds();

            if (rockTrackId >= 0) {
                releaseSound(rockTrackId);
                rockTrackId = -1;
            }

            if (popTrackId >= 0) {
                releaseSound(popTrackId);
                popTrackId = -1;
            }
        }

        // The scene is created once, with the current weapon, and kept. showScreen drops it when
        // the main menu is requested, so a later entry builds a new one.
        if (gameScreen == null) {
            gameScreen = new StreetScene(catIndex);
        } else {
            gameScreen.fullRepaint = true;
        }

        mainMenuSelection = 0;

        // Mode 1 is reset before the scene is shown again.
        if (gameScreen.mode == 1) {
            gameScreen.reset();
        }

        return gameScreen;
    }

    /**
     * Routes a key event to the handler for currentScreen. selection is the highlighted list
     * position, keyCode a bit set and pressed tells a press from other events; several handlers
     * use the non-press events to follow the highlight. Ids with no case, such as 7, are ignored
     * here.
     */
    public final void handleInput(int selection, int keyCode, boolean pressed) {
        switch (currentScreen) {
            case 0:
                handleLocaleKey(selection, keyCode, pressed);
                return;

            case 1:
                handleSoundKey(keyCode, pressed);
                return;

            case 2:
                handleIntroKey(pressed);
                return;

            case 3:
                handleMainMenuKey(selection, keyCode, pressed);
                return;

            case 4:
                handleWeaponListKey(selection, keyCode, pressed);
                return;

            case 5:
                handleControlsKey(keyCode, pressed);
                return;

            case 6:
                handleOptionsKey(selection, keyCode, pressed);
                return;

            case 8:
                handleExitKey(keyCode, pressed);
                return;

            case 9:
                handleHighscoresKey(keyCode, pressed);
                return;

            case 10:
                handleAboutKey(keyCode, pressed);
                return;

            case 11:
                handleLanguageKey(selection, keyCode, pressed);
                return;

            case 12:
                handleResetKey(keyCode, pressed);
                return;

            case 13:
                handleGameMenuKey(selection, keyCode, pressed);
                return;

            case 14:
                handleGameOptionsKey(selection, keyCode, pressed);
                return;

            case 15:
                handleGameControlsKey(keyCode, pressed);
                return;

            case 17:
                handleRankUpKey(keyCode, pressed);
                return;

            case 18:
                handleNameEntryKey(keyCode, pressed);
                return;

            case 19:
                handleWeaponKey(selection, keyCode, pressed);
                return;

            case 20:
                handleGameLanguageKey(selection, keyCode, pressed);
                return;

            case 21:
                handleGameExitKey(keyCode, pressed);
                return;

            case 22:
            case 25:
                handleWeaponCatalogueKey(keyCode, pressed);
                return;

            case 23:
            case 26:
                handleObstacleCatalogueKey(keyCode, pressed);
                return;

            case 24:
            case 27:
                handleHelpKey(selection, keyCode, pressed);
                return;

            default:
                break;
        }
    }

    /**
     * Used for both help menus. Screen 24 belongs to the main menu and 27 to the game menu, and
     * each choice maps to that context's own pages: controls 5 or 15, obstacles 23 or 26, weapons
     * 22 or 25. The back bit returns to 3 or 13.
     */
    private void handleHelpKey(int selection, int keyCode, boolean pressed) {
        if (!pressed) {
            return;
        }

        if ((keyCode & 0x2100) != 0) {
            if (selection == controlsHelpIndex) {
                showScreen(24 == currentScreen ? 5 : 15);
            } else if (selection == obstaclesHelpIndex) {
                showScreen(24 == currentScreen ? 23 : 26);
            } else if (selection == weaponsHelpIndex) {
                showScreen(24 == currentScreen ? 22 : 25);
            }
        } else if ((keyCode & 0x4000) != 0) {
            showScreen(24 == currentScreen ? 3 : 13);
        }
    }

    /**
     * Back from the weapon catalogue returns to the help menu of the same context: 22 leads to 24,
     * and 25 leads to 27.
     */
    private void handleWeaponCatalogueKey(int keyCode, boolean pressed) {
        if (!pressed) {
            return;
        }

        if ((keyCode & 0x4000) != 0) {
            showScreen(22 == currentScreen ? 24 : 27);
        }
    }

    private void handleObstacleCatalogueKey(int keyCode, boolean pressed) {
        if (!pressed) {
            return;
        }

        if ((keyCode & 0x4000) != 0) {
            showScreen(23 == currentScreen ? 24 : 27);
        }
    }

    /**
     * In-game language choice. On confirm, labels are reloaded and the in-game message is rebuilt
     * in the new language. Example: at progress 1 it wraps labels[40] followed by " 5000" to
     * screenWidth - 10. At progress 5 or more it shows labels[41] and the top highscore entry. Any
     * press then returns to options 14.
     */
    private void handleGameLanguageKey(int selection, int keyCode, boolean pressed) {
        if (pressed) {
            if ((keyCode & 0x2100) != 0) {
                selectedLanguage = selection;
                labels = canvas.loadLangEntries(selection);

                if (progress < scoreThresholds.length) {
                    gameScreen.messageLines = MainCanvas.wrapText(labels[40] + " " + scoreThresholds[progress], BitmapTextScreen.screenWidth - 10, false);
                } else {
                    gameScreen.messageLines = new String[2];
                    gameScreen.messageLines[0] = labels[41];
                    gameScreen.messageLines[1] = playerNames[0] + " " + playerScores[0];
                }
            }

            showScreen(14);
        } else {
            // When the highlight moves without a press, an OK command labelled in the highlighted
            // language is added.
            canvas.addCommand(new Command(MainCanvas.selectLabels[selection], Command.OK, 0));
        }
    }

    private void handleWeaponKey(int selection, int keyCode, boolean pressed) {
        if (!pressed) {
            // When the highlight moves without a press, the header shows the weapon at that
            // position.
            weaponSprite.setFrame(selection);
            return;
        }

        if ((keyCode & 0x2100) != 0) {
            ((ListScreen) MainCanvas.currentState).header = null;
            weaponSprite = null;

            System.gc();

            this.catIndex = selection;
            gameScreen.loadWeapon(this.catIndex);
            gameScreen.reset();

            // Returns to the game menu or to the game, as set by whoever opened screen 19.
            showScreen(weaponReturnScreen);
        }
    }

    /**
     * Screen 18 (highscores after a game). A pending rank-up takes priority and leads to screen
     * 17. Otherwise confirm starts a new game and any other press goes to the main menu. Non-press
     * events rebuild the commands, and cancel is offered only when no rank-up is pending.
     */
    private void handleNameEntryKey(int keyCode, boolean pressed) {
        if (pressed) {
            if (gameScreen.rankUp) {
                gameScreen.rankUp = false;

                showScreen(17);
            } else {
                if ((keyCode & 0x2100) != 0) {
                    gameScreen.reset();
                    showScreen(7);
                } else {
                    showScreen(3);
                }
            }
        } else {
            MainCanvas.clearCommands();
            MainCanvas.instance.addCommand(new Command(labels[4], Command.OK, 0));

            if (!gameScreen.rankUp) {
                MainCanvas.instance.addCommand(new Command(labels[43], Command.CANCEL, 0));
            }
        }
    }

    private void handleRankUpKey(int keyCode, boolean pressed) {
        // Acts on a press, or on any event with bit 0x100 set. The back bit goes to the main menu.
        if (pressed || (keyCode & 0x100) != 0) {
            if ((keyCode & 0x4000) != 0) {
                showScreen(3);
            } else if (progress != 2 && progress != 4) {
                gameScreen.reloadLevel = true;
                gameScreen.loadWeapon(gameScreen.weapon);
                gameScreen.reset();
                showScreen(7);
            } else {
                weaponReturnScreen = 7;
                gameScreen.rankUp = false;
                showScreen(19);
            }
        }
    }

    private void handleGameOptionsKey(int selection, int keyCode, boolean pressed) {
        if (pressed) {
            // Leaving the in-game options saves the settings before returning to the game menu.
            if ((keyCode & 0x4000) != 0) {
                saveProgress();
                showScreen(13);
            } else if (selection == langIndex) {
                showScreen(20);
            } else if (selection == soundToggleIndex) {
                soundOn = !soundOn;

                if (soundOn) {
                    setVolume(soundLevel);
                } else {
                    stopSounds();

                    // These ids are only released when greater than 0, and each id takes the value
                    // that releaseSound returns.
                    if (rockTrackId > 0) {
                        rockTrackId = releaseSound(rockTrackId);
                    }

                    if (popTrackId > 0) {
                        popTrackId = releaseSound(popTrackId);
                    }
                }
            }
        } else if (selection == volumeIndex) {
            soundLevel = setVolume(keyCode);
        }
    }

    private void handleGameControlsKey(int keyCode, boolean pressed) {
        if (pressed && (keyCode & 0x4000) != 0) {
            showScreen(27);
        }
    }

    /**
     * Reset prompt: bit 0x2000 restores the default progress and table, then returns to options.
     * The back bit returns without change. Any other key is ignored.
     */
    private void handleResetKey(int keyCode, boolean pressed) {
        if (pressed) {
            if ((keyCode & 0x2000) != 0) {
                resetProgress();
            } else if ((keyCode & 0x4000) == 0) {
                return;
            }

            showScreen(6);
        }
    }

    private void handleGameMenuKey(int selection, int keyCode, boolean pressed) {
        if (pressed) {
            // The highlight is remembered on every press so the menu reopens on the same item.
            gameMenuSelection = selection;

            if ((keyCode & 0x4000) != 0) {
                // Going back into a game whose state is negative resets it first.
                if (gameScreen.state < 0) {
                    gameScreen.reset();
                }

                showScreen(7);
            } else if ((keyCode & 0x2100) != 0) {
                if (selection == resumeIndex) {
                    gameScreen.fullRepaint = true;
                    showScreen(7);
                    // Cleared after the screen request so that the next time this menu is built it
                    // opens on its first item.
                    gameMenuSelection = 0;
                } else if (selection == gameOptionsIndex) {
                    showScreen(14);
                } else if (selection == gameHelpIndex) {
                    showScreen(27);
                } else if (selection == mainMenuIndex) {
                    mainMenuSelection = 0;
                    showScreen(3);
                } else if (selection == weaponIndex) {
                    // Marks that the weapon list was opened from this menu, so picking a weapon
                    // returns here.
                    weaponReturnScreen = 13;
                    showScreen(19);
                } else if (selection == newGameIndex) {
                    gameScreen.reset();
                    showScreen(7);
                } else if (selection == gameExitIndex) {
                    showScreen(21);
                }
            }
        }
    }

    private void handleExitKey(int keyCode, boolean pressed) {
        if (pressed) {
            if ((keyCode & 0x4000) != 0) {
                showScreen(3);
            } else if ((keyCode & 0x2000) != 0) {
                try {
                    // Exits through destroyApp, which saves and shuts down the canvas. A
                    // state-change exception is ignored.
                    destroyApp(false);
                } catch (MIDletStateChangeException ignore) {
                }
            }
        }
    }

    private void handleGameExitKey(int keyCode, boolean pressed) {
        if (pressed) {
            if ((keyCode & 0x4000) != 0) {
                showScreen(13);
            } else if ((keyCode & 0x2000) != 0) {
                try {
                    destroyApp(false);
                } catch (MIDletStateChangeException ignore) {
                }
            }
        }
    }

    private void handleHighscoresKey(int keyCode, boolean pressed) {
        if (pressed && (keyCode & 0x4000) != 0) {
            showScreen(3);
        }
    }

    private void handleAboutKey(int keyCode, boolean pressed) {
        if (pressed && (keyCode & 0x4000) != 0) {
            showScreen(3);
        }
    }

    /**
     * Main-menu language choice (screen 11). Confirm switches the labels, and any press returns to
     * options 6. The choice is only written when options are left with back or on exit.
     */
    private void handleLanguageKey(int selection, int keyCode, boolean pressed) {
        if (pressed) {
            if ((keyCode & 0x2100) != 0) {
                selectedLanguage = selection;
                labels = canvas.loadLangEntries(selection);
            }

            showScreen(6);
        } else {
            canvas.addCommand(new Command(MainCanvas.selectLabels[selection], Command.OK, 0));
        }
    }

    private void handleLocaleKey(int selection, int keyCode, boolean pressed) {
        if (pressed) {
            if ((keyCode & 0x2100) != 0) {
                selectedLanguage = selection;
                labels = canvas.loadLangEntries(selectedLanguage);
                // Saved at once so that the next start finds a language and skips the locale
                // picker. Presses without the confirm bit do nothing here.
                saveProgress();
                showScreen(1);
                return;
            }
        } else {
            canvas.addCommand(new Command(MainCanvas.selectLabels[selection], Command.OK, 0));
        }
    }

    /**
     * Choosing sound on also starts the rock track straight away. Both choices continue to the
     * intro.
     */
    private void handleSoundKey(int keyCode, boolean pressed) {
        if (pressed) {
            if ((keyCode & 0x2000) != 0) {
                soundOn = true;

                // The stored level is applied before the first track starts.
                setVolume(soundLevel);

                rockTrackId = loadSound(rockTrackPath, musicType);
                playSound(rockTrackId, 1);
            } else {
                soundOn = false;
            }

            showScreen(2);
        }
    }

    private void handleIntroKey(boolean pressed) {
        if (pressed) {
            showScreen(3);
        }
    }

    private void handleMainMenuKey(int selection, int keyCode, boolean pressed) {
        if (pressed && (keyCode & 0x2100) != 0) {
            mainMenuSelection = selection;

            if (selection == playIndex) {
                // From progress 2 on, a weapon list is shown first. Before that, the first weapon
                // is used and the game starts directly.
                if (progress > 1) {
                    showScreen(4);
                } else {
                    catIndex = 0;
                    showScreen(7);
                }
            } else if (selection == highscoresIndex) {
                showScreen(9);
            } else if (selection == optionsIndex) {
                showScreen(6);
            } else if (selection == helpIndex) {
                showScreen(24);
            } else if (selection == aboutIndex) {
                showScreen(10);
            } else if (selection == exitIndex) {
                showScreen(8);
            }
        }
    }

    private void handleWeaponListKey(int selection, int keyCode, boolean pressed) {
        if (pressed) {
            if ((keyCode & 0x2100) != 0) {
                // The sprite reference is dropped on both exits. Back also requests a collection
                // before the main menu.
                weaponSprite = null;
                this.catIndex = selection;
                showScreen(7);
                return;
            }

            if ((keyCode & 0x4000) != 0) {
                weaponSprite = null;
                System.gc();
                showScreen(3);
            }
        } else {
            // Non-press events move the header to the highlighted weapon.
            weaponSprite.setFrame(selection);
        }
    }

    private void handleControlsKey(int keyCode, boolean pressed) {
        if (pressed && (keyCode & 0x4000) != 0) {
            showScreen(24);
        }
    }

    private void handleOptionsKey(int selection, int keyCode, boolean pressed) {
        if (pressed) {
            // Leaving the options saves the settings before returning to the main menu.
            if ((keyCode & 0x4000) != 0) {
                saveProgress();
                showScreen(3);
                return;
            }

            if (selection == langIndex) {
                showScreen(11);
                return;
            }

            if (selection == soundToggleIndex) {
                soundOn = !soundOn;

                // Switching sound on only restores the volume. Nothing starts until the next
                // playPopTrack or sound-prompt call.
                if (soundOn) {
                    setVolume(soundLevel);
                    return;
                }

                stopSounds();

                if (rockTrackId >= 0) {
                    releaseSound(rockTrackId);
                    rockTrackId = -1;
                }

                if (popTrackId >= 0) {
                    releaseSound(popTrackId);
                    popTrackId = -1;
                }
            } else if (selection == resetIndex) {
                showScreen(12);
            }
        } else if (selection == volumeIndex) {
            // A non-press event on the volume position sets a new level from keyCode and keeps the
            // level setVolume returns.
            soundLevel = setVolume(keyCode);
        }
    }

    // Screens 0-2 are built at once; all others are built on a worker thread behind a wait screen.
    public final void showScreen(int screen) {
        // Requests made while another screen is being built are dropped, not queued.
        if (transitioning) {
            return;
        }

        this.requestedScreen = screen;
        transitioning = true;
        // Commands are cleared for every request, so builders and run only add the commands of the
        // new screen.
        MainCanvas.clearCommands();

        BitmapTextScreen targetScreen;
        switch (screen) {
            case 0:
                targetScreen = buildLocaleScreen();
                break;
            case 1:
                targetScreen = buildSoundPrompt();
                break;
            case 2:
                targetScreen = buildIntro();
                break;
            default: {
                MessageScreen waitScreen = new MessageScreen(false, false, true);
                // Any other id shows labels[9] while run builds the real screen on a new thread.
                waitScreen.setText(labels[9], Graphics.HCENTER | Graphics.TOP);

                // Going to the main menu drops the game scene. If the game is the current screen,
                // the scene is only marked with unloadPending. Otherwise its images are cleared
                // here. Either way the reference is released and a collection is requested.
                if (screen == 3 && gameScreen != null) {
                    if (currentScreen == 7) {
                        gameScreen.unloadPending = true;
                    } else {
                        gameScreen.clearImages();
                    }
                    gameScreen = null;
                    System.gc();
                }

                canvas.queueState(waitScreen);
                new Thread(this).start();
                return;
            }
        }

        canvas.queueState(targetScreen);
        currentScreen = screen;
        transitioning = false;
    }

    /**
     * Writes, in order, the language, sound flag, sound level, progress, three rank letters and
     * five name and score pairs. loadProgress reads the same order, so both must change together.
     */
    public final void saveProgress() {
        RecordStore store = null;
        DataOutputStream stream = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stream = new DataOutputStream(bytes);
            stream.writeInt(selectedLanguage);
            stream.writeBoolean(soundOn);
            stream.writeInt(soundLevel);
            stream.writeInt(progress);
            stream.writeChar(rankLetters[0]);
            stream.writeChar(rankLetters[1]);
            stream.writeChar(rankLetters[2]);
            for (int i = 0; i < playerScores.length; i++) {
                stream.writeUTF(playerNames[i]);
                stream.writeInt(playerScores[i]);
            }
            byte[] data = bytes.toByteArray();
            // Opened without creating, so it depends on the store that loadProgress created at
            // startup. If the store is missing, the exception is ignored and nothing is saved.
            store = RecordStore.openRecordStore("catStore", false);
            // Overwrites the highest record id. MIDP record ids start at 1, and this store only
            // ever holds the one record added by loadProgress, so that record is replaced.
            store.setRecord(store.getNumRecords(), data, 0, data.length);
        } catch (IOException ignore) {
        } catch (RecordStoreException ignore) {
        } catch (Throwable ignore) {
        }

        try {
            stream.close();
        } catch (IOException ignore) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException ignore) {
            }
        }
    }

    private void loadProgress() {
        RecordStore store = null;
        DataInputStream stream = null;
        try {
            store = RecordStore.openRecordStore("catStore", true);
            // On first run an empty record is added so that saveProgress has a record to
            // overwrite, and defaults are set.
            if (store.getNumRecords() == 0) {
                store.addRecord(null, 0, 0);
                resetProgress();
            } else {
                byte[] record = store.getRecord(store.getNumRecords());
                // MIDP returns null for an empty record, so a store that has never been saved
                // keeps the defaults set earlier.
                if (record != null) {
                    stream = new DataInputStream(new ByteArrayInputStream(record));
                    selectedLanguage = stream.readInt();
                    soundOn = stream.readBoolean();
                    soundLevel = stream.readInt();
                    progress = stream.readInt();
                    rankLetters[0] = stream.readChar();
                    rankLetters[1] = stream.readChar();
                    rankLetters[2] = stream.readChar();
                    for (int i = 0; i < playerScores.length; i++) {
                        playerNames[i] = stream.readUTF();
                        playerScores[i] = stream.readInt();
                    }
                }
            }
        } catch (IOException e) {
            resetProgress();
        } catch (RecordStoreException e) {
            resetProgress();
        } catch (Throwable e) {
            resetProgress();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignore) {
                }
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ignore) {
                }
            }
        }
    }

    /**
     * Restores the default highscore table, in descending score order, along with progress 0 and
     * the rank letters. Language, sound and volume are left unchanged.
     */
    private static void resetProgress() {
        playerScores = new int[]{30000, 12000, 7000, 2600, 1500};
        playerNames = new String[]{"ADR", "AHU", "RSE", "NRA", "SHE"};
        progress = 0;
        rankLetters[0] = 'A';
        rankLetters[1] = 'A';
        rankLetters[2] = 'A';
    }

    public static final int loadSound(String path, byte type) {
        return SoundManager.loadSound(path, type);
    }

    public static final void playSound(int id, int loops) {
        // Does nothing while sound is off, so callers need not check soundOn.
        if (soundOn) {
            SoundManager.playSound(id, loops);
        }
    }

    public static final void stopSounds() {
        SoundManager.stopAll();
    }

    /**
     * Passes the argument to SoundManager and returns its result, which callers keep as the new
     * sound level.
     */
    public static final int setVolume(int weapon) {
        return SoundManager.setVolume(weapon);
    }

    public static final int releaseSound(int id) {
        return SoundManager.releaseSound(id);
    }
}
