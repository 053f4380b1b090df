/*
 * Draws one scenery piece from regions of a shared image, in one of three layouts chosen by type.
 * draw turns the world x into a screen x, wrapping it by worldWidth, stores it in screenX and
 * skips pieces that are off screen. The type helpers then read their region pairs from layout and
 * place each piece relative to screenX and the vertical offset. Types other than 1, 2 and 3 draw
 * nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tree {
    private int type;
    private Image image;
    private int worldX;
    /**
     * Screen x from the latest draw; the helpers read it, so draw must set it first.
     */
    private int screenX = 0;
    // image regions packed as (x << 16 | y), (width << 16 | height) pairs
    private static final int[] layout;

    static {
        layout = new int[] { 0x00000000, 0x00630078, 0x00000077, 0x005E003F, 0x000000B7, 0x005A002B, 0x000000E2, 0x00500046, 0x00630000, 0x00370052, 0x005E0063, 0x00350051, 0x005A00B4, 0x003C0075 };
    }

    public Tree(final int worldX, final Image image, final int type) {
        this.type = type;
        this.image = image;
        this.worldX = worldX;
    }

    public final void draw(final Graphics graphics, int cameraX, final int cameraY, final int worldWidth, final int worldHeight) {
        // Wraps by one worldWidth; for example, worldX 50, cameraX 1000 and worldWidth 1200 give
        // -950, which becomes 250.
        if ((cameraX = this.worldX - cameraX) < -160) {
            cameraX += worldWidth;
        } else if (cameraX > worldWidth) {
            cameraX -= worldWidth;
        }
        this.screenX = cameraX;
        // Skipped when past the right edge screenWidth or more than 160 px to the left.
        if (cameraX > BitmapTextScreen.screenWidth || cameraX < -160) {
            return;
        }
        switch (this.type) {
            case 1: {
                this.drawType1(graphics, cameraY);
                return;
            }
            case 2: {
                this.drawType2(graphics, cameraY);
                return;
            }
            case 3: {
                this.drawType3(graphics, cameraY);
                break;
            }
        }
    }

    private void drawType1(final Graphics graphics, final int offsetY) {
        final int pos = Tree.layout[0];
        final int size = Tree.layout[1];
        // The piece is bottom-aligned: a region of height h is drawn with its top at 450 - h, so
        // its bottom lies 50 above 500, before offsetY is subtracted.
        BitmapTextScreen.drawImageRegion(graphics, this.image, pos >>> 16, pos & 0xFFFF, size >>> 16, size & 0xFFFF, this.screenX, 500 - (size & 0xFFFF) - 50 - offsetY, 0);
    }

    private void drawType3(final Graphics graphics, final int offsetY) {
        final int pos0 = Tree.layout[12];
        final int size0 = Tree.layout[13];
        final int pos1 = Tree.layout[10];
        final int size1 = Tree.layout[11];
        final int pos2 = Tree.layout[8];
        final int size2 = Tree.layout[9];
        BitmapTextScreen.drawImageRegion(graphics, this.image, pos0 >>> 16, pos0 & 0xFFFF, size0 >>> 16, size0 & 0xFFFF, this.screenX + 41, 500 - (size0 & 0xFFFF) - 50 - offsetY, 0);
        // The left and right pieces take their top from the middle piece's height, while the first
        // piece at +41 uses its own height.
        final int baseY = 500 - (size1 & 0xFFFF) - 50;
        BitmapTextScreen.drawImageRegion(graphics, this.image, pos1 >>> 16, pos1 & 0xFFFF, size1 >>> 16, size1 & 0xFFFF, this.screenX, baseY - offsetY, 0);
        BitmapTextScreen.drawImageRegion(graphics, this.image, pos2 >>> 16, pos2 & 0xFFFF, size2 >>> 16, size2 & 0xFFFF, this.screenX + 89, baseY - offsetY, 0);
    }

    private void drawType2(final Graphics graphics, final int offsetY) {
        final int pos0 = Tree.layout[2];
        final int size0 = Tree.layout[3];
        final int pos1 = Tree.layout[4];
        final int size1 = Tree.layout[5];
        final int pos2 = Tree.layout[6];
        final int size2 = Tree.layout[7];
        // All three pieces take their top from the first piece's height, and the second and third
        // are raised a further 22 and 3 px.
        final int baseY = 500 - (size0 & 0xFFFF) - 50;
        BitmapTextScreen.drawImageRegion(graphics, this.image, pos0 >>> 16, pos0 & 0xFFFF, size0 >>> 16, size0 & 0xFFFF, this.screenX, baseY - offsetY, 0);
        BitmapTextScreen.drawImageRegion(graphics, this.image, pos1 >>> 16, pos1 & 0xFFFF, size1 >>> 16, size1 & 0xFFFF, this.screenX + 32, baseY - offsetY - 22, 0);
        BitmapTextScreen.drawImageRegion(graphics, this.image, pos2 >>> 16, pos2 & 0xFFFF, size2 >>> 16, size2 & 0xFFFF, this.screenX + 72, baseY - offsetY - 3, 0);
    }
}
