/*
 * A still ground obstacle drawn from its whole image that bounces a ragdoll landing on it; it
 * keeps no state, so update and reset do nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Rock extends GameObject {
	
	public int baseY; // ground alignment
	private Image image; // sprite image

	public Rock(int posX, Image image) { // constructor
		this.image = image;
		x = posX;
		type = 2;
		width = image.getWidth();
		height = image.getHeight();
		baseY = (500 - (height / 2)); // ground alignment
		points = GameObject.pointTable[type - 1];
	}

	public final boolean checkCollision(Ragdoll ragdoll) { // collision intersection
		int px = FixedMath.roundToInt(ragdoll.x);
		int py = FixedMath.roundToInt(ragdoll.y);
		// The ragdoll's rounded point must lie past x, up to x + width inclusive and below baseY,
		// and only downward motion (y grown since prevY) counts.
		if ((px > x) && (px <= x + width) && (py > baseY)) { // inside area
			long verticalDelta = (ragdoll.y - ragdoll.prevY);
			if (verticalDelta > 0L) { // pogo detected
				StreetScene.current.spawnDust(2); // particles
				if (Math.abs(verticalDelta) < 0x20000L)
					verticalDelta = 0x20000L; // set minimum speed
				// Taking y - prevY as the step, this reverses it and adds one unit: a step of 3.0
				// (0x30000) becomes -4.0, and a step under 2.0 is first raised to 2.0.
				ragdoll.prevY = (ragdoll.y + verticalDelta + 0x10000L);
				verticalDelta = (ragdoll.x - ragdoll.prevX);
				if (Math.abs(verticalDelta) < 0x10000L)
					ragdoll.prevX = ragdoll.x - (verticalDelta < 0 ? -0x10000L : 0x10000L); // set minimum speed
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
				0, 0, width, height, x - scrollX, baseY - scrollY, 0);
	}

	public final void update(long deltaUs) {
	}

	public final void reset() {
	}

}
