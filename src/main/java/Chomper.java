import javax.microedition.lcdui.Graphics;

public final class Chomper extends GameObject {

	private SpriteSheet sheet; // sprite object
	public int baseY; // ground alignment
	public int frame = 0; // current frame
	public int timer = -1; // refresh interval
	public int period = 200; // refresh period
	private int bonus = 3; // stomp bonus

	public Chomper(int x, SpriteSheet sheet) { // constructor
		this.sheet = sheet;
		this.x = x;
		width = this.sheet.frameWidth;
		height = this.sheet.frameHeight;
		baseY = (500 - (height / 2));
		type = 4;
		points = GameObject.pointTable[type - 1]; // points
	}

	public final boolean checkCollision(Ragdoll ragdoll) { // collision intersection
		int px = FixedMath.roundToInt(ragdoll.x);
		int py = FixedMath.roundToInt(ragdoll.y);
		if ((px > x) && (px < x + width) && (py > baseY)) { // inside area
			long verticalDelta = (ragdoll.y - ragdoll.prevY);
			if (verticalDelta > 0L) { // pogo detected
				StreetScene.current.spawnDust(2); // particles
				if (verticalDelta < 0x20000L)
					verticalDelta = 0x20000L; // set minimum speed
				ragdoll.prevY = (ragdoll.y + verticalDelta + 0x10000L);
				verticalDelta = (ragdoll.x - ragdoll.prevX);
				if (Math.abs(verticalDelta) < 0x10000L)
					ragdoll.prevX = ragdoll.x - (verticalDelta < 0 ? -0x10000L : 0x10000L); // set minimum speed
				// Two periods on the timer give the chomp frames 2, 1, 0, 2, 1, 0 before resting.
				timer = 2 * period; // refresh time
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
		sheet.setFrame(frame); // set index
		sheet.setPosition(x - scrollX, baseY - scrollY); // ground alignment
		sheet.draw(gfx); // blit frame
	}

	public final void update(long deltaUs) {
		timer -= deltaUs; // advance animation
		// Frame runs 2 down to 0 every period while the timer is positive, and is 0 once it runs
		// out.
		frame = timer < 0 ? 0 : (timer * 3 / period) % 3; // set frame
	}

	public final void reset() {
		timer = -1; // reset state
	}

}
