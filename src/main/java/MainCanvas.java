/*
 * Full-screen game canvas that owns the game loop and the active screen state. queueState must
 * give it a first BitmapTextScreen before start, which shows the canvas and launches run on
 * gameThread. Each frame the loop updates and paints currentState, then swaps in any queued state.
 * Key events become bits in keyState and are passed to the state's onKeyPressed, and OK and CANCEL
 * commands become soft key labels that paint draws itself. loadLang reads the language table from
 * /lang.dat, and loadLangEntries reads one language's strings at the offsets it stored.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends GameCanvas implements Runnable {
    /**
     * State waiting to replace currentState; it is written under the canvas lock by queueState and
     * cleared by run after the swap.
     */
    private BitmapTextScreen nextState;
    /**
     * Active state: run calls its onUpdate, paint calls its paint, and keys reach its
     * onKeyPressed. It is set back to null when the loop ends.
     */
    public static BitmapTextScreen currentState;
    public static MainCanvas instance;
    public static Display display;
    public static Thread gameThread;
    /**
     * Loop flag, set by run and cleared by quit.
     */
    public static boolean running;
    public static String[] langNames;
    public static String[] languageLabels;
    public static String[] selectLabels;
    public static String[] langTags;
    /**
     * Byte offsets into /lang.dat, one more than the number of languages, filled by loadLang and
     * used by loadLangEntries to seek.
     */
    private static int[] langOffsets;
    private static String softKeyLeftLabel;
    private static String softKeyRightLabel;
    /**
     * Bits for keys currently held, as seen through keyPressed and keyReleased; each press ORs in
     * a value and the matching release ANDs with its complement.
     */
    public static int keyState;
    public static int keyMask;
    private long lastFpsTime;
    private int frameCount;
    /**
     * Paint handshake between run and paint: painting is set while paint draws, paintWaiting is
     * set before a loop request and cleared by paint, needRepaint marks a paint the loop asked
     * for, and pendingRepaint asks the loop to repaint on its next frame.
     */
    private boolean painting;
    /**
     * The first real paint checks that currentState exists and skips the clip; later paints clip
     * to the screen size.
     */
    private boolean firstPaint;
    private boolean needRepaint;
    private boolean paintWaiting;
    private boolean pendingRepaint;
    public MIDlet midlet;

    public MainCanvas() {
        // false keeps key events flowing to keyPressed and keyReleased instead of suppressing
        // those of game keys.
        super(false);
        this.nextState = null;
        this.lastFpsTime = 0L;
        this.frameCount = 0;
        this.painting = false;
        this.firstPaint = true;
        this.needRepaint = false;
        this.paintWaiting = false;
        this.pendingRepaint = false;
        this.midlet = null;
        this.setFullScreenMode(true);
        // The SoundManager instance is created here but not kept in this class.
        new SoundManager();
        clearCommands();
        MainCanvas.instance = this;
        // Initial screen size; run and paint later only raise these values if the canvas reports a
        // larger size.
        BitmapTextScreen.screenWidth = this.getWidth();
        BitmapTextScreen.screenHeight = this.getHeight();
    }

    /**
     * Synchronized with the swap in run. The first state ever queued becomes current at once with
     * onShow; later calls only set nextState, so when several come within one frame the last one
     * wins.
     */
    public final synchronized void queueState(BitmapTextScreen nextState) {
        if (MainCanvas.currentState == null) {
            MainCanvas.currentState = nextState;
            MainCanvas.currentState.onShow();
            System.gc();
        } else {
            this.nextState = nextState;
        }
    }

    public final void start(Display display) {
        MainCanvas.display = display;
        MainCanvas.display.setCurrent(this);
        // The thread is created once; a later start while gameThread is still set only changes the
        // display.
        if (MainCanvas.gameThread == null) {
            (MainCanvas.gameThread = new Thread(this)).start();
        }
        // currentState must already be set by queueState, or this throws. A state without
        // alwaysRepaint is not repainted every frame, so it gets one repaint here.
        if (!MainCanvas.currentState.alwaysRepaint) {
            this.needRepaint = true;
            this.repaint();
        }
    }

    /**
     * Reads the table at the head of /lang.dat: a count byte N, N + 1 offsets, then one UTF string
     * of '}'-separated fields taken four per language as name, language label, select label and
     * tag. If the field count is not a multiple of four the arrays stay all null, and an
     * IOException leaves whatever was read so far. The per-language blocks at the stored offsets
     * are read later by loadLangEntries.
     */
    public final void loadLang() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/lang.dat"));
            MainCanvas.langNames = new String[dataInputStream.readByte()];
            MainCanvas.languageLabels = new String[MainCanvas.langNames.length];
            MainCanvas.selectLabels = new String[MainCanvas.langNames.length];
            MainCanvas.langTags = new String[MainCanvas.langNames.length];
            MainCanvas.langOffsets = new int[MainCanvas.langNames.length + 1];
            for (int i = 0; i < MainCanvas.langNames.length + 1; ++i) {
                MainCanvas.langOffsets[i] = dataInputStream.readInt();
            }
            final String text = dataInputStream.readUTF();
            dataInputStream.close();
            int end = 0;
            int start = 0;
            final Vector vector = new Vector();
            // entries are separated by '}'
            while (end != -1) {
                // Example: "A}B}C}D" yields A, B and C here and D from the tail check below;
                // "A}B}C}D}" yields the same four, since start then equals the length.
                if ((end = text.indexOf('}', start)) >= 0) {
                    vector.addElement(text.substring(start, end));
                    start = end + 1;
                }
            }
            if (start != text.length()) {
                vector.addElement(text.substring(start, text.length()));
            }
            if (vector.size() % 4 == 0) {
                for (int j = 0; j < vector.size(); j += 4) {
                    MainCanvas.langNames[j / 4] = (String) vector.elementAt(j);
                    MainCanvas.languageLabels[j / 4] = (String) vector.elementAt(j + 1);
                    MainCanvas.selectLabels[j / 4] = (String) vector.elementAt(j + 2);
                    MainCanvas.langTags[j / 4] = (String) vector.elementAt(j + 3);
                }
            }
        } catch (IOException ex) {}
        System.gc();
    }

    /**
     * Returns the '}'-separated strings of the UTF block at langOffsets[index], or null when index
     * is not below langOffsets.length or reading fails. loadLang must have run first to fill
     * langOffsets, and the file is reopened on each call.
     */
    public final String[] loadLangEntries(int index) {
        String[] entries = null;
        if (index < MainCanvas.langOffsets.length) {
            try {
                final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/lang.dat"));
                long skipped;
                // skip may move fewer bytes than asked, so it is repeated until the total reaches
                // the offset.
                for (long offset = 0L; offset < MainCanvas.langOffsets[index]; offset += skipped) {
                    skipped = dataInputStream.skip(MainCanvas.langOffsets[index] - offset);
                }
                final String text = dataInputStream.readUTF();
                dataInputStream.close();
                int end = 0;
                int start = 0;
                final Vector vector = new Vector();
                while (end != -1) {
                    if ((end = text.indexOf('}', start)) >= 0) {
                        vector.addElement(text.substring(start, end));
                        start = end + 1;
                    }
                }
                if (start != text.length()) {
                    vector.addElement(text.substring(start, text.length()));
                }
                // An empty block gives an empty array rather than null.
                vector.copyInto(entries = new String[vector.size()]);
            } catch (IOException ex) {}
        }
        System.gc();
        return entries;
    }

    /**
     * Splits text into lines whose measured width fits maxWidth, breaking at spaces and at
     * character 172. drawText with a null Graphics is used here only for its returned width. With
     * pad, the width first loses three margins, the bar width and one pixel.
     */
    public static final String[] wrapText(String text, int maxWidth, boolean pad) {
        int start = 0;
        int end = 0;
        int lineWidth = 0;
        String piece = null;
        final StringBuffer line = new StringBuffer();
        final Vector vector = new Vector();
        if (pad) {
            maxWidth -= 3 * BitmapTextScreen.margin + BitmapTextScreen.barWidth + 1;
        }
        // words are split at spaces; character 172 forces a line break
        while (end != -1) {
            int breakIndex = text.indexOf('\u00ac', start);
            // The break character wins only when it comes before the next space and not at index
            // 0; with no space left it is the only separator.
            if ((end = text.indexOf(' ', start)) == -1 || (breakIndex > 0 && breakIndex < end)) {
                end = breakIndex;
            }
            // With no separator left, end is -1 and the loop ends, leaving the rest to the tail
            // handling.
            if (end < 0) {
                continue;
            }
            // An empty word comes from doubled separators. A repeated space is skipped; a break
            // character here flushes a pending line and adds one empty line.
            if (start == end) {
                if (text.indexOf(' ', start) != start) {
                    if (text.indexOf('\u00ac', start) == start && line.length() > 0) {
                        if (line.charAt(line.length() - 1) == ' ') {
                            line.deleteCharAt(line.length() - 1);
                        }
                        vector.addElement(line.toString());
                        line.setLength(0);
                    }
                    lineWidth = 0;
                    vector.addElement("");
                }
                ++start;
                continue;
            }
            String word = text.substring(start, end);
            int wordWidth = BitmapTextScreen.drawText(null, word, 0, 0, 0);
            // A word starting with '|' at the start of a line becomes its own entry and is never
            // wrapped or joined.
            if (word.charAt(0) == '|' && line.length() == 0) {
                vector.addElement(word);
            } else {
                // The fit test is strict, so a word that exactly fills the rest of the line goes
                // to the next one. Each word adds its width plus spaceWidth.
                if (lineWidth + wordWidth < maxWidth) {
                    line.append(word).append(' ');
                    lineWidth += wordWidth + BitmapTextScreen.spaceWidth;
                } else {
                    if (line.length() > 0) {
                        if (line.charAt(line.length() - 1) == ' ') {
                            line.deleteCharAt(line.length() - 1);
                        }
                        vector.addElement(line.toString());
                        line.setLength(0);
                    }
                    // cut words wider than a line into pieces that fit
                    while (wordWidth > maxWidth) {
                        // The first cut guesses the share of characters that fits plus 3, then
                        // shrinks by one until the piece fits. Example: with maxWidth 100, a
                        // 25-character word 250 wide gives percent 40 and cut 13, and the cut then
                        // falls until the prefix width is at most 100.
                        int percent = maxWidth * 100 / wordWidth;
                        int cut = word.length() * percent / 100 + 3;
                        int pieceWidth = wordWidth;
                        piece = "";
                        while (pieceWidth > maxWidth) {
                            if (cut > word.length() - 1) {
                                cut = word.length() - 1;
                            }
                            piece = word.substring(0, cut);
                            pieceWidth = BitmapTextScreen.drawText(null, piece, 0, 0, 0);
                            if (pieceWidth > maxWidth) {
                                --cut;
                            }
                        }
                        vector.addElement(piece);
                        word = word.substring(cut);
                        wordWidth = BitmapTextScreen.drawText(null, word, 0, 0, 0);
                    }
                    // The remainder that fits starts the new line, so lineWidth restarts from its
                    // width.
                    line.append(word).append(' ');
                    lineWidth = wordWidth + BitmapTextScreen.spaceWidth;
                }
            }
            start = end + 1;
            // Only when the separator was a break character is the line flushed and the width
            // reset; after a space the loop just continues.
            if (end != breakIndex) {
                continue;
            }
            if (line.length() > 0) {
                if (line.charAt(line.length() - 1) == ' ') {
                    line.deleteCharAt(line.length() - 1);
                }
                vector.addElement(line.toString());
                line.setLength(0);
            }
            lineWidth = 0;
            start = end + 1;
        }
        // Text after the last separator is kept on the current line when it fits; otherwise the
        // line is flushed and the rest is cut into fitting pieces.
        if (start != text.length()) {
            String rest = text.substring(start, text.length());
            int restWidth = BitmapTextScreen.drawText(null, rest, 0, 0, 0);
            // Here the fit test uses >, so a tail that exactly fills the line stays on it.
            if (lineWidth + restWidth > maxWidth) {
                if (line.length() > 0) {
                    if (line.charAt(line.length() - 1) == ' ') {
                        line.deleteCharAt(line.length() - 1);
                    }
                    vector.addElement(line.toString());
                }
                while (restWidth > maxWidth) {
                    int percent = maxWidth * 100 / restWidth;
                    int cut = rest.length() * percent / 100 + 3;
                    int pieceWidth = restWidth;
                    piece = "";
                    while (pieceWidth > maxWidth) {
                        if (cut > rest.length() - 1) {
                            cut = rest.length() - 1;
                        }
                        piece = rest.substring(0, cut);
                        pieceWidth = BitmapTextScreen.drawText(null, piece, 0, 0, 0);
                        if (pieceWidth > maxWidth) {
                            --cut;
                        }
                    }
                    vector.addElement(piece);
                    rest = rest.substring(cut);
                    restWidth = BitmapTextScreen.drawText(null, rest, 0, 0, 0);
                }
                // The last piece of the tail is added as its own entry and is not joined with
                // anything.
                vector.addElement(rest);
            } else {
                line.append(rest);
                if (line.length() > 0 && line.charAt(line.length() - 1) == ' ') {
                    line.deleteCharAt(line.length() - 1);
                }
                vector.addElement(line.toString());
            }
        } else if (line.length() > 0) {
            if (line.charAt(line.length() - 1) == ' ') {
                line.deleteCharAt(line.length() - 1);
            }
            vector.addElement(line.toString());
        }
        final String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }

    /**
     * Keys other than the four negative codes first go through getGameAction. A recognised
     * direction or FIRE sets its bit, plus extra bits when the key is the matching digit, so 2
     * pressed as UP sets the same value as KEY_NUM2 below. Game A-D, no action, or an
     * IllegalArgumentException from getGameAction fall back to the raw key code switch.
     */
    public final void keyPressed(final int keyCode) {
        boolean useKeyCode = true;
        if (keyCode != -6 && keyCode != -7 && keyCode != -5 && keyCode != -8) {
            int gameAction = 0;
            try {
                gameAction = this.getGameAction(keyCode);
            } catch (IllegalArgumentException ex) {}
            if (gameAction != 0 && gameAction != GAME_A && gameAction != GAME_B && gameAction != GAME_C && gameAction != GAME_D) {
                useKeyCode = false;
                switch (gameAction) {
                    case UP: {
                        MainCanvas.keyState |= ((keyCode == KEY_NUM2) ? 131074 : 2);
                        MainCanvas.currentState.onKeyPressed(2, keyCode);
                        break;
                    }
                    case LEFT: {
                        MainCanvas.keyState |= ((keyCode == KEY_NUM4) ? 524292 : 4);
                        MainCanvas.currentState.onKeyPressed(4, keyCode);
                        break;
                    }
                    case RIGHT: {
                        MainCanvas.keyState |= ((keyCode == KEY_NUM6) ? 2097184 : 32);
                        MainCanvas.currentState.onKeyPressed(32, keyCode);
                        break;
                    }
                    case DOWN: {
                        MainCanvas.keyState |= ((keyCode == KEY_NUM8) ? 8388672 : 64);
                        MainCanvas.currentState.onKeyPressed(64, keyCode);
                        break;
                    }
                    case FIRE: {
                        MainCanvas.keyState |= ((keyCode == KEY_NUM5) ? 1048832 : 256);
                        MainCanvas.currentState.onKeyPressed(256, keyCode);
                        break;
                    }
                }
            }
        }
        if (useKeyCode) {
            switch (keyCode) {
                // Corner digits pass combined values to onKeyPressed: 6 for KEY_NUM1 is UP's 2
                // ORed with LEFT's 4, and 34, 68 and 96 likewise join UP/RIGHT, LEFT/DOWN and
                // RIGHT/DOWN.
                case KEY_NUM1: {
                    MainCanvas.keyState |= 65542;
                    MainCanvas.currentState.onKeyPressed(6, keyCode);
                    break;
                }
                case KEY_NUM2: {
                    MainCanvas.keyState |= 131074;
                    MainCanvas.currentState.onKeyPressed(2, keyCode);
                    break;
                }
                case KEY_NUM3: {
                    MainCanvas.keyState |= 262178;
                    MainCanvas.currentState.onKeyPressed(34, keyCode);
                    break;
                }
                case KEY_NUM4: {
                    MainCanvas.keyState |= 524292;
                    MainCanvas.currentState.onKeyPressed(4, keyCode);
                    break;
                }
                case KEY_NUM5: {
                    MainCanvas.keyState |= 1048832;
                    MainCanvas.currentState.onKeyPressed(256, keyCode);
                    break;
                }
                case KEY_NUM6: {
                    MainCanvas.keyState |= 2097184;
                    MainCanvas.currentState.onKeyPressed(32, keyCode);
                    break;
                }
                case KEY_NUM7: {
                    MainCanvas.keyState |= 4194372;
                    MainCanvas.currentState.onKeyPressed(68, keyCode);
                    break;
                }
                case KEY_NUM8: {
                    MainCanvas.keyState |= 8388672;
                    MainCanvas.currentState.onKeyPressed(64, keyCode);
                    break;
                }
                case KEY_NUM9: {
                    MainCanvas.keyState |= 16777312;
                    MainCanvas.currentState.onKeyPressed(96, keyCode);
                    break;
                }
                case KEY_STAR: {
                    MainCanvas.keyState |= 134218240;
                    MainCanvas.currentState.onKeyPressed(512, keyCode);
                    break;
                }
                case KEY_NUM0: {
                    MainCanvas.keyState |= 33555456;
                    MainCanvas.currentState.onKeyPressed(1024, keyCode);
                    break;
                }
                case KEY_POUND: {
                    MainCanvas.keyState |= 67110912;
                    MainCanvas.currentState.onKeyPressed(2048, keyCode);
                    break;
                }
                case -6: {
                    MainCanvas.keyState |= 8192;
                    MainCanvas.currentState.onKeyPressed(8192, keyCode);
                    break;
                }
                case -7: {
                    MainCanvas.keyState |= 16384;
                    MainCanvas.currentState.onKeyPressed(16384, keyCode);
                    break;
                }
                // -5 sets 256, the same bit FIRE sets, without the extra bits of KEY_NUM5.
                case -5: {
                    MainCanvas.keyState |= 256;
                    MainCanvas.currentState.onKeyPressed(256, keyCode);
                    break;
                }
                case -8: {
                    MainCanvas.keyState |= 32768;
                    MainCanvas.currentState.onKeyPressed(32768, keyCode);
                    break;
                }
                // Unmapped keys set no bit but still reach the state with the value 0.
                default: {
                    MainCanvas.currentState.onKeyPressed(0, keyCode);
                    break;
                }
            }
        }
    }

    /**
     * Clears what keyPressed set for the same key, using the same getGameAction path. Each mask is
     * the bitwise complement of the press value; for example, -131075 is ~131074. The state gets
     * no release callback.
     */
    public final void keyReleased(final int keyCode) {
        boolean useKeyCode = true;
        if (keyCode != -6 && keyCode != -7 && keyCode != -5 && keyCode != -8) {
            int gameAction = 0;
            try {
                gameAction = this.getGameAction(keyCode);
            } catch (IllegalArgumentException ex) {}
            if (gameAction != 0 && gameAction != GAME_A && gameAction != GAME_B && gameAction != GAME_C && gameAction != GAME_D) {
                useKeyCode = false;
                switch (gameAction) {
                    case UP: {
                        MainCanvas.keyState &= ((keyCode == KEY_NUM2) ? -131075 : -3);
                        break;
                    }
                    case LEFT: {
                        MainCanvas.keyState &= ((keyCode == KEY_NUM4) ? -524293 : -5);
                        break;
                    }
                    case RIGHT: {
                        MainCanvas.keyState &= ((keyCode == KEY_NUM6) ? -2097185 : -33);
                        break;
                    }
                    case DOWN: {
                        MainCanvas.keyState &= ((keyCode == KEY_NUM8) ? -8388673 : -65);
                        break;
                    }
                    case FIRE: {
                        MainCanvas.keyState &= ((keyCode == KEY_NUM5) ? -1048833 : -257);
                        break;
                    }
                }
            }
        }
        if (useKeyCode) {
            switch (keyCode) {
                case KEY_NUM1: {
                    MainCanvas.keyState &= -65543;
                    break;
                }
                case KEY_NUM2: {
                    MainCanvas.keyState &= -131075;
                    break;
                }
                case KEY_NUM3: {
                    MainCanvas.keyState &= -262179;
                    break;
                }
                case KEY_NUM4: {
                    MainCanvas.keyState &= -524293;
                    break;
                }
                case KEY_NUM5: {
                    MainCanvas.keyState &= -1048833;
                    break;
                }
                case KEY_NUM6: {
                    MainCanvas.keyState &= -2097185;
                    break;
                }
                case KEY_NUM7: {
                    MainCanvas.keyState &= -4194373;
                    break;
                }
                case KEY_NUM8: {
                    MainCanvas.keyState &= -8388673;
                    break;
                }
                case KEY_NUM9: {
                    MainCanvas.keyState &= -16777313;
                    break;
                }
                case KEY_STAR: {
                    MainCanvas.keyState &= -134218241;
                    break;
                }
                case KEY_NUM0: {
                    MainCanvas.keyState &= -33555457;
                    break;
                }
                case KEY_POUND: {
                    MainCanvas.keyState &= -67110913;
                    break;
                }
                case -6: {
                    MainCanvas.keyState &= -8193;
                    break;
                }
                case -7: {
                    MainCanvas.keyState &= -16385;
                    break;
                }
                case -5: {
                    MainCanvas.keyState &= -257;
                    break;
                }
                case -8: {
                    MainCanvas.keyState &= -32769;
                    break;
                }
            }
        }
    }

    /**
     * Commands are never handed to the platform. An OK command sets the left label and a
     * CANCEL command sets the right one, and paint() draws both. Other types are ignored.
     */
    public final void addCommand(final Command command) {
        if (command.getCommandType() == Command.OK) {
            MainCanvas.softKeyLeftLabel = command.getLabel();
        } else if (command.getCommandType() == Command.CANCEL) {
            MainCanvas.softKeyRightLabel = command.getLabel();
        }
    }

    /**
     * Clears the label by command type alone, so removing any OK command blanks the left label
     * even if another OK command set it.
     */
    public final void removeCommand(final Command command) {
        if (command.getCommandType() == Command.OK) {
            MainCanvas.softKeyLeftLabel = null;
        } else if (command.getCommandType() == Command.CANCEL) {
            MainCanvas.softKeyRightLabel = null;
        }
    }

    /**
     * Static, so the constructor can call it before instance is set.
     */
    public static void clearCommands() {
        MainCanvas.softKeyLeftLabel = null;
        MainCanvas.softKeyRightLabel = null;
    }

    /**
     * Game loop on gameThread. Each frame measures the step, runs the state's hook, paints if
     * needed and waits for paint to finish, switches state if one is queued, then sleeps out the
     * frame period currentState.framePeriod.
     */
    public final void run() {
        // screenWidth and screenHeight only ever grow toward the canvas size.
        if (BitmapTextScreen.screenWidth < this.getWidth()) {
            BitmapTextScreen.screenWidth = this.getWidth();
        }
        if (BitmapTextScreen.screenHeight < this.getHeight()) {
            BitmapTextScreen.screenHeight = this.getHeight();
        }
        MainCanvas.running = true;
        while (MainCanvas.running) {
            final long currentTimeMillis = System.currentTimeMillis();
            // The step is capped at currentState.maxFrameStep, and a negative step also becomes
            // that cap. Example: 40 ms since the last frame with a cap of 100 gives 41; a 5 s
            // stall gives 100.
            long elapsed = (int) (currentTimeMillis - BitmapTextScreen.lastFrameTime + 1L);
            if (elapsed > MainCanvas.currentState.maxFrameStep || elapsed < 0L) {
                elapsed = MainCanvas.currentState.maxFrameStep;
            }
            // Publishes this frame's time and capped step in BitmapTextScreen's static fields.
            BitmapTextScreen.lastFrameTime = currentTimeMillis;
            BitmapTextScreen.frameStep = elapsed;
            // frameCount and lastFpsTime restart once more than 1000 ms have passed.
            if (currentTimeMillis - this.lastFpsTime > 1000L) {
                this.frameCount = 0;
                this.lastFpsTime = currentTimeMillis;
            }
            // Polled key states pass through keyMask and are ORed with the event-driven keyState,
            // so a key counts as held if either source reports it.
            BitmapTextScreen.heldKeys = (this.getKeyStates() & MainCanvas.keyMask) | MainCanvas.keyState;
            MainCanvas.currentState.onUpdate();
            // The loop blocks until paint has run: serviceRepaints flushes the request, and the
            // spin waits for paint to clear paintWaiting and painting. Checking running lets quit
            // end the wait.
            if (MainCanvas.currentState.alwaysRepaint || this.pendingRepaint) {
                this.pendingRepaint = false;
                this.needRepaint = true;
                this.paintWaiting = true;
                this.repaint();
                this.serviceRepaints();
                while ((this.paintWaiting || this.painting) && MainCanvas.running) {
                    Thread.yield();
                }
            }
            final BitmapTextScreen queued = this.nextState;
            if (queued != null) {
                // The old state's hook runs before the new one's onShow, and the swap comes after
                // this frame's paint. A state queued meanwhile stays queued for the next frame.
                MainCanvas.currentState.onLeave();
                queued.onShow();
                MainCanvas.currentState = queued;
                synchronized (this) {
                    if (this.nextState == queued) {
                        this.nextState = null;
                    }
                }
                System.gc();
                // A state without alwaysRepaint gets one repaint on entry, since the loop does not
                // repaint it each frame.
                if (!MainCanvas.currentState.alwaysRepaint) {
                    this.needRepaint = true;
                    this.repaint();
                }
                // A frame that swaps states only yields and does not sleep out its period.
                Thread.yield();
            } else {
                final long spent = System.currentTimeMillis() - currentTimeMillis;
                // Sleeps out the rest of the frame; framePeriod 50 with 12 ms spent sleeps 38 ms,
                // and a frame that overran only yields.
                if (spent < MainCanvas.currentState.framePeriod) {
                    try {
                        Thread.sleep(MainCanvas.currentState.framePeriod - spent);
                    } catch (InterruptedException ex) {}
                } else {
                    Thread.yield();
                }
            }
            // frameTime counts capped steps, not wall-clock time.
            MainCanvas.currentState.frameTime += elapsed;
        }
        // Teardown after quit clears the static references, so a later start finds gameThread null
        // and creates a new thread. notifyDestroyed runs only when quit supplied a MIDlet.
        this.nextState = null;
        MainCanvas.currentState = null;
        MainCanvas.instance = null;
        MainCanvas.display = null;
        MainCanvas.gameThread = null;
        if (this.midlet != null) {
            this.midlet.notifyDestroyed();
            this.midlet = null;
        }
        System.gc();
    }

    /**
     * Only paints the loop asked for draw anything. A nested call while drawing returns at once,
     * and a paint with needRepaint unset only raises the screen size and sets pendingRepaint, so
     * the loop repaints on its next frame. Every path clears paintWaiting so run stops waiting.
     */
    public final void paint(final Graphics graphics) {
        if (this.painting) {
            this.paintWaiting = false;
            return;
        }
        if (!this.needRepaint) {
            this.paintWaiting = false;
            if (BitmapTextScreen.screenWidth < this.getWidth()) {
                BitmapTextScreen.screenWidth = this.getWidth();
            }
            if (BitmapTextScreen.screenHeight < this.getHeight()) {
                BitmapTextScreen.screenHeight = this.getHeight();
            }
            this.pendingRepaint = true;
            return;
        }
        this.painting = true;
        this.needRepaint = false;
        this.paintWaiting = false;
        if (!this.firstPaint) {
            graphics.setClip(0, 0, BitmapTextScreen.screenWidth, BitmapTextScreen.screenHeight);
            // currentState is not checked here, so a state must be set for every loop-driven paint
            // after the first.
            MainCanvas.currentState.paint(graphics);
        } else if (MainCanvas.currentState != null) {
            if (BitmapTextScreen.screenWidth < this.getWidth()) {
                BitmapTextScreen.screenWidth = this.getWidth();
            }
            if (BitmapTextScreen.screenHeight < this.getHeight()) {
                BitmapTextScreen.screenHeight = this.getHeight();
            }
            MainCanvas.currentState.paint(graphics);
            this.firstPaint = false;
        }
        // Soft key labels are drawn after the state so they sit over it, anchored to the bottom
        // corners at margin from the edges and shifted by barPad.
        if (MainCanvas.softKeyLeftLabel != null) {
            BitmapTextScreen.drawText(graphics, MainCanvas.softKeyLeftLabel, BitmapTextScreen.margin, BitmapTextScreen.screenHeight - BitmapTextScreen.margin + BitmapTextScreen.barPad, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (MainCanvas.softKeyRightLabel != null) {
            BitmapTextScreen.drawText(graphics, MainCanvas.softKeyRightLabel, BitmapTextScreen.screenWidth - BitmapTextScreen.margin, BitmapTextScreen.screenHeight - BitmapTextScreen.margin + BitmapTextScreen.barPad, Graphics.BOTTOM | Graphics.RIGHT);
        }
        ++this.frameCount;
        this.painting = false;
    }

    /**
     * Defers the repaint to the loop, which paints on its next frame.
     */
    public final void requestRepaint() {
        this.pendingRepaint = true;
    }

    /**
     * keyState is cleared on both show and hide so no key stays held across the switch; on return
     * the state is notified and then repainted once.
     */
    public final void showNotify() {
        MainCanvas.keyState = 0;
        if (MainCanvas.currentState != null) {
            MainCanvas.currentState.onShowNotify();
            this.requestRepaint();
        }
    }

    public final void hideNotify() {
        MainCanvas.keyState = 0;
        if (MainCanvas.currentState != null) {
            MainCanvas.currentState.onHideNotify();
        }
    }

    /**
     * Only flags the loop to stop; teardown and notifyDestroyed happen in run after the current
     * frame.
     */
    public final void quit(final MIDlet midlet) {
        this.midlet = midlet;
        MainCanvas.running = false;
    }

    static {
        MainCanvas.currentState = null;
        MainCanvas.instance = null;
        MainCanvas.display = null;
        MainCanvas.gameThread = null;
        MainCanvas.running = false;
        MainCanvas.langNames = null;
        MainCanvas.languageLabels = null;
        MainCanvas.selectLabels = null;
        MainCanvas.langTags = null;
        MainCanvas.langOffsets = null;
        MainCanvas.softKeyLeftLabel = null;
        MainCanvas.softKeyRightLabel = null;
        MainCanvas.keyState = 0;
        // masks out the fire and game A-D bits of getKeyStates()
        MainCanvas.keyMask = -7937;
    }
}
