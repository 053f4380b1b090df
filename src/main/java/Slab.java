import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pogoable warning sign
 */
public final class Slab extends GameObject {

	private int baseY;
	private Image image;
	private int bonus = 15; // skip bonus
	private int cooldown = -1; // bonus cooldown

	public Slab(int x, Image image) { // constructor
		this.image = image;
		width = image.getWidth();
		height = image.getHeight();
		this.x = x;
		baseY = (500 - (height / 2));
		type = 5;
		points = GameObject.pointTable[type - 1];
	}

	public final boolean checkCollision(Ragdoll ragdoll) { // collision intersection
		int px = FixedMath.roundToInt(ragdoll.x);
		int py = FixedMath.roundToInt(ragdoll.y);
		if ((px > x) && (px < x + width) && (py > baseY)) { // inside area
			long verticalDelta = (ragdoll.y - ragdoll.prevY);
			if (verticalDelta > 0L) { // pogo detected
				StreetScene.current.spawnDust(5); // particles
				// Halving the implied velocity damps the ragdoll instead of bouncing it back up.
				ragdoll.prevY = (ragdoll.y + (verticalDelta >> 1)); // vertical bounce
				verticalDelta = (ragdoll.x - ragdoll.prevX);
				ragdoll.prevX = (ragdoll.x - (verticalDelta >> 1)); // horizontal bounce
				ragdoll.speed >>= 1; // halve speed
				// The slowdown applies every hit; only the score and the true result wait for the
				// cooldown to expire.
				if (cooldown > 0)
					return false; // out of charge
				cooldown = 2000;
				ragdoll.score += bonus; // score bonus
				return true;
			}
		}
		return false;
	}

	public final void draw(Graphics gfx, int scrollX, int scrollY) {
		int screenX = x - scrollX;
		if (screenX < -width || screenX > BitmapTextScreen.screenWidth)
			return; // outside bounds, don't draw
		BitmapTextScreen.drawImageRegion(gfx, image, // minimized rendering
				0, 0, width, height, screenX, baseY - scrollY, 0);
	}

	public final void update(long deltaUs) {
		// The cooldown counts down until it runs out, then stays there until the next hit.
		if (cooldown > 0)
			cooldown -= deltaUs;
	}

	public final void reset() {
	}

}
