import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs CatMain in MicroEmulator's headless device inside the test JVM (the MIDlet's classes come
 * from the system class loader, so a test reads the game's own statics) and presses its keys.
 */
final class Phone {
    /**
     * Handed straight to keyPressed. The special keys are negative; digits, '#' and '*' go as
     * their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Common common;

    /** Stops a running MIDlet, then starts it in a new emulator with an empty record store. */
    static void start(String jad) throws Exception {
        stop();
        // A new VM on a phone: the statics that no start sets get their first values again.
        CatMain.soundOn = false;
        CatMain.goreEnabled = false;
        Headless headless = new Headless();
        // Headless keeps its emulator private, so it is read by reflection in order to drive it
        // directly.
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        common = (Common) emulator.get(headless);
        List<String> args = new ArrayList<String>();
        // The MIDlet and the tests share one class loader, so the game's statics seen here are the
        // running ones.
        args.add("--usesystemclassloader");
        // In memory, so each new emulator begins with an empty record store.
        args.add("--rms");
        args.add("memory");
        if (jad != null) {
            args.add("--propertiesjad");
            args.add(jad);
        }
        args.add("CatMain");
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        restart();
    }

    /** Starts the MIDlet again in the same emulator, so on the same record store. */
    static void restart() {
        common.initMIDlet(true);
        await("the game loop runs", () -> MainCanvas.running && MainCanvas.currentState != null);
    }

    /** Ends a running MIDlet the way the host does and waits until its game loop has stopped. */
    static void stop() throws Exception {
        if (MainCanvas.instance != null) {
            // The host's unconditional destroy, which also saves.
            CatMain.instance.destroyApp(true);
        }
        await("the game loop ends", () -> MainCanvas.gameThread == null);
    }

    /** The main menu, reached from where a running MIDlet's start stands or from a new start. */
    static void mainMenu() throws Exception {
        // A screen above 3 has no path back here, so a fresh start is the way in.
        if (MainCanvas.instance == null || CatMain.instance.currentScreen > 3) {
            start(null);
        }
        int screen = CatMain.instance.currentScreen;
        // Each step leads to the next screen, so a run starting at 0 passes through all three.
        if (screen == 0) {
            ready(0);
            press(FIRE);
            screen = 1;
        }
        if (screen == 1) {
            ready(1);
            press(SOFT_RIGHT);
            screen = 2;
        }
        if (screen == 2) {
            ready(2);
            press(FIRE);
        }
        ready(3);
    }

    /** Main menu, Options, the four keys of the full-progress code, back to the main menu. */
    static void fullProgress() throws Exception {
        mainMenu();
        open(2, 6);
        for (int key : new int[] {'#', '*', '8', '0'}) {
            press(key);
        }
        back(3);
    }

    /** Main menu Play: straight into the round, or through the weapon list with the first weapon. */
    static void play() {
        select(0);
        await("the round or the weapon list", () -> CatMain.instance.currentScreen == 4
                || CatMain.instance.currentScreen == 7);
        // Screen 4 is the weapon list, shown once more than one weapon is unlocked.
        if (CatMain.instance.currentScreen == 4) {
            ready(4);
            select(0);
        }
        ready(7);
    }

    /** Main menu, Options, reset progress and confirm it: progress 0 and the first table. */
    static void resetProgress() throws Exception {
        mainMenu();
        open(2, 6);
        open(2, 12);
        press(SOFT_LEFT);
        ready(6);
        back(3);
    }

    static ListScreen list() {
        return (ListScreen) MainCanvas.currentState;
    }

    static MessageScreen message() {
        return (MessageScreen) MainCanvas.currentState;
    }

    /** Moves the highlight of the list on screen to the given row and selects it. */
    static void select(int row) {
        while (list().selectedIndex != row) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Selects a row of the list on screen and waits until the screen it leads to takes keys. */
    static void open(int row, int screen) {
        select(row);
        ready(screen);
    }

    /** The right soft key, and the screen it leads back to. */
    static void back(int screen) {
        press(SOFT_RIGHT);
        ready(screen);
    }

    /** Plays the start of a round: power locked at carX powerAt, angle at angleAt past zoneStart. */
    static StreetScene launch(int powerAt, int angleAt) {
        ready(7);
        StreetScene round = CatMain.instance.gameScreen;
        press(FIRE);
        await("the car reaches the gauge zone", () -> round.carX >= powerAt);
        press(FIRE);
        await("the car reaches the jump zone", () -> round.carX >= StreetScene.zoneStart + angleAt);
        press(FIRE);
        await("the cat is launched", () -> round.state != 0);
        return round;
    }

    /** Waits until the canvas shows the given screen of CatMain and that screen takes keys. */
    static void ready(int screen) {
        // A screen change still queued means currentState may still be the old screen.
        await("screen " + screen + " takes keys", () -> CatMain.instance.currentScreen == screen && queued() == null
                && takesKeys(MainCanvas.currentState));
    }

    private static boolean takesKeys(BitmapTextScreen state) {
        if (state instanceof ListScreen) {
            return ((ListScreen) state).phase == 1;
        }
        if (state instanceof MessageScreen) {
            return ((MessageScreen) state).phase == 1;
        }
        if (state instanceof StreetScene) {
            return ((StreetScene) state).mode < 2;
        }
        // Other screens take keys unless they are an intro that is still animating.
        return !(state instanceof IntroScene) || !((IntroScene) state).animating;
    }

    private static Object queued() {
        return field(MainCanvas.instance, MainCanvas.class, "nextState");
    }

    /** The word the canvas shows over the left soft key. */
    static String leftSoftKey() {
        return (String) field(null, MainCanvas.class, "softKeyLeftLabel");
    }

    private static Object field(Object owner, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // A renamed field then fails the test with the reflection error.
            throw new AssertionError(e);
        }
    }

    static void press(int keyCode) {
        // Both press and release, whichever of the two a screen acts on.
        MainCanvas.instance.keyPressed(keyCode);
        MainCanvas.instance.keyReleased(keyCode);
    }

    static void await(String what, Condition condition) {
        // Polls every 5 ms, for up to 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    interface Condition {
        boolean holds();
    }
}
