/*
 * Draws text, scrollable lists, list highlights, scrollbars and gradients for subclasses, using a
 * bitmap font cut from an image resource, or the device's default font when that image cannot be
 * loaded. The font image, metrics and palette are static, so every screen shares them, and the
 * constructor decides which text path drawText takes by loading the image or switching the metrics
 * to the system font. drawList is the main composite: it clamps the scroll position, asks
 * drawFrame for the box and scrollbar, then walks the visible rows, sending marker lines to
 * drawHighlight and the rest to drawText. drawText also measures when given a null Graphics, and
 * drawList, drawHighlight and drawText itself use it that way to size and centre text. blendColor
 * and dimColor derive the shades that drawHighlight paints with.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Subclasses must supply paint and onKeyPressed, and the other callbacks do nothing by default.
 * Because the metrics and colors below are static, a change made for one screen is seen by every
 * other screen and by the static helpers.
 */
public abstract class BitmapTextScreen {
    public static int heldKeys = 0;
    /**
     * Read only by drawList, which uses screenWidth and screenHeight minus barHeight as its area
     * when x, y, width and height are all below 1; both start at 0, so they need real values
     * before that default is relied on.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public int framePeriod;
    public int maxFrameStep;
    public boolean alwaysRepaint;
    public static long lastFrameTime = 0L;
    public static long frameStep = 0L;
    public long frameTime;
    /**
     * The vertical size that the anchor adjustments in drawText work from; most bitmap regions
     * below are 10 pixels tall. The constructor's fallback replaces it with the system font
     * height.
     */
    public static int fontHeight = 10;
    /**
     * The pen advance for a space on the bitmap path; drawText also uses half of it (2 by default)
     * to shift centred text that starts or ends with a space.
     */
    public static int spaceWidth = 4;
    public static int barGap = 2;
    public static int barPad = 2;
    /**
     * Evaluated once when the class loads, after fontHeight, barGap and barPad, giving 10 + 2 + 2
     * = 14 with the defaults. Every list row, highlight band and scrollbar length scales with it.
     * The constructor's fallback sets it to fontHeight + 2 instead, leaving out barPad.
     */
    public static int rowHeight = fontHeight + barGap + barPad;
    /**
     * Assigned only by the constructor's fallback; drawText measures and draws with it whenever
     * fontImage is null.
     */
    public static Font font = null;
    /**
     * Shared by every instance, and the constructor loads it only while it is still null. A
     * non-null value selects the bitmap path in drawText, a null one the system-font path.
     */
    public static Image fontImage = null;
    /**
     * The inset used around a list area: drawList moves the text margin + 1 in from the left and
     * takes margin off the top and bottom, and drawFrame keeps the scrollbar margin pixels from
     * the right edge.
     */
    public static int margin = 3;
    /**
     * 16 with the defaults (2 * 3 + 10), fixed when the class loads from the default fontHeight;
     * the constructor's fallback does not recompute it. drawList subtracts it from screenHeight
     * for its default area, and drawFrame has a local of the same name for the scrollbar length.
     */
    public static int barHeight = 2 * margin + fontHeight;
    /**
     * The width of the scrollbar track; drawList reserves it plus margin on the right of the text
     * area whenever a scrollbar is needed.
     */
    public static int barWidth = 6;
    /**
     * The background for unboxed highlight styles 1 and 4; boxed lists use boxBackgroundColor in
     * its place.
     */
    public static int highlightBackgroundColor = 0xCBCDD2;
    public static int titleColor = 0xFFFFFF;
    public static int foregroundColor = 0x484D5F;
    public static int accentColor = 0x7FC9F8;
    /**
     * Set as the drawing color only on the system-font path of drawText; the bitmap path copies
     * image regions, so it does not use the current color.
     */
    public static int textColor = 0x484D5F;
    /**
     * The highlight color for unboxed lists; drawHighlight derives the darker border of styles 2
     * and 3 and the graded rings of style 4 from it.
     */
    public static int highlightColor = 0x727688;
    /**
     * The scrollbar colors for unboxed lists; drawFrame picks the box variants below when boxed is
     * true.
     */
    public static int scrollThumbColor = 0xFFFFFF;
    public static int scrollTrackColor = 0x484D5F;
    /**
     * The colors for boxed lists: drawFrame fills the area with boxBackgroundColor and outlines it
     * with boxBorderColor, and drawHighlight uses boxHighlightColor and boxBackgroundColor in
     * place of the unboxed pair.
     */
    public static int boxBackgroundColor = 0xFFFFFF;
    public static int boxBorderColor = 0x484D5F;
    public static int boxHighlightColor = 0x35A6EA;
    public static int boxScrollThumbColor = 0xCBCDD2;
    public static int boxScrollTrackColor = 0x484D5F;

    /**
     * Sets the per-instance frame values and makes sure the shared font state is ready before any
     * screen draws text.
     */
    public BitmapTextScreen(boolean alwaysRepaint) {
        this.framePeriod = 40;
        this.maxFrameStep = 125;
        this.frameTime = 0L;
        this.alwaysRepaint = alwaysRepaint;
        try {
            // The null test makes the image load once for all screens; after a failed load it
            // stays null, so each later constructor tries the load again.
            if (fontImage == null) {
                fontImage = Image.createImage("/font.png");
            }
        } catch (IOException ioe) {
            // Without the bitmap font image the system font is used instead
            font = Font.getDefaultFont();
            // The system font supplies the values that the bitmap font has as constants: its
            // height for vertical anchoring, the width of ' ', and a row height with a 2-pixel
            // gap.
            fontHeight = font.getHeight();
            spaceWidth = font.charWidth(' ');
            rowHeight = fontHeight + 2;
        }
    }

    /**
     * A lifecycle hook with an empty body, like onUpdate, onLeave, onHideNotify and onShowNotify
     * below; subclasses override only the ones they react to.
     */
    public void onShow() {
    }

    public void onUpdate() {
    }

    public void onLeave() {
    }

    public abstract void paint(Graphics graphics);

    public abstract void onKeyPressed(int keys, int keyCode);

    public void onHideNotify() {
    }

    public void onShowNotify() {
    }

    /**
     * Asks MainCanvas for a repaint only when this instance is MainCanvas.currentState, so a
     * screen that is not current can change its state without a repaint.
     */
    public final void repaintIfCurrent() {
        if (this == MainCanvas.currentState) {
            MainCanvas.instance.requestRepaint();
        }
    }

    /**
     * Copies the width x height region at (xSrc, ySrc) of image without any transform, placed at
     * (xDest, yDest) by the anchor.
     */
    public static final void drawImageRegion(Graphics graphics, Image image, int xSrc, int ySrc, int width, int height, int xDest, int yDest, int anchor) {
        graphics.drawRegion(image, xSrc, ySrc, width, height, Sprite.TRANS_NONE, xDest, yDest, anchor);
    }

    /**
     * Draws a string with the bitmap font (or the system font if the font image is missing)
     * and returns its width. With a null Graphics only the width is measured.
     */
    public static final int drawText(Graphics g, String s, int x, int y, int anchor) {
        // Null and empty strings measure as 0 and draw nothing, on both paths.
        if (s == null || s.length() == 0) {
            return 0;
        }
        if (fontImage != null) {
            // imgX -1 marks that a character has no glyph: the draw and advance steps below run
            // only when imgX is not -1 and imgW is positive, and every character's lookup starts
            // from this reset state.
            int imgX = -1;
            int imgY = 0;
            int imgW = 0;
            int imgH = 0;
            int topOffset = 0;
            // lHBear and rHBear are extra pixels added on each side of a glyph's advance; the left
            // one also shifts where the glyph is drawn, while the right one only widens the gap to
            // the next glyph.
            int lHBear = 0;
            int rHBear = 0;
            // accentID selects a second region drawn after the base glyph, with -1 meaning none.
            // combWidthOffset is that region's x relative to the pen after the base glyph, summed
            // from adjustments made by the base and by the overlay.
            int accentID = -1;
            int combWidthOffset = 0;
            // In left-to-right mode the pen moves right by each glyph's advance, and the method
            // returns how far it moved from x.
            int penX = x;
            int spaceWidth = BitmapTextScreen.spaceWidth;
            int startIdx = 0;
            int step = 1;
            int stringLen = s.length();
            // A RIGHT anchor makes the loop run from the last character to the first, moving the
            // pen leftwards so the text ends just left of x.
            boolean rtl = (anchor & Graphics.RIGHT) != 0;
            int savedX = 0;
            int rHOrigin = 0;
            if (rtl) {
                // A trailing space is added here because the loop subtracts its width when it
                // meets that space first; the two cancel, so a trailing space does not push
                // right-anchored text left. For "AB " at x 100, penX becomes 104, then 103, and is
                // back to 99 after the space, as it would be for "AB".
                if (stringLen > 0 && s.charAt(stringLen - 1) == ' ') {
                    penX += spaceWidth;
                }
                // Walking down to index 0 needs the bound -1 and step -1, since the loop stops
                // when the index equals stringLen.
                startIdx = stringLen - 1;
                stringLen = -1;
                step = -1;
                // The right edge sits one pixel left of x. With "AB" at x 100, B's 7-wide region
                // covers 93 to 99 and A's covers 87 to 93, each advance being imgW - 1 = 6.
                penX--;
                // rHOrigin holds the position the pen takes at the end of each iteration, and the
                // last step of the loop copies it back into penX.
                rHOrigin = penX;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                // Measures the whole string with a null Graphics and a LEFT anchor, which runs the
                // same loop without drawing, then starts half that width left of x. For example,
                // "AB" measures 12, so at x 50 the pen starts at 44.
                int lineWidth = drawText(null, s, 0, 0, Graphics.LEFT);
                penX -= lineWidth / 2;
                if (stringLen > 0) {
                    // Leading and trailing spaces are counted in the measured width; shifting by
                    // half a space for each keeps the visible glyphs centred. " AB" measures 16,
                    // so at x 50 the pen starts at 42 - 2 = 40, and after the space A is drawn at
                    // 44, as for "AB".
                    if (s.charAt(0) == ' ') {
                        penX -= spaceWidth / 2;
                    }
                    if (s.charAt(stringLen - 1) == ' ') {
                        penX += spaceWidth / 2;
                    }
                }
            }
            // Only one vertical anchor applies, tested in this order. Glyphs are drawn at y plus
            // their own topOffset, so TOP moves them 2 pixels down, VCENTER raises them by
            // fontHeight / 2 (5 with the default), BASELINE by fontHeight - 1 and BOTTOM by
            // fontHeight + 2; an anchor with none of these flags draws from y unchanged.
            if ((anchor & Graphics.TOP) != 0) {
                y += 2;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= fontHeight / 2;
            } else if ((anchor & Graphics.BASELINE) != 0) {
                y -= fontHeight - 1;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= fontHeight + 2;
            }
            // One pass per character: the range chain fills the region, bearing and overlay
            // variables, the glyph is drawn or measured, and then every variable is reset.
            for (int stringIdx = startIdx; stringIdx != stringLen; stringIdx += step) {
                char c = s.charAt(stringIdx);
                // Of the characters below '!', only the space moves the pen. All of them then fall
                // through the range chain to its last branch, whose switch gives them width 0, so
                // nothing else happens for them.
                if (c < '!') {
                    switch (c) {
                        case ' ':
                            if (!rtl) {
                                penX += spaceWidth;
                                break;
                            } else {
                                // In right-to-left mode the space moves the stored origin, which
                                // penX takes at the end of the iteration.
                                rHOrigin -= spaceWidth;
                                break;
                            }
                    }
                }
                // Punctuation from '!' to '/' starts as a 4 x 11 region one pixel higher, with a
                // one-pixel right bearing and a left bearing unless it is the first character of
                // the string. Each case names its own region; '%' has no case, so the default
                // returns it to the no-glyph state and it is skipped entirely.
                if (c > ' ' && c < '0') {
                    imgW = 4;
                    imgH = 11;
                    if (stringIdx != 0) {
                        lHBear = 1;
                    }
                    rHBear = 1;
                    topOffset = -1;
                    switch (c) {
                        case '!':
                            imgX = 95;
                            imgY = 10;
                            imgH = 10;
                            topOffset = 0;
                            break;
                        // The double quote draws the same 4 x 6 region twice. When it is not
                        // first, its advance is 3 + 1 + 4 = 8 and overlay 17 sets combWidthOffset
                        // to -4, so the copies land at the starting pen + 1 and + 4.
                        case '\"':
                            imgX = 98;
                            imgY = 14;
                            imgH = 6;
                            rHBear = 4;
                            topOffset = -2;
                            accentID = 17;
                            break;
                        case '#':
                            imgX = 6;
                            imgY = 29;
                            imgW = 9;
                            imgH = 9;
                            topOffset = 1;
                            break;
                        case '$':
                            imgX = 0;
                            imgY = 20;
                            imgW = 7;
                            break;
                        case '&':
                            imgX = 136;
                            imgY = 0;
                            imgW = 8;
                            imgH = 10;
                            topOffset = 0;
                            break;
                        case '\'':
                            imgX = 28;
                            imgY = 33;
                            imgW = 3;
                            imgH = 5;
                            topOffset = -2;
                            break;
                        case '(':
                            imgX = 15;
                            imgY = 27;
                            break;
                        case ')':
                            imgX = 18;
                            imgY = 27;
                            break;
                        case '*':
                            imgX = 63;
                            imgY = 31;
                            imgW = 7;
                            imgH = 7;
                            topOffset = 2;
                            break;
                        case '+':
                            imgX = 51;
                            imgY = 31;
                            imgW = 7;
                            imgH = 7;
                            topOffset = 2;
                            break;
                        // The same region as the double quote, but lowered by 6 instead of raised
                        // by 2.
                        case ',':
                            imgX = 98;
                            imgY = 14;
                            imgH = 6;
                            topOffset = 6;
                            break;
                        case '-':
                            imgX = 60;
                            imgY = 19;
                            imgW = 6;
                            imgH = 3;
                            topOffset = 4;
                            break;
                        case '.':
                            imgX = 95;
                            imgY = 16;
                            imgH = 4;
                            topOffset = 6;
                            break;
                        case '/':
                            imgX = 0;
                            imgY = 10;
                            imgW = 6;
                            imgH = 10;
                            topOffset = 0;
                            break;
                        default:
                            imgX = -1;
                            imgY = 0;
                            imgW = 0;
                            imgH = 0;
                            lHBear = 0;
                            rHBear = 0;
                            topOffset = 0;
                            break;
                    }
                } else {
                    // Digits start as 7 x 10 regions on the top row with no bearings, so most
                    // advance 6 pixels; '1' is 5 wide and advances 4. A case can move a region to
                    // the row at y 10 or 20.
                    if (c > '/' && c < ':') {
                        imgY = 0;
                        imgW = 7;
                        imgH = 10;
                        switch (c) {
                            case '0':
                                imgX = 93;
                                break;
                            case '1':
                                imgX = 92;
                                imgY = 20;
                                imgW = 5;
                                break;
                            case '2':
                                imgX = 12;
                                imgY = 10;
                                break;
                            case '3':
                                imgX = 37;
                                imgY = 20;
                                break;
                            case '4':
                                imgX = 25;
                                imgY = 10;
                                imgW = 8;
                                break;
                            case '5':
                                imgX = 85;
                                imgY = 20;
                                break;
                            case '6':
                                imgX = 33;
                                imgY = 10;
                                break;
                            case '7':
                                imgX = 63;
                                imgY = 21;
                                break;
                            case '8':
                                imgX = 87;
                                break;
                            case '9':
                                imgX = 34;
                                break;
                            default:
                                imgY = 0;
                                imgW = 0;
                                imgH = 0;
                                break;
                        }
                    } else if (c > '9' && c < 'A') {
                        // ':' to '@' start as 4 x 10 top-row regions with the same bearing rule as
                        // the first punctuation group; '?' widens to 8 and '@' to 10.
                        imgY = 0;
                        imgW = 4;
                        imgH = 10;
                        if (stringIdx != 0) {
                            lHBear = 1;
                        }
                        rHBear = 1;
                        switch (c) {
                            case ':':
                                imgX = 101;
                                imgY = 11;
                                imgH = 8;
                                topOffset = 2;
                                break;
                            case ';':
                                imgX = 98;
                                imgY = 10;
                                topOffset = 2;
                                break;
                            case '<':
                                imgX = 138;
                                imgY = 30;
                                imgW = 5;
                                imgH = 7;
                                topOffset = 2;
                                break;
                            case '=':
                                imgX = 42;
                                imgY = 33;
                                imgW = 7;
                                imgH = 5;
                                topOffset = 3;
                                break;
                            case '>':
                                imgX = 2;
                                imgY = 31;
                                imgW = 5;
                                imgH = 7;
                                topOffset = 2;
                                break;
                            case '?':
                                imgX = 8;
                                imgW = 8;
                                break;
                            case '@':
                                imgX = 24;
                                imgW = 10;
                                break;
                            default:
                                imgY = 0;
                                imgW = 0;
                                imgH = 0;
                                lHBear = 0;
                                rHBear = 0;
                                break;
                        }
                    } else if (c > '@' && c < '[') {
                        // Capitals start as 7 x 10 regions in the row at y 10 with no bearings, so
                        // most advance 6 pixels; the cases move the region or resize it, for
                        // example 'I' to 4 wide and 'M' and 'W' to 10.
                        imgY = 10;
                        imgW = 7;
                        imgH = 10;
                        switch (c) {
                            case 'A':
                                imgX = 123;
                                break;
                            case 'B':
                                imgX = 81;
                                imgY = 0;
                                break;
                            case 'C':
                                imgX = 104;
                                break;
                            case 'D':
                                imgX = 40;
                                break;
                            case 'E':
                                imgX = 19;
                                imgW = 6;
                                break;
                            case 'F':
                                imgX = 118;
                                imgY = 20;
                                imgW = 6;
                                break;
                            case 'G':
                                imgX = 110;
                                imgY = 0;
                                break;
                            case 'H':
                                imgX = 111;
                                break;
                            case 'I':
                                imgX = 89;
                                imgW = 4;
                                break;
                            case 'J':
                                imgX = 48;
                                imgY = 0;
                                break;
                            case 'K':
                                imgX = 55;
                                imgY = 0;
                                imgW = 8;
                                break;
                            case 'L':
                                imgX = 63;
                                imgY = 0;
                                imgW = 6;
                                break;
                            case 'M':
                                imgX = 96;
                                imgY = 20;
                                imgW = 10;
                                break;
                            case 'N':
                                imgX = 105;
                                imgY = 20;
                                imgW = 8;
                                break;
                            case 'O':
                                imgX = 99;
                                imgY = 0;
                                break;
                            case 'P':
                                imgX = 30;
                                imgY = 20;
                                break;
                            case 'Q':
                                imgX = 46;
                                imgH = 11;
                                break;
                            case 'R':
                                imgX = 117;
                                break;
                            case 'S':
                                imgX = 105;
                                imgY = 0;
                                imgW = 6;
                                break;
                            case 'T':
                                imgX = 56;
                                imgY = 21;
                                imgW = 8;
                                break;
                            case 'U':
                                imgX = 79;
                                imgY = 20;
                                break;
                            case 'V':
                                imgX = 41;
                                imgY = 0;
                                break;
                            case 'W':
                                imgX = 70;
                                imgY = 20;
                                imgW = 10;
                                break;
                            case 'X':
                                imgX = 112;
                                imgY = 20;
                                break;
                            case 'Y':
                                imgX = 123;
                                imgY = 20;
                                imgW = 8;
                                break;
                            case 'Z':
                                imgX = 53;
                                break;
                            default:
                                imgY = 0;
                                imgW = 0;
                                imgH = 0;
                                break;
                        }
                    } else if (c > 'Z' && c < 'a') {
                        // Only '^', '_' and '`' have cases here. '[', '\\' and ']' keep imgX at -1
                        // from the reset and are skipped, and the glyphs that do have cases
                        // default to sitting 2 pixels higher.
                        if (stringIdx != 0) {
                            lHBear = 1;
                        }
                        rHBear = 1;
                        topOffset = -2;
                        switch (c) {
                            case '^':
                                imgX = 58;
                                imgY = 31;
                                imgW = 6;
                                imgH = 4;
                                break;
                            case '_':
                                imgX = 42;
                                imgY = 35;
                                imgW = 7;
                                imgH = 3;
                                topOffset = 7;
                                break;
                            case '`':
                                imgX = 28;
                                imgY = 33;
                                imgW = 3;
                                imgH = 5;
                                break;
                            default:
                                lHBear = 0;
                                rHBear = 0;
                                topOffset = 0;
                                break;
                        }
                    } else if (c > '`' && c < '{') {
                        // Lower case starts as a 7 x 8 region dropped 2 pixels, which puts the
                        // bottom of short letters at 2 + 8 = 10, level with letters that switch to
                        // 10 rows at topOffset 0. g, p, q and y keep the drop with 10 or 11 rows,
                        // and j uses 12 rows from 0, so their bottoms fall below that line.
                        imgY = 30;
                        imgW = 7;
                        imgH = 8;
                        topOffset = 2;
                        switch (c) {
                            case 'a':
                                imgX = 74;
                                break;
                            case 'b':
                                imgX = 60;
                                imgY = 10;
                                imgH = 10;
                                topOffset = 0;
                                break;
                            case 'c':
                                imgX = 81;
                                imgW = 6;
                                break;
                            case 'd':
                                imgX = 83;
                                imgY = 10;
                                imgH = 10;
                                topOffset = 0;
                                break;
                            case 'e':
                                imgX = 71;
                                imgY = 12;
                                break;
                            case 'f':
                                imgX = 50;
                                imgY = 21;
                                imgH = 10;
                                topOffset = 0;
                                break;
                            case 'g':
                                imgX = 116;
                                imgY = 0;
                                imgH = 10;
                                break;
                            case 'h':
                                imgX = 129;
                                imgY = 0;
                                imgH = 10;
                                topOffset = 0;
                                break;
                            case 'i':
                                imgX = 92;
                                imgY = 10;
                                imgW = 4;
                                imgH = 10;
                                topOffset = 0;
                                break;
                            case 'j':
                                imgX = 44;
                                imgY = 21;
                                imgW = 6;
                                imgH = 12;
                                topOffset = 0;
                                break;
                            case 'k':
                                imgX = 22;
                                imgY = 20;
                                imgW = 8;
                                imgH = 10;
                                topOffset = 0;
                                break;
                            case 'l':
                                imgX = 89;
                                imgY = 10;
                                imgW = 4;
                                imgH = 10;
                                topOffset = 0;
                                break;
                            case 'm':
                                imgX = 87;
                                imgW = 10;
                                break;
                            case 'n':
                                imgX = 97;
                                break;
                            case 'o':
                                imgX = 77;
                                imgY = 12;
                                break;
                            case 'p':
                                imgX = 69;
                                imgY = 0;
                                imgH = 11;
                                break;
                            case 'q':
                                imgX = 75;
                                imgY = 0;
                                imgH = 11;
                                break;
                            case 'r':
                                imgX = 22;
                                imgW = 6;
                                break;
                            case 's':
                                imgX = 66;
                                imgY = 12;
                                imgW = 6;
                                break;
                            case 't':
                                imgX = 6;
                                imgY = 10;
                                imgW = 6;
                                imgH = 10;
                                topOffset = 0;
                                break;
                            case 'u':
                                imgX = 113;
                                break;
                            case 'v':
                                imgX = 125;
                                break;
                            case 'w':
                                imgX = 104;
                                imgW = 10;
                                break;
                            case 'x':
                                imgX = 119;
                                break;
                            case 'y':
                                imgX = 122;
                                imgY = 0;
                                imgH = 10;
                                break;
                            case 'z':
                                imgX = 35;
                                break;
                            default:
                                imgY = 0;
                                imgW = 0;
                                imgH = 0;
                                topOffset = 0;
                                break;
                        }
                    } else if (c > 'z' && c < 192) {
                        // Codes from '{' to 191 start from a 4 x 4 region at (31, 34) with
                        // one-pixel bearings; cases 176, 183 and 186 keep that region and only
                        // move it vertically. '{', '|', '}' and any other code without a case get
                        // width 0 and are skipped.
                        imgX = 31;
                        imgY = 34;
                        imgW = 4;
                        imgH = 4;
                        if (stringIdx != 0) {
                            lHBear = 1;
                        }
                        rHBear = 1;
                        switch (c) {
                            case '~':
                                imgX = 28;
                                imgY = 30;
                                imgW = 8;
                                topOffset = 4;
                                break;
                            // The base is 4 x 6 and placed 4 pixels down, and overlay 16 is the 4
                            // x 4 region that '.' also uses, at topOffset 0. Its advance is 5 with
                            // a left bearing, or 4 without one, and the overlay offset is -4, so
                            // the overlay lands in the same column as the base in both cases.
                            case 161:
                                imgX = 89;
                                imgY = 14;
                                imgH = 6;
                                topOffset = 4;
                                accentID = 16;
                                break;
                            case 163:
                                imgX = 138;
                                imgY = 19;
                                imgW = 7;
                                imgH = 10;
                                break;
                            case 168:
                                imgX = 9;
                                imgY = 19;
                                imgW = 5;
                                imgH = 3;
                                topOffset = -1;
                                break;
                            // 169 and 174 reuse the 10 x 10 region of '@' and add an 8 x 5
                            // overlay. With bearings of 1 the advance is 11, and the offset of -9
                            // starts the overlay one column right of the base's left edge.
                            case 169:
                                imgX = 24;
                                imgY = 0;
                                imgW = 10;
                                imgH = 10;
                                accentID = 22;
                                break;
                            case 173:
                                imgX = 60;
                                imgY = 19;
                                imgW = 6;
                                imgH = 3;
                                topOffset = 4;
                                break;
                            case 174:
                                imgX = 24;
                                imgY = 0;
                                imgW = 10;
                                imgH = 10;
                                accentID = 23;
                                break;
                            case 175:
                                imgX = 42;
                                imgY = 35;
                                imgW = 7;
                                imgH = 3;
                                topOffset = -1;
                                break;
                            case 176:
                                topOffset = -2;
                                break;
                            // 177 reuses the 7 x 7 region of '+' and overlays a 7 x 3 region from
                            // (42, 33) 6 pixels down; 247 does the same with overlay 18, 4 pixels
                            // down. Both have an advance of 8 and an offset of -7, so the overlay
                            // starts in the base's first column.
                            case 177:
                                imgX = 51;
                                imgY = 31;
                                imgW = 7;
                                imgH = 7;
                                accentID = 19;
                                break;
                            case 180:
                                imgX = 98;
                                imgY = 14;
                                imgH = 6;
                                topOffset = -2;
                                break;
                            case 183:
                                topOffset = 3;
                                break;
                            case 186:
                                topOffset = -2;
                                break;
                            case 191:
                                imgX = 0;
                                imgY = 0;
                                imgW = 8;
                                imgH = 10;
                                break;
                            default:
                                imgX = 0;
                                imgY = 0;
                                imgW = 0;
                                imgH = 0;
                                lHBear = 0;
                                rHBear = 0;
                                break;
                        }
                    } else if (c > 191 && c < 224) {
                        // Codes 192 to 223 default to a 7 x 9 region at (131, 21) one pixel down,
                        // topped by the overlay their case picks; 208, 215, 216 and 222 have no
                        // case and are skipped.
                        imgY = 21;
                        imgX = 131;
                        imgW = 7;
                        imgH = 9;
                        topOffset = 1;
                        switch (c) {
                            case 192:
                                accentID = 2;
                                break;
                            case 193:
                                accentID = 4;
                                break;
                            case 194:
                                accentID = 6;
                                break;
                            case 195:
                                accentID = 8;
                                break;
                            case 196:
                                accentID = 1;
                                break;
                            case 197:
                                accentID = 12;
                                break;
                            // 198 draws the left 5 columns of the 'A' region and, as overlay 14,
                            // columns 21 to 24 of the region that 'E' uses at 19 to 24. The
                            // advance is 4 + 4 = 8 and the offset is -3, so the overlay starts 5
                            // pixels after the base.
                            case 198:
                                imgX = 123;
                                imgY = 10;
                                imgW = 5;
                                imgH = 10;
                                rHBear = 4;
                                topOffset = 0;
                                accentID = 14;
                                break;
                            case 199:
                                imgX = 104;
                                imgY = 10;
                                imgH = 10;
                                topOffset = 0;
                                accentID = 10;
                                break;
                            case 200:
                                imgX = 132;
                                imgY = 29;
                                imgW = 6;
                                accentID = 2;
                                break;
                            case 201:
                                imgX = 132;
                                imgY = 29;
                                imgW = 6;
                                accentID = 4;
                                break;
                            case 202:
                                imgX = 132;
                                imgY = 29;
                                imgW = 6;
                                accentID = 6;
                                break;
                            case 203:
                                imgX = 132;
                                imgY = 29;
                                imgW = 6;
                                accentID = 1;
                                // The base is 6 wide and advances 5 rather than 6. The +1 here
                                // plus overlay 1's -5 places the overlay at the starting pen + 1,
                                // the same spot as for 196, whose 7-wide base uses the -5 alone.
                                combWidthOffset++;
                                break;
                            case 204:
                                imgX = 89;
                                imgY = 11;
                                imgW = 4;
                                accentID = 2;
                                combWidthOffset++;
                                break;
                            case 205:
                                imgX = 89;
                                imgY = 11;
                                imgW = 4;
                                accentID = 4;
                                combWidthOffset++;
                                break;
                            case 206:
                                imgX = 89;
                                imgY = 11;
                                imgW = 4;
                                lHBear = 1;
                                rHBear = 1;
                                accentID = 6;
                                combWidthOffset += 0;
                                break;
                            case 207:
                                imgX = 89;
                                imgY = 11;
                                imgW = 4;
                                rHBear = 1;
                                accentID = 1;
                                combWidthOffset++;
                                break;
                            case 209:
                                imgX = 105;
                                imgY = 20;
                                imgW = 8;
                                imgH = 10;
                                topOffset = 0;
                                accentID = 8;
                                // The 8-wide base advances 7, and this -1 plus overlay 8's -6 puts
                                // the overlay at the starting pen, as for 195, whose 7-wide base
                                // advances 6 with overlay 8 alone.
                                combWidthOffset--;
                                break;
                            case 210:
                                imgX = 8;
                                accentID = 2;
                                break;
                            case 211:
                                imgX = 8;
                                accentID = 4;
                                break;
                            case 212:
                                imgX = 8;
                                accentID = 6;
                                break;
                            case 213:
                                imgX = 8;
                                accentID = 8;
                                break;
                            case 214:
                                imgX = 8;
                                accentID = 1;
                                break;
                            case 217:
                                imgX = 15;
                                imgY = 19;
                                accentID = 2;
                                break;
                            case 218:
                                imgX = 15;
                                imgY = 19;
                                accentID = 4;
                                break;
                            case 219:
                                imgX = 15;
                                imgY = 19;
                                accentID = 6;
                                break;
                            case 220:
                                imgX = 15;
                                imgY = 19;
                                accentID = 1;
                                break;
                            case 221:
                                imgX = 123;
                                imgY = 20;
                                imgW = 8;
                                imgH = 10;
                                topOffset = 0;
                                accentID = 4;
                                combWidthOffset--;
                                break;
                            case 223:
                                imgX = 129;
                                imgY = 10;
                                imgW = 8;
                                imgH = 10;
                                topOffset = 0;
                                break;
                            default:
                                imgX = 0;
                                imgY = 0;
                                imgW = 0;
                                imgH = 0;
                                topOffset = 0;
                                break;
                        }
                    } else if (c > 223 && c < 254) {
                        // Codes 224 to 253 default to the region and drop of 'a', 7 x 8 at (74,
                        // 30) 2 pixels down; 240 and 248 have no case and are skipped.
                        imgX = 74;
                        imgY = 30;
                        imgW = 7;
                        imgH = 8;
                        topOffset = 2;
                        switch (c) {
                            case 224:
                                accentID = 3;
                                break;
                            case 225:
                                accentID = 5;
                                break;
                            case 226:
                                accentID = 7;
                                break;
                            case 227:
                                rHBear = 1;
                                accentID = 9;
                                combWidthOffset--;
                                break;
                            case 228:
                                accentID = 0;
                                break;
                            case 229:
                                accentID = 13;
                                break;
                            // The base keeps the left 5 columns of the 'a' region, and rHBear 5
                            // gives an advance of 4 + 5 = 9. Overlay 15 at -4 then draws columns
                            // 73 to 77 of the row that 'e' uses at 71 to 77, starting 5 pixels
                            // after the base, so the two regions touch. 'œ' does the same with the
                            // 'o' region.
                            case 230:
                                imgW = 5;
                                rHBear = 5;
                                accentID = 15;
                                break;
                            case 231:
                                imgX = 81;
                                imgW = 6;
                                accentID = 11;
                                break;
                            case 232:
                                imgX = 71;
                                imgY = 12;
                                accentID = 3;
                                break;
                            case 233:
                                imgX = 71;
                                imgY = 12;
                                accentID = 5;
                                break;
                            case 234:
                                imgX = 71;
                                imgY = 12;
                                accentID = 7;
                                break;
                            case 235:
                                imgX = 71;
                                imgY = 12;
                                accentID = 0;
                                break;
                            case 236:
                                imgX = 89;
                                imgY = 13;
                                imgW = 4;
                                imgH = 7;
                                topOffset = 3;
                                lHBear = 1;
                                accentID = 3;
                                combWidthOffset++;
                                break;
                            case 237:
                                imgX = 89;
                                imgY = 13;
                                imgW = 4;
                                imgH = 7;
                                topOffset = 3;
                                rHBear = 1;
                                accentID = 5;
                                combWidthOffset += 0;
                                break;
                            case 238:
                                imgX = 89;
                                imgY = 13;
                                imgW = 4;
                                imgH = 7;
                                topOffset = 3;
                                lHBear = 1;
                                rHBear = 1;
                                accentID = 7;
                                combWidthOffset += 0;
                                break;
                            case 239:
                                imgX = 89;
                                imgY = 13;
                                imgW = 4;
                                imgH = 7;
                                topOffset = 3;
                                rHBear = 1;
                                accentID = 0;
                                combWidthOffset++;
                                break;
                            case 241:
                                imgX = 97;
                                imgW = 7;
                                accentID = 9;
                                break;
                            case 242:
                                imgX = 77;
                                imgY = 12;
                                accentID = 3;
                                break;
                            case 243:
                                imgX = 77;
                                imgY = 12;
                                accentID = 5;
                                break;
                            case 244:
                                imgX = 77;
                                imgY = 12;
                                accentID = 7;
                                break;
                            case 245:
                                imgX = 77;
                                imgY = 12;
                                accentID = 9;
                                rHBear = 1;
                                combWidthOffset--;
                                break;
                            case 246:
                                imgX = 77;
                                imgY = 12;
                                accentID = 0;
                                break;
                            case 247:
                                imgX = 51;
                                imgY = 31;
                                imgW = 7;
                                imgH = 7;
                                lHBear = 1;
                                rHBear = 1;
                                accentID = 18;
                                break;
                            case 249:
                                imgX = 113;
                                accentID = 3;
                                break;
                            case 250:
                                imgX = 113;
                                accentID = 5;
                                break;
                            case 251:
                                imgX = 113;
                                accentID = 7;
                                break;
                            case 252:
                                imgX = 113;
                                accentID = 0;
                                break;
                            case 253:
                                imgX = 122;
                                imgY = 0;
                                imgH = 10;
                                accentID = 5;
                                break;
                            default:
                                imgX = 0;
                                imgY = 0;
                                imgW = 0;
                                imgH = 0;
                                topOffset = 0;
                                break;
                        }
                    } else {
                        // Everything left, which is 254 and codes above 255, defaults to a 7 x 10
                        // top-row region and is skipped unless it has a case. Several cases reuse
                        // another letter's region and add an overlay, for instance 'Š' takes the
                        // 6-wide 'S' region at (105, 0) and 'ž' takes the 'z' region at (35, 30).
                        imgY = 0;
                        imgW = 7;
                        imgH = 10;
                        switch (c) {
                            // Uses the same region and drop as 'y' (122, 0, 7 x 10, topOffset 2)
                            // with overlay 0.
                            case 255:
                                imgX = 122;
                                topOffset = 2;
                                accentID = 0;
                                break;
                            // Like 198 with the 'A' region, this draws the left 5 columns of the
                            // 'O' region at (99, 0), and overlay 14 adds columns 21 to 24 of the
                            // 'E' row 5 pixels further on.
                            case 'Œ':
                                imgX = 99;
                                imgW = 5;
                                rHBear = 4;
                                topOffset = 0;
                                accentID = 14;
                                break;
                            case 'œ':
                                imgX = 77;
                                imgY = 12;
                                imgW = 5;
                                imgH = 8;
                                topOffset = 2;
                                rHBear = 5;
                                accentID = 15;
                                break;
                            case 'Š':
                                imgX = 105;
                                imgW = 6;
                                accentID = 20;
                                break;
                            case 'š':
                                imgX = 66;
                                imgY = 12;
                                imgW = 6;
                                imgH = 8;
                                topOffset = 2;
                                accentID = 21;
                                break;
                            case 'Ÿ':
                                imgX = 123;
                                imgY = 20;
                                imgW = 8;
                                accentID = 1;
                                break;
                            case 'Ž':
                                imgX = 53;
                                imgY = 10;
                                accentID = 20;
                                break;
                            case 'ž':
                                imgX = 35;
                                imgY = 30;
                                imgH = 8;
                                topOffset = 2;
                                accentID = 21;
                                break;
                            case '€':
                                imgX = 137;
                                imgY = 10;
                                imgW = 8;
                                imgH = 9;
                                topOffset = 1;
                                break;
                            default:
                                imgY = 0;
                                imgW = 0;
                                imgH = 0;
                                break;
                        }
                    }
                }
                // Drawing happens only with a Graphics and a real glyph; the else branch handles
                // measuring, and characters without a glyph change nothing here.
                if (g != null && imgX != -1 && imgW > 0) {
                    if (rtl) {
                        savedX = penX;
                        // In right-to-left mode the glyph is placed so that its advance ends at
                        // the current pen, and its left edge becomes the next origin. penX is
                        // restored afterwards so the overlay is positioned from the glyph's right
                        // side.
                        penX -= (imgW - 1) + lHBear + rHBear;
                        rHOrigin = penX;
                    }
                    // Anchor 0 counts as TOP | LEFT, so the region's top-left corner lands at penX
                    // + lHBear and y + topOffset, where y already carries the vertical-anchor
                    // shift.
                    g.drawRegion(fontImage, imgX, imgY, imgW, imgH, Sprite.TRANS_NONE, penX + lHBear, y + topOffset, 0);
                    if (rtl) {
                        penX = savedX;
                    } else {
                        // The advance is imgW - 1 plus both bearings, so neighbouring glyphs share
                        // a column: "AB" from x 0 draws A at 0 and B at 6, and the string measures
                        // 12.
                        penX += (imgW - 1) + lHBear + rHBear;
                    }
                    if (accentID > -1) {
                        // Accent or overlay glyph drawn on top of the base glyph
                        switch (accentID) {
                            case 0:
                                imgX = 9;
                                imgY = 19;
                                imgW = 5;
                                imgH = 3;
                                topOffset = 0;
                                combWidthOffset -= 5;
                                break;
                            case 1:
                                imgX = 9;
                                imgY = 19;
                                imgW = 5;
                                imgH = 3;
                                topOffset = -1;
                                combWidthOffset -= 5;
                                break;
                            case 2:
                                imgX = 70;
                                imgY = 30;
                                imgW = 5;
                                imgH = 4;
                                topOffset = -2;
                                combWidthOffset -= 5;
                                break;
                            case 3:
                                imgX = 70;
                                imgY = 30;
                                imgW = 5;
                                imgH = 4;
                                topOffset = -1;
                                combWidthOffset -= 5;
                                break;
                            case 4:
                                imgX = 70;
                                imgY = 34;
                                imgW = 5;
                                imgH = 4;
                                topOffset = -2;
                                combWidthOffset -= 4;
                                break;
                            case 5:
                                imgX = 70;
                                imgY = 34;
                                imgW = 5;
                                imgH = 4;
                                topOffset = -1;
                                combWidthOffset -= 4;
                                break;
                            case 6:
                                imgX = 58;
                                imgY = 31;
                                imgW = 6;
                                imgH = 4;
                                topOffset = -2;
                                combWidthOffset -= 5;
                                break;
                            case 7:
                                imgX = 58;
                                imgY = 31;
                                imgW = 6;
                                imgH = 4;
                                topOffset = -1;
                                combWidthOffset -= 5;
                                break;
                            case 8:
                                imgX = 28;
                                imgY = 30;
                                imgW = 8;
                                imgH = 4;
                                topOffset = -2;
                                combWidthOffset -= 6;
                                break;
                            case 9:
                                imgX = 28;
                                imgY = 30;
                                imgW = 8;
                                imgH = 4;
                                topOffset = -1;
                                combWidthOffset -= 6;
                                break;
                            case 10:
                                imgX = 48;
                                imgY = 33;
                                imgW = 4;
                                imgH = 3;
                                topOffset = 9;
                                combWidthOffset -= 5;
                                break;
                            case 11:
                                imgX = 48;
                                imgY = 33;
                                imgW = 4;
                                imgH = 3;
                                topOffset = 9;
                                combWidthOffset -= 4;
                                break;
                            case 12:
                                imgX = 31;
                                imgY = 34;
                                imgW = 4;
                                imgH = 4;
                                topOffset = -2;
                                combWidthOffset -= 4;
                                break;
                            case 13:
                                imgX = 31;
                                imgY = 34;
                                imgW = 4;
                                imgH = 4;
                                topOffset = -1;
                                combWidthOffset -= 4;
                                break;
                            case 14:
                                imgX = 21;
                                imgY = 10;
                                imgW = 4;
                                imgH = 10;
                                topOffset = 0;
                                combWidthOffset -= 3;
                                break;
                            case 15:
                                imgX = 73;
                                imgY = 12;
                                imgW = 5;
                                imgH = 8;
                                topOffset = 2;
                                combWidthOffset -= 4;
                                break;
                            case 16:
                                imgX = 95;
                                imgY = 16;
                                imgW = 4;
                                imgH = 4;
                                topOffset = 0;
                                combWidthOffset -= 4;
                                break;
                            case 17:
                                imgX = 98;
                                imgY = 14;
                                imgW = 4;
                                imgH = 6;
                                topOffset = -2;
                                combWidthOffset -= 4;
                                break;
                            case 18:
                                imgX = 42;
                                imgY = 33;
                                imgW = 7;
                                imgH = 3;
                                topOffset = 4;
                                combWidthOffset -= 7;
                                break;
                            case 19:
                                imgX = 42;
                                imgY = 33;
                                imgW = 7;
                                imgH = 3;
                                topOffset = 6;
                                combWidthOffset -= 7;
                                break;
                            case 20:
                                imgX = 58;
                                imgY = 34;
                                imgW = 6;
                                imgH = 4;
                                topOffset = -3;
                                combWidthOffset -= 5;
                                break;
                            case 21:
                                imgX = 58;
                                imgY = 34;
                                imgW = 6;
                                imgH = 4;
                                topOffset = -1;
                                combWidthOffset -= 5;
                                break;
                            case 22:
                                imgX = 16;
                                imgY = 0;
                                imgW = 8;
                                imgH = 5;
                                topOffset = 3;
                                combWidthOffset -= 9;
                                break;
                            case 23:
                                imgX = 16;
                                imgY = 5;
                                imgW = 8;
                                imgH = 5;
                                topOffset = 3;
                                combWidthOffset -= 9;
                                break;
                        }
                        // The overlay's topOffset replaces the base's but is still relative to the
                        // same anchored y. Its x is combWidthOffset from the pen after the base,
                        // which in right-to-left mode is the base's right side.
                        g.drawRegion(fontImage, imgX, imgY, imgW, imgH, Sprite.TRANS_NONE, penX + combWidthOffset, y + topOffset, 0);
                    }
                } else if (imgX != -1 && imgW > 0) {
                    if (rtl) {
                        penX -= (imgW - 1) + lHBear + rHBear;
                    } else {
                        penX += (imgW - 1) + lHBear + rHBear;
                    }
                }
                // In right-to-left mode the pen ends each iteration at the stored origin, whether
                // a glyph, a space or nothing was processed.
                if (rtl) {
                    penX = rHOrigin;
                }
                // Resets every per-character value, so a range that sets only some of them, such
                // as lower case, which leaves the bearings alone, starts from zeros and imgX -1.
                imgX = -1;
                imgY = 0;
                imgW = 0;
                imgH = 0;
                topOffset = 0;
                lHBear = 0;
                rHBear = 0;
                accentID = -1;
                combWidthOffset = 0;
            }
            // In left-to-right mode this is the total advance, the width that drawList and the
            // centring step rely on. Right-anchored text ends left of x, so "AB" at x 100 returns
            // 87 - 100 = -13.
            return penX - x;
        }
        // On the system-font path a single trailing newline is dropped before measuring and
        // drawing, and any other newline stays in the string.
        if (s.charAt(s.length() - 1) == '\n') {
            s = s.substring(0, s.length() - 1);
        }
        // The width comes from the font even when only measuring, so it matches what drawString
        // covers.
        int totalWidth = font.stringWidth(s);
        if (g != null) {
            if ((anchor & Graphics.VCENTER) != 0) {
                // drawString does not accept VCENTER for text, so it is swapped for TOP with y
                // moved up by half the font height, which gives the same centre.
                anchor = (anchor ^ Graphics.VCENTER) | Graphics.TOP;
                y -= fontHeight / 2;
            }
            // Unlike the bitmap path, this path sets the font and textColor on the Graphics and
            // leaves them set for the caller.
            g.setFont(font);
            g.setColor(textColor);
            g.drawString(s, x, y, anchor);
        }
        return totalWidth;
    }

    /**
     * Draws a scrollable block of lines. A line starting with '|' followed by up to two
     * digits selects a highlight style for the line after it. Returns the clamped scroll position.
     */
    public final int drawList(Graphics g, String[] lines, int scroll, int x, int y, int width, int height, int anchor, boolean boxed) {
        // Null or empty input draws nothing, not even the frame, and reports scroll 0.
        if (lines == null || lines.length <= 0) {
            return 0;
        }
        int lineCount = lines.length;
        // All four below 1 selects the full screen minus barHeight: a 176 x 208 screen gives a 176
        // x 192 area at (0, 0).
        if (x < 1 && y < 1 && width < 1 && height < 1) {
            width = screenWidth;
            height = screenHeight - barHeight;
        }
        int textX = x + margin + 1;
        int top = y + margin;
        // Leaves room for three margins, the scrollbar and 3 more pixels: width 176 gives 176 - (9
        // + 6) - 3 = 158.
        int textWidth = width - ((3 * margin) + barWidth) - 3;
        int innerHeight = height - (2 * margin);
        // Only whole rows are used. Height 192 leaves an innerHeight of 186, which holds 13 rows
        // of 14 with padding (186 - 182) / 2 = 2.
        int visibleLines = innerHeight / rowHeight;
        // Leftover height is split evenly above and below the lines. For example, innerHeight 100
        // with rowHeight 14 gives 7 lines and padding (100 - 98) / 2 = 1.
        int padding = (innerHeight - (visibleLines * rowHeight)) / 2;
        // Clamps scroll to 0 through lineCount - visibleLines, so 20 lines in 13 rows accept 0 to
        // 7. With fewer lines than rows that upper bound is negative, which is why the next block
        // sets scroll back to 0.
        if (scroll < 0) {
            scroll = 0;
        } else if (scroll > lineCount - visibleLines) {
            scroll = lineCount - visibleLines;
        }
        // When every line fits, the lines are centred by their own height, the scrollbar's space
        // (margin + barWidth = 9) goes back to the text, and drawFrame skips the scrollbar because
        // visibleLines is not below lineCount.
        if (lineCount <= visibleLines) {
            padding = (innerHeight - (lineCount * rowHeight)) / 2;
            textWidth += margin + barWidth;
            scroll = 0;
        }
        // textX becomes the point drawText anchors to: the right edge of the text area for RIGHT
        // (x + 4 + 159 when textWidth is 158), or its middle for HCENTER.
        if ((anchor & Graphics.RIGHT) != 0) {
            textX += textWidth + 1;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            textX += textWidth / 2;
        }
        // The frame is drawn first so the box fill lies under the highlights and text drawn after
        // it.
        drawFrame(g, scroll, lineCount, visibleLines, x, y, padding, width, height, boxed);
        int lineY = top + padding;
        // Rows run from scroll until the lines or the visible rows run out. lineY advances one row
        // per line, marker lines included, so a marker's own row stays blank.
        for (int lineIdx = scroll; lineIdx < lineCount && lineIdx < visibleLines + scroll; lineIdx++) {
            // A marker just above the first visible row has scrolled out of view while its line is
            // still shown, so its highlight is drawn here instead. scroll > 0 makes sure index
            // lineIdx - 1 exists.
            if (lineIdx == scroll && scroll > 0 && lines[lineIdx - 1].length() > 0 && lines[lineIdx - 1].charAt(0) == '|') {
                String text = null;
                int textLength = 0;
                if (lineIdx < lineCount) {
                    text = lines[lineIdx];
                    textLength = drawText(null, text, 0, 0, 0);
                }
                int style = 0;
                if (lines[lineIdx - 1].length() > 1) {
                    // The style is the one or two characters after '|' read as digits: "|" gives
                    // 0, "|7" gives 7 and "|10" gives 10, and characters past the third are
                    // ignored.
                    style = lines[lineIdx - 1].charAt(1) - '0';
                    if (lines[lineIdx - 1].length() > 2) {
                        style = (style * 10) + (lines[lineIdx - 1].charAt(2) - '0');
                    }
                }
                // A highlight is drawn behind the line that follows y: the y passed is one line
                // above, and drawHighlight adds rowHeight.
                drawHighlight(g, style, x + margin + 1, lineY - rowHeight, textWidth, textLength, text, anchor, boxed);
                // The text is drawn after its highlight so it stays on top.
                drawText(g, lines[lineIdx], textX, lineY, anchor);
            } else if (lines[lineIdx].length() > 0 && lines[lineIdx].charAt(0) == '|') {
                // A marker in the last visible row draws nothing, since the line it belongs to is
                // not shown. A marker that is the last line of the array still gets a highlight,
                // with null text and width 0.
                if (lineIdx < lineCount && lineIdx < (visibleLines + scroll) - 1) {
                    String text = null;
                    int textLength = 0;
                    if (lineIdx < lineCount - 1) {
                        text = lines[lineIdx + 1];
                        textLength = drawText(null, text, 0, 0, 0);
                    }
                    int style = 0;
                    if (lines[lineIdx].length() > 1) {
                        style = lines[lineIdx].charAt(1) - '0';
                        if (lines[lineIdx].length() > 2) {
                            style = (style * 10) + (lines[lineIdx].charAt(2) - '0');
                        }
                    }
                    // The marker's own row is passed, and drawHighlight adds rowHeight to it, so
                    // the next row is painted; the next iteration then draws that line's text over
                    // it.
                    drawHighlight(g, style, x + margin + 1, lineY, textWidth, textLength, text, anchor, boxed);
                }
            } else {
                // Plain lines, and the line after a marker, are drawn here at the anchored textX.
                drawText(g, lines[lineIdx], textX, lineY, anchor);
            }
            lineY += rowHeight;
        }
        // The clamped value is returned so the caller can store it for the next call.
        return scroll;
    }

    /** Draws the optional box background and, when not all lines fit, the scrollbar. */
    public static void drawFrame(Graphics g, int scroll, int lineCount, int visibleLines, int x, int y, int padding, int width, int height, boolean boxed) {
        // The fill covers x to x + width - 1. The border starts one column further left and ends
        // on the fill's last column and last row.
        if (boxed) {
            g.setColor(boxBackgroundColor);
            g.fillRect(x, y, width, height);
            g.setColor(boxBorderColor);
            g.drawRect(x - 1, y, width, height - 1);
        }
        if (visibleLines < lineCount) {
            // The track sits margin + barWidth (9 with the defaults) left of the area's right
            // edge, the space drawList kept out of textWidth.
            int barX = (x + width) - (margin + barWidth);
            int barY = y + (padding + margin + barGap);
            // The track is as long as the visible rows minus barGap and barPad: 7 rows give 98 - 4
            // = 94. This local hides the static barHeight.
            int barHeight = (visibleLines * rowHeight) - barGap - barPad;
            // The thumb height works out to the ceiling of visibleLines * (barHeight - 2) /
            // lineCount, since the code takes the floor plus 1 and subtracts 1 on an exact
            // division. With 7 rows, 20 lines and a 94-pixel track, 644 / 20 = 32.2 gives 33.
            int thumbHeight = ((visibleLines * (barHeight - 2)) / lineCount) + 1;
            // Scroll is scaled onto the 92-pixel interior, starting one pixel below the track top.
            // At the highest scroll, 13, that is barY + 59 + 1 = barY + 60, and 60 + 33 = 93 makes
            // the thumb end on the track's last pixel row.
            int thumbY = ((scroll * (barHeight - 2)) / lineCount) + barY + 1;
            if ((visibleLines * (barHeight - 2)) % lineCount == 0) {
                thumbHeight--;
            }
            g.setColor(boxed ? boxScrollTrackColor : scrollTrackColor);
            g.fillRect(barX, barY, barWidth, barHeight);
            g.setColor(boxed ? boxScrollThumbColor : scrollThumbColor);
            // The thumb is inset one pixel on each side of the track.
            g.fillRect(barX + 1, thumbY, barWidth - 2, thumbHeight);
        }
    }

    /** Draws the highlight of the given style behind the line below y. */
    public static void drawHighlight(Graphics g, int style, int x, int y, int width, int textWidth, String text, int anchor, boolean boxed) {
        int color = highlightColor;
        int background = highlightBackgroundColor;
        // Boxed lists swap in the box pair, so style 1's background strip and style 4's blends
        // match the box fill.
        if (boxed) {
            color = boxHighlightColor;
            background = boxBackgroundColor;
        }
        // Styles 5 to 9 are styles 0 to 4 fitted to the text width
        if (style > 4 && style < 10) {
            // Moves the fitted highlight to where drawList's anchored text lands: a textWidth of
            // 158 and text 40 wide, centred, starts at x + 59.
            if ((anchor & Graphics.HCENTER) != 0) {
                x += (width - textWidth) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x += width - textWidth;
            }
            style -= 5;
            width = textWidth;
            // A fitted style 3 gets 3 more pixels on each side, so its border does not touch the
            // glyphs.
            if (style == 3) {
                x -= 3;
                width += 6;
            }
        }
        switch (style) {
            case 0:
                g.setColor(color);
                // Underline-style highlights sit at the bottom of the line after y, at y + 2 *
                // rowHeight minus their thickness.
                g.fillRect(x, y + (rowHeight * 2) - 2, width + 1, 2);
                return;
            case 1:
                g.setColor(background);
                // A 3-pixel background strip from the row's second-to-last pixel row into the
                // first row below it, with a 1-pixel line across its middle that is inset one
                // pixel at each end.
                g.fillRect(x, y + (rowHeight * 2) - 2, width + 1, 3);
                g.setColor(color);
                g.drawLine(x + 1, y + (rowHeight * 2) - 1, (x + width) - 1, y + (rowHeight * 2) - 1);
                return;
            case 2:
                g.setColor(color);
                // The fill spans the whole row from x - 1, and the darker border runs from x - 2
                // to x + width + 2. dimColor at 80 turns boxHighlightColor 0x35A6EA into 0x2A84BB.
                g.fillRect(x - 1, y + rowHeight, width + 3, rowHeight);
                g.setColor(dimColor(color, 80));
                g.drawRect(x - 2, y + rowHeight, width + 4, rowHeight - 1);
                return;
            case 3:
                g.setColor(color);
                // The fill is inset one pixel row top and bottom. The border is drawn as four
                // separate lines that leave the four corner pixels unset.
                g.fillRect(x - 1, y + rowHeight + 1, width + 3, rowHeight - 2);
                g.setColor(dimColor(color, 80));
                g.drawLine(x - 1, y + rowHeight, x + width + 1, y + rowHeight);
                g.drawLine(x - 1, y + (rowHeight * 2) - 1, x + width + 1, y + (rowHeight * 2) - 1);
                g.drawLine(x - 2, y + rowHeight + 1, x - 2, y + (rowHeight * 2) - 2);
                g.drawLine(x + width + 2, y + rowHeight + 1, x + width + 2, y + (rowHeight * 2) - 2);
                return;
            case 4:
                // Six nested rectangles stepping from mostly background toward the full highlight
                // color, giving a soft-edged box. The last two both use 100 percent. For
                // rowHeight 14 the inner heights become negative, so those rectangles shrink to
                // nothing.
                g.setColor(blendColor(color, background, 10));
                g.drawRect(x - 2, y + rowHeight, width + 4, rowHeight - 1);
                g.setColor(blendColor(color, background, 24));
                g.drawRect(x - 1, y + rowHeight + 1, width + 2, rowHeight - 3);
                g.setColor(blendColor(color, background, 42));
                g.drawRect(x, y + rowHeight + 2, width, rowHeight - 5);
                g.setColor(blendColor(color, background, 64));
                g.drawRect(x + 1, y + rowHeight + 3, width - 2, rowHeight - 7);
                g.setColor(blendColor(color, background, 90));
                g.drawRect(x + 2, y + rowHeight + 4, width - 4, rowHeight - 9);
                g.setColor(blendColor(color, background, 100));
                g.drawRect(x + 3, y + rowHeight + 5, width - 6, rowHeight - 11);
                g.setColor(blendColor(color, background, 100));
                g.drawRect(x + 4, y + rowHeight + 6, width - 8, rowHeight - 13);
                return;
            case 10:
                // Outline: the text drawn four times with diagonal offsets
                if ((anchor & Graphics.HCENTER) != 0) {
                    // A centred outline starts one pixel further right than a centred style 5 to 9
                    // highlight.
                    x += ((width - textWidth) / 2) + 1;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    x += width - textWidth;
                }
                // The anchor is TOP | LEFT, with the position already adjusted above. The color is
                // whatever drawText leaves set, which is none on the bitmap path, so the caller's
                // current color is used.
                drawText(g, text, x - 1, y + rowHeight - 1, Graphics.TOP | Graphics.LEFT);
                drawText(g, text, x - 1, y + rowHeight + 1, Graphics.TOP | Graphics.LEFT);
                drawText(g, text, x + 1, y + rowHeight - 1, Graphics.TOP | Graphics.LEFT);
                drawText(g, text, x + 1, y + rowHeight + 1, Graphics.TOP | Graphics.LEFT);
                return;
            default:
                return;
        }
    }

    /** Mixes two RGB colors; percent is the share of the first color (0 to 100). */
    public static final int blendColor(int color, int otherColor, int percent) {
        // Out-of-range percentages are clamped, so percent 0 returns otherColor and percent 100
        // returns color.
        if (percent < 0) {
            percent = 0;
        }
        if (percent > 100) {
            percent = 100;
        }
        // Each channel is a weighted average rounded down. For example, 0x727688 over 0xCBCDD2 at
        // 10 gives red (114 * 10 + 203 * 90) / 100 = 194, green 196 and blue 202, which is
        // 0xC2C4CA. Bits above the low 24 of either input are ignored.
        return (((((color >> 16) & 255) * percent) + (((otherColor >> 16) & 255) * (100 - percent))) / 100 << 16) + ((((((color >> 8) & 255) * percent) + (((otherColor >> 8) & 255) * (100 - percent))) / 100) << 8) + (((((color >> 0) & 255) * percent) + (((otherColor >> 0) & 255) * (100 - percent))) / 100);
    }

    /** Scales each channel of an RGB color by the given percent. */
    public static final int dimColor(int color, int percent) {
        // Each channel is multiplied by percent / 100 and rounded down: 0x35A6EA at 80 becomes
        // 0x2A84BB.
        return ((((color >> 16) & 255) * percent) / 100 << 16) + ((((color >> 8) & 255) * percent) / 100 << 8) + ((((color >> 0) & 255) * percent) / 100);
    }

    /** Fills a rectangle with a gradient in bands of the given step; direction is a Graphics anchor. */
    public static final void drawGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor, int step, int direction) {
        // Horizontal bands are used when neither TOP nor BOTTOM is set, and then LEFT or RIGHT is
        // needed, or nothing is drawn. If both TOP and BOTTOM are set, the vertical branch applies
        // BOTTOM's swap.
        if ((direction & Graphics.TOP) == 0 && (direction & Graphics.BOTTOM) == 0) {
            if ((direction & Graphics.LEFT) != 0 || (direction & Graphics.RIGHT) != 0) {
                // Swapping the colors puts startColor on the right-hand side.
                if ((direction & Graphics.RIGHT) != 0) {
                    int swap = startColor;
                    startColor = endColor;
                    endColor = swap;
                }
                // Bands are step pixels wide, so step must be positive. Width 10 with step 4 gives
                // bands starting at 0, 4 and 8, and a width of 0 draws nothing and never divides.
                for (int offset = 0; offset < width; offset += step) {
                    // Each band takes the color at its first column: channel = (end * offset +
                    // start * (width - offset)) / width. Black to white over width 10 gives 255 *
                    // 4 / 10 = 102, or 0x666666, at offset 4. endColor itself is reached only at
                    // offset width, which the loop excludes.
                    g.setColor((((((((endColor >> 16) & 255) * offset) + (((startColor >> 16) & 255) * (width - offset))) / width) << 16) + ((((((endColor >> 8) & 255) * offset) + (((startColor >> 8) & 255) * (width - offset))) / width) << 8)) + (((((endColor >> 0) & 255) * offset) + (((startColor >> 0) & 255) * (width - offset))) / width));
                    if (offset + step <= width) {
                        g.fillRect(x + offset, y, step, height);
                    } else {
                        // The last band is cut to what remains, so nothing is drawn past x +
                        // width.
                        g.fillRect(x + offset, y, width - offset, height);
                    }
                }
                return;
            }
            return;
        }
        // The vertical case mirrors the horizontal one: TOP puts startColor at the top, and BOTTOM
        // swaps the colors so it ends up at the bottom.
        if ((direction & Graphics.BOTTOM) != 0) {
            int swap = startColor;
            startColor = endColor;
            endColor = swap;
        }
        // This is the same band loop as the horizontal case, stepping through height with
        // full-width rows.
        for (int offset = 0; offset < height; offset += step) {
            g.setColor((((((((endColor >> 16) & 255) * offset) + (((startColor >> 16) & 255) * (height - offset))) / height) << 16) + ((((((endColor >> 8) & 255) * offset) + (((startColor >> 8) & 255) * (height - offset))) / height) << 8)) + (((((endColor >> 0) & 255) * offset) + (((startColor >> 0) & 255) * (height - offset))) / height));
            if (offset + step <= height) {
                g.fillRect(x, y + offset, width, step);
            } else {
                g.fillRect(x, y + offset, width, height - offset);
            }
        }
    }
}
