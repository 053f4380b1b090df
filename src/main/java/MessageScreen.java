import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Concrete BitmapTextScreen subclass representing a dialog/message box overlay.
 *
 * Supports five modes:
 *   0 - Simple text message
 *   1 - Sprite panel with text (kinds 1-5)
 *   2 - High score table, optionally with 3-letter name entry
 *   3 - Obstacle type picker (types 1-9)
 *   4 - Weapon picker (3 frames of waffen.png)
 *
 * When animated: enter (0) -> hold (1) -> exit (2) -> done (3).
 */
public final class MessageScreen extends BitmapTextScreen {

    // Current display kind (1-5) for the sprite panel
    private int kind;

    // Sprite shown by the sprite panel and the pickers
    public SpriteSheet sprite;

    // Scroll position of the wrapped text, updated by drawList
    public int scroll;

    // Wrapped text lines for the current display
    public String[] lines;

    // Optional background image drawn when not animated
    public Image background;

    // Owning CatMain instance (for event delegation)
    public CatMain owner;

    // Current screen mode - 0=text, 1=sprite panel, 2=high scores, 3=type picker, 4=weapon picker
    public int mode;

    // True if the screen should animate with fade/slide transitions
    private boolean animated;

    // Animation phase: 0=entering, 1=holding, 2=exiting, 3=done
    public int phase;

    // Animation timer counting ms within current phase
    public int timer;

    // Total duration of the enter and exit phases in ms
    public int duration;

    // When true, key presses are not passed on to the owner
    private boolean locked;

    // True while the 3-letter name entry in mode 2 is active
    private boolean editing;

    // Temporary storage for the key press that triggers an exit animation
    private int pendingKey;

    // Message text shown in the caption bar
    private String message;

    // Text alignment/anchor passed to drawList in mode 0
    public int textAlign;

    // Whether to draw a bordered panel box
    private boolean framed;

    // Row of the high score table being edited in mode 2 - -1 = none
    private int editRow;

    // Time in ms since the name entry was confirmed (shrinks the row highlight)
    private int fade;

    // Blink timer for the letter under the cursor (-500..500, shown when > 0)
    private int blinkTimer;

    // Cursor position (0-2) for the 3-letter name entry in mode 2
    private int nameCursor;

    // When true, nothing is painted
    public boolean hidden;

    // Timestamp of last key press for auto-repeat throttling
    public long lastInput;

    // Minimum interval between key auto-repeat events in ms
    public int repeatDelay;

    // Width of the panel in pixels (derived from screenWidth with margins)
    private int panelWidth;

    // True when the current picker entry is not unlocked yet; shows "???"
    private boolean entryLocked;

    // Current picker type/index for mode 3 (1-9)
    private int type;

    // Whether key 0x2000 starts the exit animation
    private boolean leftKeyExits;


    // Constructor: sets color defaults and sizes the panel to 80% of screenWidth,
    // or screenWidth-2 when that would be narrower than 126 pixels.
    public MessageScreen(boolean animated, boolean framed, boolean leftKeyExits) {
        super(true);
        this.scroll = 0;
        this.textAlign = 0;
        this.lastInput = frameTime;
        this.repeatDelay = 300;
        this.lines = null;
        this.mode = 0;
        this.phase = 0;
        this.timer = 0;
        this.duration = 800;
        this.owner = null;
        this.sprite = null;
        this.message = null;
        this.editRow = -1;
        this.fade = 0;
        this.blinkTimer = -500;
        this.editing = true;
        this.nameCursor = 0;
        this.hidden = false;
        this.entryLocked = false;
        this.leftKeyExits = leftKeyExits;
        this.framed = framed;
        titleColor = 0;
        highlightColor = 0x92C9;
        this.animated = animated;
        // Without animation the screen starts in hold, so it accepts input at once and has no
        // enter slide.
        if (!animated) phase = 1;

        if (framed) {
            // For example, screenWidth 176 gives 140, which is kept. screenWidth 150 gives 120, which is
            // under 126, so the panel becomes 148.
            panelWidth = screenWidth * 8 / 10;
            if (panelWidth >= 126) return;
            panelWidth = screenWidth - 2;
        } else {
            panelWidth = screenWidth;
        }
    }


    // Releases resources and references
    public final void onLeave() {
        // References are dropped so the images and text can be collected. After this, owner is
        // null.
        sprite = null;
        lines = null;
        message = null;
        background = null;
        owner = null;
        System.gc();
    }


    // Shows the sprite panel for the given kind
    public final void showKind(int kind) {
        this.kind = kind;
        mode = 1;
    }


    public final void showTypePicker() {
        mode = 3;
        loadType(1);
    }


    public final void showWeaponPicker() {
        mode = 4;
        try {
            Image img = Image.createImage("/waffen.png");
            sprite = new SpriteSheet(img, img.getWidth(), img.getHeight() / 3);
            sprite.setFrame(0);
            lines = MainCanvas.wrapText(CatMain.instance.labels[62],
                screenWidth - 2 * margin - barWidth, false);
            message = CatMain.instance.labels[26];
        } catch (IOException e) {}
    }


    // Shows the high score table; editRow >= 0 starts name entry for that row
    public final void showHighscores(int editRow) {
        this.editRow = editRow;
        mode = 2;
        if (editRow >= 0) {
            // During name entry the command set is replaced by a single command.
            MainCanvas.clearCommands();
            MainCanvas.instance.addCommand(new Command(CatMain.instance.labels[3], Command.OK, 0));
        }
    }


    public final void setText(String text, int textAlign) {
        if (text != null) {
            lines = MainCanvas.wrapText(text, panelWidth, true);
        }
        this.textAlign = textAlign;
    }


    public final void setMessage(String message) {
        this.message = message;
        drawText(null, message, 0, 0, 0);
    }


    // Event delegation
    // Name entry (mode 2 with editRow >= 0): UP/DOWN change the letter,
    //   LEFT/RIGHT move the cursor, 0x100 on the last letter or 0x2000 confirms.
    // Otherwise, in phase 1: UP/DOWN scroll, LEFT/RIGHT cycle the pickers (modes 3/4),
    //   then the key is passed on to the owner or starts the exit animation.
    public final void onKeyPressed(int keys, int keyCode) {
        if (editRow >= 0 && editing) {
            if ((keys & 0x40) != 0) {
                // Bit 0x40 steps the letter forward and 'Z' wraps to 'A'. Bit 0x2 below steps back
                // with the reverse wrap.
                char c = (char)(CatMain.rankLetters[nameCursor] + 1);
                if (c > 'Z') c = 'A';
                CatMain.rankLetters[nameCursor] = c;
            } else if ((keys & 0x2) != 0) {
                char c = (char)(CatMain.rankLetters[nameCursor] - 1);
                if (c < 'A') c = 'Z';
                CatMain.rankLetters[nameCursor] = c;
            } else if ((keys & 0x4) != 0) {
                nameCursor--;
                if (nameCursor < 0) nameCursor = 0;
            } else if ((keys & 0x20) != 0) {
                nameCursor++;
                if (nameCursor > 2) nameCursor = 2;
            } else if ((keys & 0x100) != 0) {
                // Bit 0x100 advances the cursor until the last letter and confirms there. 0x2000
                // confirms from any position.
                if (nameCursor != 2) {
                    nameCursor++;
                } else {
                    // Confirming stops editing and restarts fade at 0, which starts the 500 ms
                    // shrink of the highlight in paintHighscores. It also notifies the owner with 1 and
                    // stores a copy of rankLetters as the row's name.
                    editing = false;
                    fade = 0;
                    owner.handleInput(1, keys, false);
                    CatMain.playerNames[editRow] = new String(CatMain.rankLetters);
                }
            } else if ((keys & 0x2000) != 0) {
                editing = false;
                fade = 0;
                owner.handleInput(1, keys, false);
                CatMain.playerNames[editRow] = new String(CatMain.rankLetters);
            }
            // Restarting the blink at 0 shows the cursor letter from the next tick for up to 500
            // ms, so each key press is visible.
            blinkTimer = 0;
        } else if (phase != 1) {
            // Only accept input in phase 1 (hold)
        } else {
            // Scrolling (UP/DOWN)
            if ((keys & 0x40) != 0) {
                // There is no upper bound here, and the upper bound is not added after the
                // drawList call either. Every paint replaces scroll with the value drawList
                // returns.
                scroll++;
            } else if ((keys & 0x2) != 0) {
                scroll--;
                if (scroll < 0) scroll = 0;
            }


            if (mode == 4) {
                // Mode 4 (weapon picker): cycle between 3 weapons, "???" for locked ones
                int unlockMax;
                // Highest unlocked frame: progress 0-1 gives frame 0, 2-3 gives frame 1, and 4 or
                // more gives frame 2.
                if (CatMain.progress < 2) unlockMax = 0;
                else if (CatMain.progress < 4) unlockMax = 1;
                else unlockMax = 2;
                if ((keys & 0x20) != 0 || (keys & 0x4) != 0) {
                    int nk;
                    if ((keys & 0x20) != 0) {
                        // Frames wrap within 0-2 in both directions.
                        if ((nk = sprite.frameIndex + 1) > 2) nk = 0;
                        entryLocked = nk > unlockMax;
                    } else {
                        if ((nk = sprite.frameIndex - 1) < 0) nk = 2;
                        entryLocked = nk > unlockMax;
                    }
                    sprite.setFrame(nk);
                    lines = MainCanvas.wrapText(CatMain.instance.labels[62 + nk],
                        screenWidth - 2 * margin - barWidth, false);
                    message = CatMain.instance.labels[26 + nk];
                    scroll = 0;
                }
                // This runs on every phase-1 key, not only on LEFT/RIGHT, so a locked entry keeps
                // showing "???".
                if (entryLocked) {
                    message = "???";
                    lines = new String[]{"???"};
                }
            } else if (mode == 3) {
                // Mode 3 (type picker): cycle types 1-9, "???" for locked ones
                int unlockMax;
                // Highest unlocked type: progress 0 gives 6, 1-2 gives 7, 3-4 gives 8, and 5 or
                // more gives 9.
                if (CatMain.progress == 0) unlockMax = 6;
                else if (CatMain.progress < 3) unlockMax = 7;
                else if (CatMain.progress < 5) unlockMax = 8;
                else unlockMax = 9;
                if ((keys & 0x20) != 0) {
                    type++;
                    if (type > 9) type = 1;
                    // entryLocked must be set before loadType, which reads it to choose between the
                    // real text and "???".
                    entryLocked = type > unlockMax;
                    loadType(type);
                    scroll = 0;
                } else if ((keys & 0x4) != 0) {
                    type--;
                    if (type < 1) type = 9;
                    entryLocked = type > unlockMax;
                    loadType(type);
                    scroll = 0;
                }
            }

            if (owner != null && !locked) {
                // 0x2000 exits only when leftKeyExits is set, and 0x4000 always exits. 0x100 exits only
                // with no wrapped text and a high score row set. The stored key reaches the owner
                // from onUpdate once phase 2 ends.
                if ((leftKeyExits && (keys & 0x2000) != 0)
                    || (keys & 0x4000) != 0
                    || ((keys & 0x100) != 0 && lines == null && editRow >= 0)) {
                    // Store key and start the exit phase
                    pendingKey = keys;
                    phase = 2;
                } else {
                    // Deliver immediately
                    owner.handleInput(0, keys, false);
                }
            }
            // Resetting here makes auto-repeat in onUpdate wait a full repeatDelay after a press.
            lastInput = frameTime;
        }
    }


    public final void onUpdate() {
        // Advance mode 2 highlight and cursor blink timers
        if (mode == 2) {
            fade = (int)(fade + frameStep);
            blinkTimer = (int)(blinkTimer + frameStep);
            // This gives a 1-second blink cycle, visible during the half where blinkTimer is above 0.
            if (blinkTimer > 500) blinkTimer = -500;
        }

        // Key repeat: fire UP/DOWN at repeatDelay interval
        if (frameTime - lastInput > repeatDelay) {
            if ((heldKeys & 0x40) != 0) {
                scroll++;
                repaintIfCurrent();
            } else if ((heldKeys & 0x02) != 0) {
                scroll--;
                if (scroll < 0) scroll = 0;
                repaintIfCurrent();
            }
            // lastInput advances even when no key bit is set, so the next repeat waits a full
            // repeatDelay from this check.
            lastInput = frameTime;
        }

        // timer runs in every phase. Phase 1 zeroes it on each tick, so the exit slide always
        // starts at 0.
        timer = (int)(timer + frameStep);
        switch (phase) {
            case 0:
                // Phase 0 (ENTER): advance to phase 1 (hold) when the duration is over.
                if (timer >= duration) {
                    phase = 1;
                    timer = 0;
                }
                repaintIfCurrent();
                break;
            case 1:
                // Phase 1 (HOLD): reset timer, wait for input.
                timer = 0;
                break;
            case 2:
                // Phase 2 (EXIT): when done, or not animated, or without text,
                // finish and deliver the pending key.
                if (timer >= duration || !animated || lines == null) {
                    phase++;
                    owner.handleInput(0, pendingKey, true);
                }
                repaintIfCurrent();
                break;
            case 3:
                break;  // Phase 3: finished
        }
    }


    // paintPanel -- renders a sprite panel (used by modes 1, 3, and 4)
    // 1. Lazy-loads the sprite and text for the kind in mode 1
    // 2. Computes centered panel positions with slide offsets
    // 3. Draws the framed sprite and the scrollable text below it
    // 4. Draws left/right arrows for modes 3/4
    private void paintPanel(Graphics g) {
        int panelH;
        int panelW;
        int contentW = screenWidth - 2 * margin;

        if (sprite == null) {
            switch (kind) {
                case 1:// Hydrant
                    int region;
                    // hydrantRegions[0] packs four bytes: source x in bits 24-31, source y in bits
                    // 16-23, width in bits 8-15 and height in bits 0-7. For example, 0x05061020
                    // copies a 16x32 region from (5, 6).
                    Image hydrant = Image.createImage((region = StreetScene.hydrantRegions[0]) >> 8 & 0xFF, region & 0xFF);
                    Graphics hydrantGraphics = hydrant.getGraphics();
                    hydrantGraphics.setColor(0xFFFFFF);
                    hydrantGraphics.fillRect(0, 0, hydrant.getWidth(), hydrant.getHeight());
                    drawImageRegion(hydrantGraphics, StreetScene.hydrantImage, region >> 24 & 0xFF, region >> 16 & 0xFF, region >> 8 & 0xFF, region & 0xFF, 0, 0, 0);
                    sprite = new SpriteSheet(hydrant);
                    sprite.setFrame(0);
                    lines = MainCanvas.wrapText(CatMain.instance.labels[50] + " " + CatMain.instance.labels[32] + ".\u00AC" + CatMain.instance.labels[59], contentW - 4, false);
                    break;
                case 2:// Weapon, frame 1
                    try {
                        Image img = Image.createImage("/waffen.png");
                        sprite = new SpriteSheet(img, img.getWidth(), img.getHeight() / 3);
                    } catch (IOException e2) {}
                    sprite.setFrame(1);
                    lines = MainCanvas.wrapText(CatMain.instance.labels[27] + " " + CatMain.instance.labels[32] + ".\u00AC" + CatMain.instance.labels[63], contentW - 4, false);
                    break;
                case 3:// Snake
                    sprite = StreetScene.snakeSprite;
                    sprite.setFrame(0);
                    lines = MainCanvas.wrapText(CatMain.instance.labels[51] + " " + CatMain.instance.labels[32] + ".\u00AC" + CatMain.instance.labels[60], contentW - 4, false);
                    break;
                case 4:// Weapon, frame 2
                    try {
                        Image img = Image.createImage("/waffen.png");
                        sprite = new SpriteSheet(img, img.getWidth(), img.getHeight() / 3);
                    } catch (IOException e2) {}
                    sprite.setFrame(2);
                    lines = MainCanvas.wrapText(CatMain.instance.labels[28] + " " + CatMain.instance.labels[32] + ".\u00AC" + CatMain.instance.labels[64], contentW - 4, false);
                    break;
                case 5: // Omaunlock
                    try {
                        sprite = new SpriteSheet(Image.createImage("/omaunlock.png"));
                    } catch (Exception e2) {}
                    lines = MainCanvas.wrapText(CatMain.instance.labels[52] + " " + CatMain.instance.labels[32] + ".\u00AC" + CatMain.instance.labels[61], contentW - 4, false);
            }
        }

        // panelH (sprite height + 8) is the panel's height and panelW (sprite width + 8) its width,
        // leaving a 4 px border on each side, or 1 px on screens under 128 px.
        panelH = sprite.frameHeight + 8;
        panelW = sprite.frameWidth + 8;
        if (screenHeight < 128) {
            panelH -= 6;
            panelW -= 6;
        }

        // The shift binds looser than the subtraction, so this is (screenHeight - rowHeight -
        // panelH) / 2. For example, 208 - 16 - 40 gives 76, and three text lines then lift it by
        // 4 * 16 / 2 = 32 to 44. The result never goes above fontHeight + 8, or fontHeight + 5 on
        // screens under 128 px.
        int yOff = screenHeight - rowHeight - panelH >> 1;
        int xOff = screenWidth - panelW >> 1;
        if ((yOff -= (lines.length + 1) * rowHeight >> 1) < fontHeight + 4 + 4) {
            yOff = fontHeight + 4 + 4;
            if (screenHeight < 128) yOff -= 3;
        }

        // Slide offset
        switch (phase) {
            case 0:
                // Entering moves the panel from screenWidth to 0 and exiting moves it from 0 to
                // -screenWidth. For example, screenWidth 176, duration 800 and timer 400 give +88 or -88.
                // duration must not be 0.
                xOff += screenWidth - screenWidth * timer / duration;
                break;
            case 2:
                xOff += -(screenWidth * timer) / duration;
                break;
        }

        ListScreen.fillPanel(g, xOff, yOff, panelW, panelH, true, 0xFFFFFF, ListScreen.frameColor);

        if (phase == 1) {
            if (!entryLocked) {
                sprite.setPosition(xOff + (panelW - sprite.frameWidth >> 1), yOff + (panelH - sprite.frameHeight >> 1));
                sprite.draw(g);
            }

            if (screenHeight < 128) {
                // drawList returns the clamped scroll position, which is stored for the next
                // paint.
                scroll = drawList(g, lines, scroll, 0, yOff + panelH - 4, screenWidth, screenHeight - (yOff + panelH + 2 + fontHeight), Graphics.HCENTER | Graphics.TOP, false);
            } else {
                scroll = drawList(g, lines, scroll, 0, yOff + panelH + margin, screenWidth, screenHeight - (yOff + panelH + 2 * margin + fontHeight + 6), Graphics.HCENTER | Graphics.TOP, false);
            }

            if (mode == 4 || mode == 3) {
                ListScreen.drawArrow(g, xOff - 10, yOff + (panelH >> 1), 8);
                ListScreen.drawArrow(g, xOff + panelW + 10, yOff + (panelH >> 1), 4);
            }
        }
    }


    // loadType -- loads the sprite, title and description for obstacle type 1-9
    private void loadType(int type) {
        try {
            this.type = type;
            switch (type) {
                case 1:
                    // Scherben: static sprite
                    Image img = Image.createImage("/scherben.png");
                    sprite = new SpriteSheet(img, img.getWidth(), img.getHeight());
                    break;
                case 2:
                    // Autoreifen: static sprite
                    img = Image.createImage("/autoreifen.png");
                    sprite = new SpriteSheet(img, img.getWidth(), img.getHeight());
                    break;
                case 3:
                    // Shit: 2 frames
                    img = Image.createImage("/shit.png");
                    sprite = new SpriteSheet(img, img.getWidth() / 2, img.getHeight());
                    break;
                case 4:
                    // Muell: 3 frames
                    img = Image.createImage("/muell.png");
                    sprite = new SpriteSheet(img, img.getWidth() / 3, img.getHeight());
                    break;
                case 5:
                    // Dornbusch: static sprite
                    img = Image.createImage("/dornbusch.png");
                    sprite = new SpriteSheet(img, img.getWidth(), img.getHeight());
                    break;
                case 6:
                    // Car_obj: body with wheels composited in offscreen buffer
                    Image bodyImg = Image.createImage("/car_obj.png");
                    Image wheelImg = Image.createImage("/wheel.png");
                    int carRegion = Paddle.regions[0];
                    // The atlas puts the body on top and two wheels at y = 23, x = 12 and x = 51.
                    // Each wheel is a square region whose side is the wheel image's height.
                    int atlasH = 23 + wheelImg.getHeight();
                    Image atlas = Image.createImage(bodyImg.getWidth(), atlasH);
                    Graphics atlasGraphics = atlas.getGraphics();
                    atlasGraphics.setColor(0xFFFFFF);
                    atlasGraphics.fillRect(0, 0, atlas.getWidth(), atlas.getHeight());
                    // Paddle.regions[0] packs source x, y, width and height one byte each, in the
                    // same layout as hydrantRegions.
                    BitmapTextScreen.drawImageRegion(atlasGraphics, bodyImg, carRegion >>> 24, carRegion >>> 16 & 0xFF, carRegion >>> 8 & 0xFF, carRegion & 0xFF, 0, 0, 0);
                    BitmapTextScreen.drawImageRegion(atlasGraphics, wheelImg, 0, 0, wheelImg.getHeight(), wheelImg.getHeight(), 51, 23, 0);
                    BitmapTextScreen.drawImageRegion(atlasGraphics, wheelImg, 0, 0, wheelImg.getHeight(), wheelImg.getHeight(), 12, 23, 0);
                    sprite = new SpriteSheet(atlas);
                    break;
                case 7:
                    // Hydrant: region of hydrant.png copied into a new image
                    img = Image.createImage("/hydrant.png");
                    int region;
                    Image hydrant = Image.createImage((region = StreetScene.hydrantRegions[0]) >> 8 & 0xFF, region & 0xFF);
                    Graphics hydrantGraphics = hydrant.getGraphics();
                    hydrantGraphics.setColor(0xFFFFFF);
                    hydrantGraphics.fillRect(0, 0, hydrant.getWidth(), hydrant.getHeight());
                    drawImageRegion(hydrantGraphics, img, region >> 24 & 0xFF, region >> 16 & 0xFF, region >> 8 & 0xFF, region & 0xFF, 0, 0, 0);
                    sprite = new SpriteSheet(hydrant);
                    break;
                case 8:
                    // Snake: 3 frames
                    img = Image.createImage("/snake.png");
                    sprite = new SpriteSheet(img, img.getWidth() / 3, img.getHeight());
                    break;
                case 9:
                    // Oma: static sprite
                    img = Image.createImage("/omaunlock.png");
                    sprite = new SpriteSheet(img, img.getWidth(), img.getHeight());
                    break;
            }
            if (entryLocked) {
                message = "???";
                lines = new String[]{"???"};
            } else {
                // For example, type 1 uses title labels[44], description labels[53], pointTable[0]
                // and suffix labels[66].
                message = CatMain.instance.labels[43 + type];
                lines = MainCanvas.wrapText(CatMain.instance.labels[52 + type] + " \u00ac " + GameObject.pointTable[type - 1] + " " + CatMain.instance.labels[66],
                    screenWidth - 4 * margin - barWidth, false);
            }
        } catch (Exception e) {}
    }


    // paintHighscores -- renders the high score table (mode == 2)
    // Draws a fixed-size 120px panel containing 5 rows of name and score.
    // Phase 1: highlights the row being edited (if editRow >= 0) and
    //          draws its letters with arrows around the cursor letter
    private void paintHighscores(Graphics g) {
        int panelH = rowHeight * 5;
        int highlightHeight = rowHeight;
        int panelY = 0;
        if (editRow >= 0) {
            if (editing) {
                panelH += 10;
                highlightHeight += 10;
                panelY = 10;
            } else if (fade < 500) {
                // After confirmation the extra 10 px shrinks linearly to 0 over 500 ms. For
                // example, fade 250 gives 5.
                panelY = 10 - 10 * fade / 500;
                panelH += panelY;
                highlightHeight += panelY;
            }
        }

        // The table is a fixed 120 px wide and centred. For example, screenWidth 176 gives x = 28.
        int panelX = (screenWidth - 120) >> 1;
        int panelTop = (screenHeight - panelH) >> 1;
        int y;

        if (screenHeight < 128 && editRow >= 0) panelTop -= 2;

        // Slide offset
        switch (phase) {
            case 0:
                panelX += screenWidth - screenWidth * timer / duration;
                break;
            case 2:
                panelX += -(screenWidth * timer) / duration;
                break;
        }

        y = panelTop;
        if (editRow >= 0) {
            // With a row being edited, the table moves up half a row to leave room for the arrows.
            panelTop -= rowHeight >> 1;
            y -= rowHeight >> 1;
        }

        ListScreen.fillPanel(g, panelX, panelTop, 120, panelH, true, 0xFFFFFF, ListScreen.frameColor);

        if (phase == 1) {
            if (editRow >= 0) {
                ListScreen.drawPanel(g, panelX, panelTop + editRow * rowHeight, 120, highlightHeight, true, ListScreen.gradientStartColor, ListScreen.gradientEndColor, Graphics.TOP, ListScreen.frameColor);
            }

            for (int i = 0; i < 5; i++) {
                if (i == editRow) {
                    // The edited row moves down by half the extra space and later rows by the
                    // rest, so an odd value still adds up. For example, panelY 5 gives 2 and then
                    // 3.
                    int rowY = y + panelY / 2;
                    int letterX = panelX + 5;

                    char[] letters = CatMain.rankLetters;
                    for (int letter = 0; letter < 3; letter++) {
                        int charW;
                        if (nameCursor == letter && editing) {
                            // While the blink is off, the letter is only measured (null Graphics),
                            // so the letters after it keep their positions.
                            if (blinkTimer > 0) {
                                charW = drawText(g, "" + letters[letter], letterX, rowY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                charW = drawText(null, "" + letters[letter], 0, 0, 0);
                            }

                            int y2;
                            int x2 = letterX + charW / 2 + 1;
                            y2 = rowY - 4;

                            g.setColor(0xFFFFFF);
                            // The clip is reset to the whole screen so the arrows above and below
                            // the letter are not cut off at the row.
                            g.setClip(0, 0, screenWidth, screenHeight);
                            // Each arrow is four white rows 1, 3, 5 and 7 px wide, then a 9 px
                            // black base and two black diagonal edges.
                            for (int k = 0; k < 4; k++) {//top arrow
                                x2--;
                                y2++;
                                g.fillRect(x2, y2, 1 + k * 2, 1);
                            }
                            g.setColor(0);
                            x2--;
                            y2++;
                            g.fillRect(x2, y2, 9, 1);
                            x2--;
                            g.drawLine(x2, y2, x2 + 5, y2 - 5);//left edge
                            g.drawLine(x2 + 10, y2, x2 + 5, y2 - 5);//right edge

                            g.setColor(0xFFFFFF);
                            x2 = letterX + charW / 2 + 1;
                            y2 = rowY + fontHeight + 7;
                            for (int k = 0; k < 4; k++) {//bottom arrow
                                x2--;
                                y2--;
                                g.fillRect(x2, y2, 1 + k * 2, 1);
                            }
                            g.setColor(0);
                            x2--;
                            y2--;
                            g.fillRect(x2, y2, 9, 1);
                            x2--;
                            g.drawLine(x2, y2, x2 + 5, y2 + 5);//left edge
                            g.drawLine(x2 + 10, y2, x2 + 5, y2 + 5);//right edge
                        } else {
                            charW = drawText(g, "" + letters[letter], letterX, rowY, Graphics.TOP | Graphics.LEFT);
                        }
                        letterX += charW;
                    }

                    drawText(g, Integer.toString(CatMain.playerScores[i]), panelX + 120 - 5, rowY, Graphics.TOP | Graphics.RIGHT);
                    y = rowY;
                    y += rowHeight + (panelY - panelY / 2);
                } else {
                    drawText(g, CatMain.playerNames[i], panelX + 5, y, Graphics.TOP | Graphics.LEFT);
                    drawText(g, Integer.toString(CatMain.playerScores[i]), panelX + 120 - 5, y, Graphics.TOP | Graphics.RIGHT);
                    y += rowHeight;
                }
            }
        }
    }


    // Rendering
    public final void paint(Graphics g) {
        if (hidden) return;

        // Background: fade (animated) or solid fill (non-animated)
        if (animated) {
            switch (phase) {
                case 0:
                    // The fade level runs from 0 to 100 while entering and from 100 back to 0
                    // while exiting.
                    ListScreen.drawFade(g, 100 * timer / duration);
                    if (message != null && editRow < 0) {
                        ListScreen.drawCaption(g, message, screenWidth - screenWidth * timer / duration);
                    }
                    break;
                case 1:
                    ListScreen.drawBackdrop(g);
                    // On screens under 128 px the caption is left out during name entry to leave
                    // room for the table.
                    if (message != null && (screenHeight >= 128 || editRow < 0)) {
                        ListScreen.drawCaption(g, message, 0);
                    }
                    break;
                case 2:
                    ListScreen.drawFade(g, 100 - 100 * timer / duration);
                    if (message != null && (screenHeight >= 128 || editRow < 0)) {
                        ListScreen.drawCaption(g, message, screenWidth - screenWidth * (duration - timer) / duration);
                    }
                    break;
            }
        } else {
            // Non-animated: solid fill + optional background image
            g.setColor(titleColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (background != null) {
                drawImageRegion(g, background, 0, 0,
                    background.getWidth(), background.getHeight(),
                    screenWidth / 2, screenHeight / 2, 3);
            }
        }

        // Phase 3 paints only the background.
        if (phase > 2) return;

        // Calculate panel position and size (80% of screenWidth when framed)
        int panelX = (screenWidth - panelWidth) >> 1;
        // For example, screenHeight 208 and fontHeight 16 give panelY (208 - 20) * 2 / 10 = 37.
        // bottomY is then 134, which is passed on as the panel's height.
        int panelY = (screenHeight - (fontHeight - 6) * 2) * 2 / 10;
        int bottomY = screenHeight - 2 * panelY;
        if (!framed) {
            panelY = fontHeight + 6;
            bottomY = screenHeight - panelY - fontHeight - 7;
        }

        // Apply horizontal slide offset based on animation phase:
        //   phase 0 (enter): slide in from the right
        //   phase 2 (exit):  slide out to the left
        //   phase 1 (hold):  no offset
        switch (phase) {
            case 0:
                panelX += screenWidth - screenWidth * timer / duration;
                break;
            case 2:
                panelX += -(screenWidth * timer) / duration;
                break;
        }

        if (mode == 2) {
            // Mode 2: high score table
            paintHighscores(g);
        } else if (mode == 1 || mode == 4 || mode == 3) {
            // Mode 1 (sprite panel), mode 4 (weapon picker), mode 3 (type picker)
            paintPanel(g);
        } else {
            // Mode 0: text message
            if (message != null && framed) {
                ListScreen.fillPanel(g, panelX, panelY, panelWidth, bottomY, true, 0xFFFFFF, ListScreen.frameColor);
            }
            if (phase == 1 && lines != null) {
                scroll = drawList(g, lines, scroll,
                    panelX + 1, panelY + 1, panelWidth - 2, bottomY - 2,
                    textAlign, false);
            }
        }
        ListScreen.drawFrame(g);
    }


}
