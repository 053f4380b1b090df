/*
 * Models a fixed obstacle that a ragdoll bounces off in three zones: a slanted left edge with a
 * low step under it, a flat top, and a slanted right edge with the side below it. checkCollision
 * compares the ragdoll's current and previous fixed-point positions, rewrites them so the implied
 * velocity is reflected and damped, scales speed by friction, spawns dust, adds a score bonus and
 * marks the zone struck. draw paints an overlay for each marked zone. The marks persist until
 * reset, so each zone reports true only on its first contact.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Paddle extends GameObject
{
    // Each entry packs an image region as x, y, width and height bytes.
    public static final int[] regions = new int[]
    {0x491F, 0x151F160C, 0x1F150D, 0x2B1F090A};

    /**
     * Screen y of the paddle's upper edge; the constructor sets it to 500 minus the height, so the
     * bottom edge sits at 500.
     */
    private int top;

    private SpriteSheet indicator;

    private Image image;

    /**
     * Set to -1 whenever checkCollision ends without a bounce, lowered by frame time in update,
     * and zeroed by reset.
     */
    private int timer = 0;

    /**
     * Where each zone's overlay is drawn, relative to the paddle's top-left corner.
     */
    private int leftOffsetX = 8;
    private int leftOffsetY = 5;

    private int topOffsetX = 34;
    private int topOffsetY = 1;

    private int rightOffsetX = 58;
    private int rightOffsetY = 3;

    /**
     * With these defaults the left slant spans x+23 to x+33, the flat top x+33 to x+58, and the
     * right slant starts at x+58.
     */
    private int zoneOffset = 23;

    /**
     * hitDepth is the vertical drop of the left slant; hitBand is the depth of the band in which
     * the right slant is tested.
     */
    private int hitDepth = 10;
    private int zoneWidth = 10;
    private int hitWidth = 25;
    private int hitBand = 13;

    /**
     * The ratio five tenths; every bounce multiplies ragdoll.speed by it.
     */
    private static final long friction = FixedMath.divideFixed(5L, 10L);
    
    private boolean leftHit = false;

    private boolean topHit = false;

    private boolean rightHit = false;

    /**
     * Added to ragdoll.score on every bounce, including repeat hits that return false.
     */
    private int bonus = 3;

    public Paddle(int x, Image image, SpriteSheet indicator)
    {
        this.image = image;
        this.indicator = indicator;
        this.x = x;
        top = 500 - (regions[0] & 0xFF);
        // Width is the third byte and height the low byte of regions[0], matching the packing used
        // in draw.
        width = (regions[0] >> 8) & 0xFF;
        height = regions[0] & 0xFF;
        type = 6;
        points = pointTable[type - 1];
    }

    public final boolean checkCollision(Ragdoll ragdoll)
    {
        int hitX = FixedMath.roundToInt(ragdoll.x);
        int hitY = FixedMath.roundToInt(ragdoll.y);

        // Comparisons are strict, so a ragdoll exactly on the left or right edge, or on the top
        // line, is outside.
        if (hitX > x && hitX < x + width && hitY > top)
        {
            // The flat top bounces only while y is increasing, so a ragdoll rising through it
            // falls to the later checks.
            if (hitX >= x + zoneOffset + zoneWidth && hitX <= x + zoneOffset + zoneWidth + hitWidth && ragdoll.y - ragdoll.prevY > 0L)
            {
                // Velocity is implied by position minus previous position. Setting prevY = y - reboundY
                // reverses the vertical velocity at two thirds of its size and keeps two thirds of
                // the horizontal velocity.
                long reboundY = -(ragdoll.y - ragdoll.prevY) * 2L / 3L;
                long keptX = (ragdoll.x - ragdoll.prevX) * 2L / 3L;
                ragdoll.y = ragdoll.prevY;
                ragdoll.prevY = ragdoll.y - reboundY;
                ragdoll.prevX = ragdoll.x - keptX;
                ragdoll.speed = FixedMath.multiplyFixed(ragdoll.speed, friction);
                StreetScene.current.spawnDust(3);
                ragdoll.score += bonus;

                // A repeat hit still bounces and scores but reports false, so the caller sees each
                // zone once until reset.
                if (topHit)
                {
                    return false;
                }
                
                topHit = true;

                return true;
            }
            else if (hitX > x + zoneOffset && hitX < x + zoneOffset + zoneWidth)
            {
                // Reflect the velocity off the slanted left edge
                long[] leftNormal = FixedMath.normalizeComponents(FixedMath.toFixed(-hitDepth), FixedMath.toFixed(-zoneWidth));

                // The dot product of the normal with the vector from the slant's lower end (x+23,
                // top+10) to the ragdoll is negative only on the paddle's side of the slant line.
                if (FixedMath.dotProduct(leftNormal, FixedMath.normalizeComponents(ragdoll.x - FixedMath.toFixed(x + zoneOffset), ragdoll.y - FixedMath.toFixed(top + hitDepth))) < 0L)
                {
                    long dampedX = (ragdoll.x - ragdoll.prevX) * 2L / 3L;
                    long dampedY = (ragdoll.y - ragdoll.prevY) * 2L / 3L;
                    long[] projection = FixedMath.projectVector(dampedX, dampedY, leftNormal[0], leftNormal[1]);
                    ragdoll.x = ragdoll.prevX;
                    ragdoll.y = ragdoll.prevY;
                    // Standard reflection v - 2(v·n)n of the damped velocity; with x set to the
                    // old prevX, subtracting it from prevX makes the new implied velocity exactly
                    // the reflected vector.
                    long reflectedX = dampedX - 2L * projection[0];
                    long reflectedY = dampedY - 2L * projection[1];
                    ragdoll.prevX -= reflectedX;
                    ragdoll.prevY -= reflectedY;
                    ragdoll.speed = FixedMath.multiplyFixed(ragdoll.speed, friction);
                    StreetScene.current.spawnDust(3);
                    ragdoll.score += bonus;

                    if (leftHit)
                    {
                        return false;
                    }
                    
                    leftHit = true;

                    return true;
                }
            }

            // Below the left slant, at least hitDepth under the top and left of x+33, the step
            // bounces vertically like the top and counts as a left hit.
            if (hitY > top + hitDepth && hitX < x + zoneOffset + zoneWidth)
            {
                long reboundY = -(ragdoll.y - ragdoll.prevY) * 2L / 3L;
                long keptX = (ragdoll.x - ragdoll.prevX) * 2L / 3L;
                ragdoll.y = ragdoll.prevY;
                ragdoll.prevY = ragdoll.y - reboundY;
                ragdoll.prevX = ragdoll.x - keptX;
                ragdoll.speed = FixedMath.multiplyFixed(ragdoll.speed, friction);
                StreetScene.current.spawnDust(3);
                ragdoll.score += bonus;

                if (leftHit)
                {
                    return false;
                }
                
                leftHit = true;

                return true;
            }

            if (hitY < top + hitBand)
            {
                // Reflect the velocity off the slanted right edge. Its normal points up and out
                // of the paddle, and only a ragdoll right of the slant's top end can cross it.
                long[] rightNormal = FixedMath.normalizeComponents(FixedMath.toFixed(hitBand), FixedMath.toFixed(zoneOffset + zoneWidth + hitWidth - width));

                // If this test fails, control leaves the outer block and reaches the no-hit path
                // below, with no bounce.
                if (hitX > x + zoneOffset + zoneWidth + hitWidth && FixedMath.dotProduct(rightNormal, FixedMath.normalizeComponents(ragdoll.x - FixedMath.toFixed(x + zoneOffset + zoneWidth + hitWidth), ragdoll.y - FixedMath.toFixed(top))) < 0L)
                {
                    long dampedX = (ragdoll.x - ragdoll.prevX) * 2L / 3L;
                    long dampedY = (ragdoll.y - ragdoll.prevY) * 2L / 3L;
                    long[] projection = FixedMath.projectVector(dampedX, dampedY, rightNormal[0], rightNormal[1]);
                    ragdoll.x = ragdoll.prevX;
                    ragdoll.y = ragdoll.prevY;
                    long reflectedX = dampedX - 2L * projection[0];
                    long reflectedY = dampedY - 2L * projection[1];
                    ragdoll.prevX -= reflectedX;
                    ragdoll.prevY -= reflectedY;
                    ragdoll.speed = FixedMath.multiplyFixed(ragdoll.speed, friction);
                    StreetScene.current.spawnDust(3);
                    ragdoll.score += bonus;
                    if (rightHit)
                    {
                        return false;
                    }
                
                    rightHit = true;

                    return true;
                }
            }
            else
            {
                // Any other contact at least hitBand below the top is treated as the right side:
                // horizontal velocity is reversed at two thirds, vertical kept at two thirds.
                long reboundX = -(ragdoll.x - ragdoll.prevX) * 2L / 3L;
                long keptY = (ragdoll.y - ragdoll.prevY) * 2L / 3L;
                // Places the ragdoll at the right edge or at prevX, whichever is larger, so it
                // ends outside the paddle.
                ragdoll.x = ragdoll.prevX < FixedMath.toFixed(x + width) ? FixedMath.toFixed(x + width) : ragdoll.prevX;
                ragdoll.prevX = ragdoll.x - reboundX;
                ragdoll.prevY = ragdoll.y - keptY;
                ragdoll.speed = FixedMath.multiplyFixed(ragdoll.speed, friction);
                StreetScene.current.spawnDust(3);
                ragdoll.score += bonus;

                if (rightHit)
                {
                    return false;
                }
                
                rightHit = true;

                return true;
            }
        }

        // Reached when the ragdoll is outside the box or inside a right-slant band it has not
        // crossed.
        timer = -1;
        
        return false;
    }

    public final void draw(Graphics g, int x, int y)
    {
        // Converts world coordinates to screen coordinates by subtracting the camera offset passed
        // in.
        x = this.x - x;
        y = top - y;
        int region = regions[0];

        // Unpacks source x, y, width and height from the four bytes; >>> keeps the top byte
        // positive.
        BitmapTextScreen.drawImageRegion(g, image, region >>> 24, (region >> 16) & 0xFF, (region >> 8) & 0xFF, region & 0xFF, x, y, 0);

        // Both indicator copies always use frame 0, at fixed points 23 pixels below the paddle's
        // top edge.
        indicator.setFrame(0);

        indicator.setPosition(x + 12, y + 23);
        indicator.draw(g);
        indicator.setPosition(x + 51, y + 23);
        indicator.draw(g);

        int overlay;
        if (leftHit)
        {
            overlay = regions[1];
            BitmapTextScreen.drawImageRegion(g, image, overlay>>>24, ((overlay >> 16) & 0xff), ((overlay >> 8) & 0xff), (overlay & 0xff), x + leftOffsetX, y + leftOffsetY, 0);
        }

        if (topHit)
        {
            overlay = regions[2];
            BitmapTextScreen.drawImageRegion(g, image, overlay>>>24, ((overlay >> 16) & 0xff), ((overlay >> 8) & 0xff), (overlay & 0xff), x + topOffsetX, y + topOffsetY, 0);
        }

        if (rightHit)
        {
            overlay = regions[3];
            BitmapTextScreen.drawImageRegion(g, image, overlay>>>24, ((overlay >> 16) & 0xff), ((overlay >> 8) & 0xff), (overlay & 0xff), x + rightOffsetX, y + rightOffsetY, 0);
        }
    }

    public final void update(long frameTime)
    {
        // The long difference is cast to int, so a very large frameTime wraps the timer.
        timer = (int) (timer - frameTime);
    }

    public final void reset()
    {
        // Clears the marks so every zone can report its first hit again.
        leftHit = topHit = rightHit = false;
        timer = 0;
    }
}
