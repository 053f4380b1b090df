/*
 * A street obstacle that the ragdoll bounces off. checkCollision tests the ragdoll's whole-unit
 * position against the object's box. On a hit it rewrites the ragdoll's previous position to push
 * it, adds the bonus to its score and starts the cooldown. update counts the cooldown down by the
 * elapsed time and derives the animation frame from it, and draw uses that frame to pick the
 * overlay region and its offset. reset ends the cooldown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GrannyObject extends GameObject {
    private int baseY;
    private int bonus;
    /**
     * Length of one animation step, in the same units as update's elapsed; a hit sets cooldown to
     * four of these.
     */
    private int cooldownUnit;
    private Image normalImage;
    private Image bounceImage;
    // source regions packed as x, y, width, height bytes
    private int[] frameRegions;
    public int cooldown;
    public int frame;
    private int[] frameOffsets;

    public GrannyObject(final int x, final Image normalImage, final Image bounceImage) {
        this.bonus = 3;
        this.cooldownUnit = 100;
        this.frameRegions = new int[] { 0x50000D21, 0x3B001521, 0x0F001521, 0x00000F21, 0x24001721 };
        this.cooldown = 0;
        this.frame = 0;
        this.frameOffsets = new int[] { 30, 17, 29, 14, 29, -7, 16, -5, 20, 17 };
        this.bounceImage = bounceImage;
        this.normalImage = normalImage;
        this.x = x;
        // Top edge of the drawn image, placed so that two thirds of its height sit above 500; a
        // height of 60 gives 460. It is also the hit line in checkCollision.
        this.baseY = 500 - normalImage.getHeight() * 2 / 3;
        this.width = normalImage.getWidth();
        this.height = normalImage.getHeight();
        this.type = 9;
        this.points = GameObject.pointTable[this.type - 1];
    }

    public final boolean checkCollision(final Ragdoll ragdoll) {
        final int ragdollX = FixedMath.toInt(ragdoll.x);
        final int ragdollY = FixedMath.toInt(ragdoll.y);
        // A hit needs the ragdoll strictly inside the horizontal span, below baseY, and no
        // cooldown left, so one contact counts once per cooldown.
        if (ragdollX > this.x && ragdollX < this.x + this.width && ragdollY > this.baseY && this.cooldown <= 0) {
            StreetScene.current.spawnDust(3);
            long dx = ragdoll.x - ragdoll.prevX;
            long dy = ragdoll.y - ragdoll.lastY;
            // dy is forced to zero or less; moving right (dx > 0) zeroes both, so only the impulse
            // applies.
            if (dy > 0L) {
                dy = -dy;
            }
            if (dx > 0L) {
                dx = 0L;
                dy = 0L;
            }
            long impulse = 327680L;
            switch (CatMain.instance.catIndex) {
                case 1:
                    impulse *= 2L;
                    break;
                case 2:
                    impulse *= 3L;
                    break;
                default:
                    break;
            }
            // After this, x - prevX equals dx - impulse and y - prevY equals dy - impulse; with
            // catIndex 2 the impulse is 983040, three times the base.
            ragdoll.prevX = ragdoll.x + impulse - dx;
            ragdoll.prevY = ragdoll.y + impulse - dy;
            this.cooldown = this.cooldownUnit * 4;
            ragdoll.score += this.bonus;
            return true;
        }
        return false;
    }

    public final void draw(final Graphics graphics, final int cameraX, final int cameraY) {
        // Culled when more than width + 33 px left of the camera or past screenWidth.
        if (this.x - cameraX < -this.width - 33 || this.x - cameraX > BitmapTextScreen.screenWidth) {
            return;
        }
        BitmapTextScreen.drawImageRegion(graphics, this.normalImage, 0, 0, this.normalImage.getWidth(), this.normalImage.getHeight(), this.x - cameraX, this.baseY - cameraY, 0);
        final int region = this.frameRegions[this.frame];
        // The packed int is split by shifts into x, y, width and height bytes, and the frame's
        // offset pair places that piece relative to the base image.
        BitmapTextScreen.drawImageRegion(graphics, this.bounceImage, region >>> 24, region >> 16 & 0xFF, region >> 8 & 0xFF, region & 0xFF, this.x - cameraX + this.frameOffsets[this.frame * 2], this.baseY - cameraY + this.frameOffsets[this.frame * 2 + 1], 0);
    }

    public final void update(final long elapsed) {
        this.cooldown = (int) (this.cooldown - elapsed);
        // With cooldownUnit 100, cooldown 350 gives 4 - 3 % 4 = 1, 250 gives 2, 150 gives 3 and 50
        // gives 4, then 0 once it runs out; frame stays in 0..4, matching the five regions and
        // five offset pairs.
        this.frame = ((this.cooldown <= 0) ? 0 : (4 - this.cooldown / this.cooldownUnit % 4));
    }

    public final void reset() {
        // A negative cooldown allows the next hit at once and makes update show frame 0.
        this.cooldown = -1;
    }
}
