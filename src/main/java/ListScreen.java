/*
 * Builds, lays out, animates and drives a scrolling list of up to 20 rows on a bitmap-text screen,
 * with an optional caption tab, header sprite and per-row icon sprite. Rows are added through
 * addItem, which stores label, type and value in three parallel arrays, widens contentWidth and
 * re-runs layout; layout sets visibleRows, listTop, listHeight and leftMargin, and paint then
 * reads those fields. The phase field holds a three-step animation: 0 slides in, 1 accepts keys, 2
 * slides out. onUpdate advances phase and animTicks, and paint and onKeyPressed both read them.
 * Key presses in phase 1 move the selection or change row values and report to
 * listener.handleInput. Confirming some rows stores the key and lets onUpdate deliver it once the
 * exit animation ends, while onLeave drops the arrays, sprites and listener.
 */
import javax.microedition.lcdui.Graphics;

public final class ListScreen extends BitmapTextScreen {

    /**
     * Rows drawn at once; layout sets it to itemCount when all rows fit, otherwise to the most
     * whole rows that fit in listHeight.
     */
    public int                visibleRows    = 0;
    /**
     * Header frame height plus headerPadding, or 0 without a header; set by layout.
     */
    public int                headerHeight  = 0;
    /**
     * Top of the header, taken from layout, though paint recomputes it on screens 4 and 19.
     */
    public int                headerY        = 0;
    /**
     * X offset of text within a row; it starts at 2, and addItem grows it only while it still
     * equals 2, either for a control glyph (fontHeight + 4) or for an icon (frame width + 3).
     */
    public int                textIndent     = 2;
    public int                headerPadding  = 0;
    public int                itemCount      = 0;
    /**
     * Row types by index: 0 plain, 1 drawn with a check box, 2 a 0..5 bar level, 3 a radio dot, 4
     * wrapped text that the selection skips, 5 a value cycled through optionNames.
     */
    public int[]              itemTypes      = new int[20];
    public SpriteSheet        header         = null;

    /**
     * Widest row plus indent and padding; addItem only ever raises it, and layout centres the list
     * with it.
     */
    public int                contentWidth   = 0;

    public String             caption;
    /**
     * Index of the first visible row; paint and onKeyPressed keep selectedIndex within scrollTop
     * .. scrollTop + visibleRows - 1.
     */
    public int                scrollTop      = 0;
    /**
     * X of the centred content block, moved further left when a scroll bar is needed.
     */
    public int                leftMargin     = 0;
    public int                listTop       = 0;
    public int                listHeight     = 0;

    public SpriteSheet        itemIcons   = null;
    /**
     * 0 entering, 1 interactive, 2 leaving, 3 after the pending key was delivered, when paint
     * draws only the background.
     */
    public int phase = 0;
    /**
     * Ticks since the current phase started; with animLength it gives the animation fraction
     * animTicks / animLength used by paint.
     */
    public int animTicks = 0;
    public int animLength = 800;

    /**
     * When false, paint fills black instead of drawing the fade or backdrop gradient.
     */
    private boolean animated;
    /**
     * Lets key bit 0x4000 start the exit from any row type.
     */
    private boolean canExitOnSelect;

    public String[] itemLabels = new String[20];
    public int[] itemValues = new int[20];
    
    public int selectedIndex = 0;
    public CatMain listener = null;

    /**
     * Indexed by a type 5 row's value; cycling that value rebuilds the list from the matching name
     * and text.
     */
    private String[] optionNames;
    private String[] optionTexts;
    /**
     * Key bits saved when phase 2 starts; onUpdate passes them to the listener with the final flag
     * true once the exit animation ends.
     */
    private int pendingKey;

    /**
     * Sequences matched one key per press on screen 6; each step counter advances on a match and
     * falls back to 0 on any other key.
     */
    private static int[] goreCode = { 52, 54, 55, 51 };
    private static final int[] progressCode = { 2048, 512, 56, 1024 };
    private int goreCodeStep = 0;
    private int progressCodeStep = 0;

    /**
     * Gradient pair shared by the caption tab, the selection highlight and the bottom bar.
     */
    public static int gradientStartColor = 0x313131;
    public static int gradientEndColor = 0x8B8B8B;
    public static int frameColor = 0;
    /**
     * Fill of the scroll bar track.
     */
    public static int whiteColor = 0xFFFFFF;

    public ListScreen(boolean animated, boolean canExitOnSelect) {
        super(false);
        this.animated = animated;
        this.canExitOnSelect = canExitOnSelect;
    }

    /**
     * Returns the index of the last row added, or -1 when text is null or 20 rows already exist.
     * Type 4 text is word-wrapped into one row per line, up to the 20th row, so one call can use
     * several slots and the returned index is the last of them.
     */
    public final int addItem(String text, int type, int initialValue) {
        // Keeps the 20-slot arrays in bounds; nothing is stored and layout is not re-run.
        if (text == null || itemCount >= 20) {
            return -1;
        }

        // Type 4 labels are written by the wrapping loop below, one slot per wrapped line.
        if (type != 4) {
            itemLabels[itemCount] = text;
            itemTypes[itemCount] = type;
        }

        // Type 3 rows form one group: a non-zero value clears every earlier type 3 row so the
        // newest stays chosen, and a zero value on the first type 3 row is raised to 1. Example:
        // adding three radios with value 0 gives values 1, 0, 0.
        if (type == 3) {
            if (initialValue != 0) {
                for (int i = itemCount; --i >= 0;) {
                    if (itemTypes[i] == 3) {
                        itemValues[i] = 0;
                    }
                }
            } else {
                int selectedCount = 0;
                for (int i = itemCount; --i >= 0;) {
                    if (itemTypes[i] == 3) {
                        selectedCount++;
                    }
                }
                if (selectedCount == 0) {
                    initialValue = 1;
                }
            }
        }

        // Level rows are clamped to 0..5, so 7 is stored as 5 and -1 as 0.
        if (type == 2) {
            if (initialValue > 5) {
                initialValue = 5;
            }
            if (initialValue < 0) {
                initialValue = 0;
            }
        }

        int textWidth = 0;
        if (type == 4) {
            if (text.length() != 0) {
                // Wrapping leaves 21 px of the screen width for margins.
                String[] wrapped = MainCanvas.wrapText(text, screenWidth - 21, false);
                for (int k = 0; k < wrapped.length && itemCount < 20; k++) {
                    itemLabels[itemCount] = wrapped[k];
                    itemTypes[itemCount] = type;
                    itemCount++;
                    // Passing a null Graphics to drawText only measures the width, which tracks
                    // the widest wrapped line.
                    int w = drawText(null, wrapped[k], 0, 0, 0);
                    if (w > textWidth) {
                        textWidth = w;
                    }
                }
            } else {
                itemLabels[itemCount] = text;
                itemTypes[itemCount] = type;
                itemCount++;
            }
        } else {
            // Only non-wrapped rows store a value; slots filled by type 4 keep whatever itemValues
            // already held.
            itemValues[itemCount] = initialValue;
            itemCount++;
        }

        // The first row that needs a glyph at its left moves all text right by one glyph plus 4 px
        // and widens the content by the same amount.
        if (textIndent == 2 && (type == 1 || type == 2 || type == 3 || type == 5)) {
            textIndent = fontHeight + 4;
            contentWidth += textIndent;
        }

        // Rows that were not wrapped are measured whole here.
        if (textWidth == 0) {
            textWidth = drawText(null, text, 0, 0, 0);
        }
        if (itemIcons != null && textIndent == 2) {
            textIndent += itemIcons.frameWidth + 3;
        }
        // Option rows reserve 8 px for the arrows drawn at both ends.
        if (type == 5) {
            textWidth += 8;
        }
        // Example: screenWidth 240, text 100 px, textIndent 16 gives 100 + 10 + 16 + 2 = 128,
        // which replaces contentWidth only when larger.
        if (textWidth + screenWidth / 24 + textIndent + 2 > contentWidth) {
            contentWidth = textWidth + screenWidth / 24 + textIndent + 2;
        }

        // Re-running layout after each row keeps visibleRows and listTop current for the next
        // paint.
        layout();
        return itemCount - 1;
    }

    public final void onShow() {
        // Layout depends on header and contentWidth, which callers may set between adding rows and
        // showing the screen.
        layout();
    }

    public final void onLeave() {
        // Dropping these references frees memory when the screen is left; afterwards the screen no
        // longer holds its rows or listener.
        header = null;
        itemIcons = null;
        itemLabels = null;
        itemValues = null;
        itemTypes = null;
        listener = null;
        optionNames = null;
        optionTexts = null;
        System.gc();
    }

    private void clearItems() {
        // Only the count is reset: old labels and values stay in the arrays until addItem
        // overwrites them, and selectedIndex and scrollTop are kept.
        itemCount = 0;
    }

    private void layout() {
        // Vertical free space is split into equal gaps: three with a header (above it, between
        // header and list, below the list) or two without.
        int marginSlots = margin;
        int totalSlots = 0;
        int barOffset = barGap + barPad;

        if (header != null) {
            headerHeight = header.frameHeight + headerPadding;
            totalSlots = 3;
        } else {
            headerHeight = 0;
            totalSlots = 2;
        }

        leftMargin = (screenWidth - contentWidth) / 2;
        // Room for the list after two bars, the margins, the gaps and the header.
        listHeight = screenHeight - 2 * barHeight - margin - totalSlots * marginSlots - headerHeight;

        if (CatMain.instance.currentScreen == 3) {
            // Screen 3 gives the list one extra barHeight of room.
            listHeight += barHeight;
        }

        // Example: listHeight 200, barOffset 6, rowHeight 16 gives (200 - 6) / 16 = 12 rows.
        int maxVisible = (listHeight - barOffset) / rowHeight;
        visibleRows = maxVisible;

        // On overflow the list shrinks to whole rows and the content shifts left to leave room for
        // the scroll bar; otherwise the height fits the rows exactly.
        if (itemCount > maxVisible) {
            listHeight = maxVisible * rowHeight + barOffset;
            leftMargin -= margin + barWidth - 2;
        } else {
            visibleRows = itemCount;
            listHeight = itemCount * rowHeight + barOffset;
        }

        // Example without header: screen 320, barHeight 20, margin 4, list 200 gives (320 - 20
        // + 4 - 200) / 2 = 52, so the list starts at 52 + 10 = 62.
        int slotHeight = (screenHeight - barHeight + margin - listHeight - headerHeight) / totalSlots;

        // With a header the gaps fall above it and above the list; without one the list sits one
        // gap plus half a bar below the top.
        if (totalSlots == 3) {
            headerY = slotHeight;
            listTop = 2 * slotHeight + headerHeight;
        } else {
            headerY = 0;
            listTop = slotHeight + barHeight / 2;
        }
    }

    /**
     * Advances the animation clock by frameStep per call.
     */
    public final void onUpdate() {
        animTicks += frameStep;
        // Phase 1 keeps resetting animTicks, so phase 2 starts counting from 0 as soon as a key
        // sets it.
        switch (phase) {
            case 0:
                if (animTicks >= animLength) {
                    phase = 1;
                    animTicks = 0;
                }
                repaintIfCurrent();
                break;
            case 1:
                animTicks = 0;
                break;
            case 2:
                if (animTicks >= animLength) {
                    // The saved key goes out once with the final flag true, and moving on to phase
                    // 3 stops any repeat delivery.
                    listener.handleInput(selectedIndex, pendingKey, true);
                    phase++;
                }
                repaintIfCurrent();
                break;
        }
    }

    public final void paint(Graphics gfx) {
        // Keeps the selection in view before drawing, e.g. selectedIndex 12 with 10 visible rows
        // and scrollTop 0 sets scrollTop to 3.
        if (selectedIndex - scrollTop >= visibleRows) {
            scrollTop = selectedIndex - visibleRows + 1;
        }

        if (animated) {
            // The fade percentage rises from 0 to 100 during phase 0 and falls from 100 to 0
            // during phase 2.
            switch (phase) {
                case 0:
                    drawFade(gfx, 100 * animTicks / animLength);
                    break;
                case 1:
                    drawBackdrop(gfx);
                    break;
                case 2:
                    drawFade(gfx, 100 - 100 * animTicks / animLength);
                    break;
            }
        } else {
            gfx.setColor(0);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
        }

        // After the exit has been delivered only the background is drawn.
        if (phase > 2) {
            return;
        }

        switch (phase) {
            case 0:
                if (caption != null) {
                    // Offset runs from screenWidth to 0, so the caption slides in from the right. In
                    // phase 2 it runs from 0 to screenWidth and slides back out.
                    drawCaption(gfx, caption, -(screenWidth * animTicks / animLength) + screenWidth);
                }
                break;
            case 1:
                if (caption != null) {
                    drawCaption(gfx, caption, 0);
                }
                break;
            case 2:
                if (caption != null) {
                    drawCaption(gfx, caption, -(screenWidth * (animLength - animTicks) / animLength) + screenWidth);
                }
                break;
        }

        // On screens 4 and 19 the header sits in an 8 px larger framed panel, and headerY and
        // listTop are recomputed on every paint, replacing the values from layout.
        if (header != null) {
            int offsetY = headerY;
            int extraHeight = header.frameHeight;
            if (CatMain.instance.currentScreen == 4 || CatMain.instance.currentScreen == 19) {
                extraHeight += 8;
                headerY = rowHeight + 4 + (screenHeight - rowHeight - 9 - listHeight - (header.frameHeight + 8)) / 3;
            }
            switch (phase) {
                case 0:
                    // The drop-in term is scaled by the cube of (animLength - animTicks) /
                    // animLength, so it reaches 0 as animTicks reaches animLength and the header
                    // settles at headerY.
                    offsetY = headerY - FixedMath.toInt(
                            FixedMath.multiplyFixed(
                                    FixedMath.multiplyFixed(
                                            FixedMath.powFixed(
                                                    FixedMath.divideFixed(animLength - animTicks, animLength),
                                                    3L),
                                            FixedMath.toFixed(extraHeight + headerY)),
                                    FixedMath.cosFixed(
                                            FixedMath.multiplyFixed(514730L, FixedMath.divideFixed(animTicks, animLength)))));
                    break;
                case 2:
                    // Mirror of phase 0: when animTicks reaches animLength the term is 0 and
                    // offsetY is -extraHeight, which places the header fully above the screen.
                    offsetY = -extraHeight + FixedMath.toInt(
                            FixedMath.multiplyFixed(
                                    FixedMath.multiplyFixed(
                                            FixedMath.powFixed(
                                                    FixedMath.divideFixed(animLength - animTicks, animLength),
                                                    3L),
                                            FixedMath.toFixed(extraHeight + headerY)),
                                    FixedMath.cosFixed(
                                            FixedMath.multiplyFixed(514730L, FixedMath.divideFixed(animTicks, animLength)))));
                    break;
            }

            if (CatMain.instance.currentScreen == 4 || CatMain.instance.currentScreen == 19) {
                // Panel extends 4 px beyond the header frame on every side.
                int x = (screenWidth - header.frameWidth >> 1) - 4;
                int y = offsetY - 4;
                int w = header.frameWidth + 8;
                int h = header.frameHeight + 8;
                // Splits the free height into three equal gaps and puts the list two gaps and the
                // panel below the top row.
                int totalSpacing = (screenHeight - rowHeight * 2 - 9 - listHeight - h) / 3;
                listTop = rowHeight + 4 + totalSpacing + totalSpacing + h;
                fillPanel(gfx, x, y, w, h, true, 0xFFFFFF, frameColor);
            }
            header.setPosition((screenWidth - header.frameWidth) / 2, offsetY);
            header.draw(gfx);
        }

        gfx.setClip(0, 0, screenWidth, screenHeight);

        // The scroll bar and selection highlight appear only while the list is interactive.
        if (phase == 1) {
            if (itemCount > visibleRows) {
                int barX = screenWidth - screenWidth / 10 + margin;
                gfx.setColor(whiteColor);
                gfx.fillRect(barX, listTop, barWidth, listHeight);

                // Example: listHeight 160, 8 visible of 16 rows gives an 80 px thumb moving (160 -
                // 80) / (16 - 8) = 10 px per row; the integer division runs before the multiply.
                int thumbHeight = listHeight * visibleRows / itemCount;
                int thumbY = listTop + scrollTop * ((listHeight - thumbHeight) / (itemCount - visibleRows));

                gfx.setColor(frameColor);
                gfx.fillRect(barX, thumbY, barWidth, thumbHeight);
                gfx.setColor(frameColor);
                gfx.drawRect(barX, thumbY, barWidth, thumbHeight);
                gfx.drawRect(barX, listTop, barWidth, listHeight);
            }

            // Wrapped text rows get no highlight because the selection skips them.
            if (itemTypes[selectedIndex] != 4) {
                int offset = leftMargin;
                // Option rows shift the highlight inset 12 px to clear the left arrow.
                if (itemTypes[selectedIndex] == 5) {
                    offset += 12;
                }

                int padding;
                // Highlight inset is screenWidth / 10, but never more than one pixel past the content
                // margin.
                if ((padding = screenWidth / 10) > offset + 1) {
                    padding = offset + 1;
                }

                // The highlight is inset by padding on both sides, so it stays centred on the
                // screen.
                drawPanel(gfx, padding,
                        listTop + 2 + (selectedIndex - scrollTop) * rowHeight,
                        screenWidth - 2 * padding, fontHeight + 4,
                        false, gradientStartColor, gradientEndColor, Graphics.TOP, frameColor);
            }
        }

        if (itemLabels != null) {
            gfx.setColor(frameColor);
            for (int i = 0; i < visibleRows; i++) {
                int textX = leftMargin + 2 + textIndent;
                int iconX = 0;

                if (i + scrollTop < itemLabels.length) {
                    if (phase == 0) {
                        // Entering rows start screenWidth + i * 15 px right of their place and
                        // slide left, each lower row 15 px later; the max clamp stops them at
                        // textX. iconX is reused here as a temporary.
                        iconX = textX + screenWidth + visibleRows * 15 - (screenWidth + visibleRows * 15) * animTicks / animLength - (visibleRows - i) * 15;
                        textX = iconX < textX ? textX : iconX;
                        iconX = textX;
                    } else if (phase == 2) {
                        // Leaving rows start at textX plus i * 15, held back by the min clamp, and
                        // move left until they are off-screen past contentWidth, upper rows first.
                        iconX = textX - (visibleRows * 15 + textX + contentWidth) * animTicks / animLength + i * 15;
                        textX = iconX > textX ? textX : iconX;
                        iconX = textX;
                    }

                    if (itemIcons != null) {
                        // The icon frame is chosen by absolute row index, so the sprite needs one
                        // frame per row, and each icon is outlined in black.
                        itemIcons.setPosition(textX - textIndent + 2, listTop + i * rowHeight + barGap + 2);
                        itemIcons.setFrame(i + scrollTop);
                        itemIcons.draw(gfx);

                        gfx.setColor(0);
                        gfx.drawRect(textX + 1 - textIndent, listTop + i * rowHeight + barGap + 1, itemIcons.frameWidth + 1, itemIcons.frameHeight + 1);
                    }

                    if (itemLabels[i + scrollTop] != null) {
                        // Label y stays fixed; only x is animated.
                        drawText(gfx, itemLabels[i + scrollTop], textX, listTop + i * rowHeight + barGap, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // A white box with a black border; a non-zero value adds a check mark built from
                // three stacked two-segment lines, drawn 3 px thick.
                if (itemTypes[i + scrollTop] == 1) {
                    gfx.setColor(0xFFFFFF);
                    gfx.fillRect(textX - textIndent, listTop + i * rowHeight + 2 + barGap, fontHeight, fontHeight);

                    gfx.setColor(0);
                    gfx.drawRect(textX - textIndent, listTop + i * rowHeight + 2 + barGap, fontHeight, fontHeight);

                    if (itemValues != null && i + scrollTop < itemValues.length && itemValues[i + scrollTop] != 0) {
                        int checkX = textX - textIndent + 2;
                        int checkY = listTop + i * rowHeight + 6 + barGap;

                        gfx.setColor(0);
                        int midX = checkX + 2;
                        int midY = checkY + 2;
                        int endX = midX + 4;
                        int endY = midY - 4;

                        gfx.drawLine(checkX, checkY, midX, midY);
                        gfx.drawLine(midX, midY, endX, endY);
                        gfx.drawLine(checkX, checkY + 1, midX, midY + 1);
                        gfx.drawLine(midX, midY + 1, endX, endY + 1);
                        gfx.drawLine(checkX, checkY + 2, midX, midY + 2);
                        gfx.drawLine(midX, midY + 2, endX, endY + 2);
                    }
                } else if (itemTypes[i + scrollTop] == 3) {
                    // An 8 px ring drawn in black, then its inner edge in white.
                    int radioX = textX - textIndent;
                    int radioY = listTop + i * rowHeight + (fontHeight >> 1);

                    gfx.setColor(0);
                    gfx.drawLine(radioX + 2, radioY, radioX + 5, radioY);
                    gfx.drawLine(radioX + 1, radioY + 1, radioX + 1, radioY + 1);
                    gfx.drawLine(radioX + 6, radioY + 1, radioX + 6, radioY + 1);
                    gfx.drawLine(radioX, radioY + 2, radioX, radioY + 5);
                    gfx.drawLine(radioX + 7, radioY + 2, radioX + 7, radioY + 5);
                    gfx.drawLine(radioX + 1, radioY + 6, radioX + 1, radioY + 6);
                    gfx.drawLine(radioX + 6, radioY + 6, radioX + 6, radioY + 6);
                    gfx.drawLine(radioX + 2, radioY + 7, radioX + 5, radioY + 7);

                    gfx.setColor(0xFFFFFF);
                    gfx.drawLine(radioX + 2, radioY + 1, radioX + 5, radioY + 1);
                    gfx.drawLine(radioX + 2, radioY + 6, radioX + 5, radioY + 6);
                    gfx.drawLine(radioX + 1, radioY + 2, radioX + 1, radioY + 5);
                    gfx.drawLine(radioX + 6, radioY + 2, radioX + 6, radioY + 5);

                    // The 4 px centre is filled in the last colour set: black when chosen,
                    // otherwise the white of the inner edge.
                    if (itemValues != null && i + scrollTop < itemValues.length && itemValues[i + scrollTop] != 0) {
                        gfx.setColor(0);
                    }

                    gfx.fillRect(radioX + 2, radioY + 2, 4, 4);
                } else if (itemTypes[i + scrollTop] == 2) {
                    // One bar per level, each 2 px wide and 2 px taller than the last,
                    // bottom-aligned on the text line; value 3 draws bars of height 2, 4 and 6.
                    for (int s = 0; s < itemValues[i + scrollTop]; s++) {
                        gfx.setColor(0xFFFFFF);
                        gfx.fillRect(textX - textIndent + s * 2,
                                listTop + i * rowHeight + 2 + barGap + fontHeight - (s + 1) * 2,
                                2, (s + 1) * 2);

                        gfx.setColor(0);
                        gfx.drawRect(textX - textIndent + s * 2,
                                listTop + i * rowHeight + 2 + barGap + fontHeight - (s + 1) * 2,
                                2, (s + 1) * 2);
                    }

                    // The left arrow shows only above 1 and the right only below 5, matching the
                    // 1..5 range that left and right keys keep.
                    if (i + scrollTop == selectedIndex && phase == 1) {
                        if (itemValues != null && i + scrollTop < itemValues.length && itemValues[i + scrollTop] > 1) {
                            drawArrow(gfx, leftMargin - 4,
                                    listTop + i * rowHeight + 2 + barGap + fontHeight / 2, 8);
                        }
                        if (itemValues != null && i + scrollTop < itemValues.length && itemValues[i + scrollTop] < 5) {
                            drawArrow(gfx, leftMargin + contentWidth + 4,
                                    listTop + i * rowHeight + 2 + barGap + fontHeight / 2, 4);
                        }
                    }
                } else if (itemTypes[i + scrollTop] == 5 && i + scrollTop == selectedIndex && phase == 1) {
                    if (itemValues != null && i + scrollTop < itemValues.length) {
                        drawArrow(gfx, leftMargin + 8,
                                listTop + i * rowHeight + 2 + barGap + fontHeight / 2, 8);
                    }
                    if (itemValues != null && i + scrollTop < itemValues.length) {
                        drawArrow(gfx, leftMargin + contentWidth - 4,
                                listTop + i * rowHeight + 2 + barGap + fontHeight / 2, 4);
                    }
                }
            }
        }

        // The bottom bar is drawn last so list rows never cover it.
        drawFrame(gfx);
    }

    public static void drawFrame(Graphics gfx) {
        // Bottom bar: a line fontHeight + 6 above the bottom edge, a line on the last pixel row,
        // and the gradient filling between them.
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.setColor(frameColor);
        gfx.drawLine(0, screenHeight - fontHeight - 6, screenWidth, screenHeight - fontHeight - 6);
        gfx.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
        drawGradient(gfx, 0, screenHeight - fontHeight - 5, screenWidth, fontHeight + 4, gradientStartColor, gradientEndColor, 1, Graphics.TOP);
    }

    public static void drawBackdrop(Graphics gfx) {
        // Full-screen vertical gradient used as the steady background in phase 1.
        drawGradient(gfx, 0, 0, screenWidth, screenHeight, 0x3693AD, 0x51B3CE, 2, Graphics.TOP);
    }

    public static void drawFade(Graphics gfx, int fadePercent) {
        // Both backdrop colours are blended with black by fadePercent, then drawn with the same
        // full-screen gradient as drawBackdrop.
        int endColor = blendColor(0x51B3CE, 0, fadePercent);
        int startColor = blendColor(0x3693AD, 0, fadePercent);

        drawGradient(gfx, 0, 0, screenWidth, screenHeight, startColor, endColor, 2, Graphics.TOP);
    }

    public static void drawCaption(Graphics gfx, String text, int offsetX) {
        // A tab fontHeight + 4 high at the top-right corner, 10 px wider than the text; offsetX
        // moves it right, and an offset of screenWidth puts it fully off-screen.
        int textWidth = drawText(null, text, 0, 0, 0);
        int x = screenWidth - textWidth - 10 + offsetX;

        gfx.setClip(0, 0, screenWidth, screenHeight);

        drawGradient(gfx, x, 0, textWidth + 10, fontHeight + 4, gradientStartColor, gradientEndColor, 1, Graphics.TOP);

        gfx.setColor(frameColor);
        gfx.drawLine(x, fontHeight + 4, x + textWidth + 9, fontHeight + 4);
        gfx.drawLine(x - 1, 0, x - 1, fontHeight + 3);

        drawText(gfx, text, screenWidth - 2 + offsetX, 0, Graphics.TOP | Graphics.RIGHT);
    }

    public static void drawArrow(Graphics gfx, int centerX, int centerY, int direction) {
        // Arrows are 9 by 6 px, or 13 by 8 on screens wider than 200; the interior is white and
        // the edges use frameColor.
        int arrowLength = 9;
        int arrowWidth = 6;
        int outlineColor = 0xFFFFFF;
        int fillColor = frameColor;

        if (screenWidth > 200) {
            arrowLength = 13;
            arrowWidth = 8;
        }

        int startX, startY, midX, midY, endX, endY;

        // 16 and 32 use a horizontal base: 32 has its base on top and its tip below, 16 the
        // reverse.
        if (direction == 16 || direction == 32) {
            startX = centerX - (arrowLength - 1) / 2 - 1;
            startY = centerY - arrowWidth / 2 + 1;

            gfx.setColor(outlineColor);
            if (direction == 32) {
                for (int i = 1; i < arrowWidth - 1; i++) {
                    gfx.drawLine(startX + i, startY + i, startX + arrowLength - i, startY + i);
                }
                gfx.setColor(fillColor);
                midX = startX + 1 + arrowLength / 2;
                gfx.drawLine(startX, startY, midX, startY + arrowWidth - 1);
                gfx.drawLine(startX + arrowLength + 1, startY, midX, startY + arrowWidth - 1);
            } else {
                startY = centerY + arrowWidth / 2 - 1;
                for (int i = 1; i < arrowWidth - 1; i++) {
                    gfx.drawLine(startX + i, startY - i, startX + arrowLength - i, startY - i);
                }
                gfx.setColor(fillColor);
                midX = startX + 1 + arrowLength / 2;
                gfx.drawLine(startX, startY, midX, startY - arrowWidth + 1);
                gfx.drawLine(startX + arrowLength + 1, startY, midX, startY - arrowWidth + 1);
            }
            endX = startX + arrowLength;
            endY = startY;
            gfx.drawLine(startX, startY, endX, endY);

        } else if (direction == 4 || direction == 8) {
            startX = centerX - arrowWidth / 2 + 1;
            startY = centerY - (arrowLength - 1) / 2 - 1;

            gfx.setColor(outlineColor);
            if (direction == 4) {
                for (int i = 1; i < arrowWidth - 1; i++) {
                    gfx.drawLine(startX + i, startY + i, startX + i, startY + arrowLength - i);
                }
                gfx.setColor(fillColor);
                midX = startX + arrowWidth - 1;
                midY = startY + 1 + arrowLength / 2;
                gfx.drawLine(midX, midY, startX, startY);
                gfx.drawLine(startX, startY + arrowLength + 1, midX, midY);
            } else {
                startX = centerX + arrowWidth / 2 - 1;
                for (int i = 1; i < arrowWidth - 1; i++) {
                    gfx.drawLine(startX - i, startY + i, startX - i, startY + arrowLength - i);
                }
                gfx.setColor(fillColor);
                midX = startX - arrowWidth + 1;
                midY = startY + 1 + arrowLength / 2;
                gfx.drawLine(startX, startY, midX, midY);
                gfx.drawLine(startX, startY + arrowLength + 1, midX, midY);
            }
            endX = startX;
            endY = startY + arrowLength;
            gfx.drawLine(startX, startY, endX, endY);
        }
    }

    public final void onKeyPressed(int keys, int keyCode) {
        // Keys are ignored while either animation runs.
        if (phase == 1) {
            // secret key sequences on this screen
            if (CatMain.instance.currentScreen == 6) {
                // goreCode is compared with keyCode only, while progressCode accepts a match in
                // either the keys bits or keyCode.
                if (keyCode == goreCode[goreCodeStep]) {
                    goreCodeStep++;
                } else {
                    goreCodeStep = 0;
                }
                if (goreCodeStep == goreCode.length) {
                    // Completing the sequence toggles the flag and starts matching from the first
                    // entry again.
                    CatMain.goreEnabled = !CatMain.goreEnabled;
                    goreCodeStep = 0;
                }
                if (keys == progressCode[progressCodeStep] || keyCode == progressCode[progressCodeStep]) {
                    progressCodeStep++;
                } else {
                    progressCodeStep = 0;
                }
                if (progressCodeStep == progressCode.length) {
                    // Sets progress to the number of score thresholds.
                    CatMain.progress = CatMain.scoreThresholds.length;
                    progressCodeStep = 0;
                }
            }

            // Bit 0x40 moves to the next row, wrapping to the top and resetting scrollTop after
            // the last row.
            if ((keys & 0x40) != 0) {
                selectedIndex++;
                if (selectedIndex >= itemCount) {
                    selectedIndex = 0;
                    scrollTop = 0;
                }
                if (selectedIndex - scrollTop >= visibleRows) {
                    scrollTop++;
                }
                if (itemTypes[selectedIndex] == 4) {
                    // Wrapped text rows are skipped while they are within the visible window;
                    // running past the end wraps the selection to row 0.
                    while (selectedIndex < itemCount && scrollTop + visibleRows > selectedIndex && itemTypes[selectedIndex] == 4) {
                        selectedIndex++;
                    }
                    if (selectedIndex >= itemCount) {
                        selectedIndex = 0;
                    }
                    if (selectedIndex - scrollTop < 0) {
                        scrollTop--;
                    }
                }
                // The listener hears each focus change together with the row's value, except on
                // level rows.
                if (itemTypes[selectedIndex] != 2) {
                    listener.handleInput(selectedIndex, itemValues[selectedIndex], false);
                }

            } else if ((keys & 2) != 0) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                    scrollTop = selectedIndex - visibleRows + 1;
                }
                if (selectedIndex - scrollTop < 0) {
                    scrollTop--;
                }
                if (itemTypes[selectedIndex] == 4) {
                    // Skips wrapped text rows upward, stopping at row 0 or at the top of the
                    // window.
                    while (selectedIndex > 0 && selectedIndex > scrollTop && itemTypes[selectedIndex] == 4) {
                        selectedIndex--;
                    }
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                        scrollTop = itemCount - visibleRows;
                    }
                    if (selectedIndex - scrollTop < 0) {
                        scrollTop--;
                    }
                }
                if (itemTypes[selectedIndex] != 2) {
                    listener.handleInput(selectedIndex, itemValues[selectedIndex], false);
                }

            } else if ((keys & 0x20) != 0) {
                switch (itemTypes[selectedIndex]) {
                    case 0:
                        // Plain rows forward these keys only when their value is 2.
                        if (itemValues[selectedIndex] == 2) {
                            listener.handleInput(selectedIndex, keys, false);
                        }
                        break;

                    case 2:
                        itemValues[selectedIndex]++;
                        // A level already at 5 stays there and sends no notification.
                        if (itemValues[selectedIndex] > 5) {
                            itemValues[selectedIndex] = 5;
                        } else {
                            listener.handleInput(selectedIndex, itemValues[selectedIndex], false);
                        }
                        break;

                    case 5:
                        itemValues[selectedIndex]++;
                        // Options wrap, e.g. with 3 names the value goes 2 to 0.
                        if (itemValues[selectedIndex] >= optionNames.length) {
                            itemValues[selectedIndex] = 0;
                        }

                        int index = itemValues[selectedIndex];
                        // The list is rebuilt as the option name row followed by its wrapped
                        // description rows; selectedIndex is left unchanged.
                        clearItems();
                        addItem(optionNames[index], 5, index);
                        addItem(optionTexts[index], 4, index);
                        listener.handleInput(selectedIndex, index, false);
                        break;
                }

            } else if ((keys & 4) != 0) {
                switch (itemTypes[selectedIndex]) {
                    case 0:
                        if (itemValues[selectedIndex] == 2) {
                            listener.handleInput(selectedIndex, keys, false);
                        }
                        break;

                    case 2:
                        itemValues[selectedIndex]--;
                        // A level never drops below 1 through keys and sends no notification when
                        // already at 1.
                        if (itemValues[selectedIndex] < 1) {
                            itemValues[selectedIndex] = 1;
                        } else {
                            listener.handleInput(selectedIndex, itemValues[selectedIndex], false);
                        }
                        break;

                    case 5:
                        itemValues[selectedIndex]--;
                        if (itemValues[selectedIndex] < 0) {
                            // Stepping below 0 wraps to the last option.
                            itemValues[selectedIndex] = optionNames.length - 1;
                        }

                        int index = itemValues[selectedIndex];
                        clearItems();
                        addItem(optionNames[index], 5, index);
                        addItem(optionTexts[index], 4, index);
                        listener.handleInput(selectedIndex, index, false);
                        break;
                }

            } else if ((keys & 0x100) != 0 || (keys & 0x2000) != 0) {
                switch (itemTypes[selectedIndex]) {
                    case 0:
                        // The confirm is stored and delivered by onUpdate once the exit animation
                        // ends.
                        phase = 2;
                        pendingKey = keys;
                        break;

                    case 1:
                        // Toggles between 0 and 1 and reports the new value as final.
                        itemValues[selectedIndex] = itemValues[selectedIndex] != 0 ? 0 : 1;
                        if (itemTypes[selectedIndex] != 2) {
                            listener.handleInput(selectedIndex, itemValues[selectedIndex], true);
                        }
                        break;

                    case 3:
                        // Bit 0x2000 forwards the key at once; a plain confirm on an unchosen
                        // radio clears all type 3 slots, chooses this one and reports it, and on a
                        // chosen radio does nothing.
                        if ((keys & 0x2000) != 0) {
                            listener.handleInput(selectedIndex, keys, true);
                        } else if (itemValues[selectedIndex] == 0) {
                            for (int i = itemValues.length; --i >= 0;) {
                                if (itemTypes[i] == 3) {
                                    itemValues[i] = 0;
                                }
                            }
                            itemValues[selectedIndex] = 1;
                            listener.handleInput(selectedIndex, keys, true);
                        }
                        break;

                    case 5:
                        // Option rows leave the list the same way as plain rows, delivering the
                        // key after the exit animation.
                        phase = 2;
                        pendingKey = keys;
                        break;
                }

            } else if ((keys & 0x4000) != 0 && canExitOnSelect) {
                phase = 2;
                pendingKey = keys;
            }

            // Repaints after every key handled in phase 1, even when nothing changed.
            repaintIfCurrent();
        }
    }

    public static void drawPanel(Graphics gfx, int x, int y, int w, int h, boolean rounded, int colorStart, int colorEnd, int direction, int borderColor) {
        // Gradient fills the interior inset by 1 px, and the border is drawn over its edge.
        gfx.setClip(0, 0, screenWidth, screenHeight);
        drawGradient(gfx, x + 1, y + 1, w - 1, h - 1, colorStart, colorEnd, 1, direction);
        drawBorder(gfx, x, y, w, h, rounded, borderColor);
    }

    private static void drawBorder(Graphics gfx, int x, int y, int w, int h, boolean rounded, int borderColor) {
        gfx.setColor(borderColor);
        gfx.setClip(0, 0, screenWidth, screenHeight);

        // Edges run from x to x + w and y to y + h, so the outline covers w + 1 by h + 1 px; the
        // rounded form cuts each corner and adds one inner dot.
        if (rounded) {
            gfx.drawLine(x + 2, y, x + w - 2, y);
            gfx.drawLine(x + 2, y + h, x + w - 2, y + h);
            gfx.drawLine(x, y + 2, x, y + h - 2);
            gfx.drawLine(x + w, y + 2, x + w, y + h - 2);

            gfx.fillRect(x + 1, y + 1, 1, 1);
            gfx.fillRect(x + w - 1, y + 1, 1, 1);
            gfx.fillRect(x + w - 1, y + h - 1, 1, 1);
            gfx.fillRect(x + 1, y + h - 1, 1, 1);
        } else {
            gfx.drawLine(x + 1, y, x + w - 1, y);
            gfx.drawLine(x + 1, y + h, x + w - 1, y + h);
            gfx.drawLine(x, y + 1, x, y + h - 1);
            gfx.drawLine(x + w, y + 1, x + w, y + h - 1);
        }
    }

    public static void fillPanel(Graphics gfx, int x, int y, int w, int h, boolean rounded, int fillColor, int borderColor) {
        // Solid version of drawPanel: a flat fill inside a 1 px inset, then the same border.
        gfx.setColor(fillColor);
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.fillRect(x + 1, y + 1, w - 1, h - 1);
        drawBorder(gfx, x, y, w, h, rounded, borderColor);
    }
}
