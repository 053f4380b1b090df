import javax.microedition.lcdui.Graphics;

/**
 * Pogoable trampoline
 */
public final class Bouncer extends GameObject {

	private SpriteSheet sheet;
	private int baseY;
	private int frame = 0; // current frame
	private int nextFrame = 0; // next frame
	private long timer = Long.MAX_VALUE; // interpolation timer

	public Bouncer(int x, SpriteSheet sheet) { // constructor
		this.x = x; // level location
		this.sheet = sheet; // set spritesheet
		this.width = sheet.frameWidth; // sprite width
		this.height = sheet.frameHeight; // sprite height
		baseY = (500 - (height / 2)); // set image row
		type = 8;
		points = GameObject.pointTable[type - 1];
	}

	public final boolean checkCollision(Ragdoll ragdoll) { // collision intersection
		int px = FixedMath.roundToInt(ragdoll.x);
		int py = FixedMath.roundToInt(ragdoll.y);
		// Only the lower two thirds of the sprite react, so the ragdoll must sink in before
		// bouncing.
		if ((px > x) && (px < x + width) && (py > baseY + (height / 3)) &&
				(py < baseY + height)) { // inside rect
			long verticalDelta = (ragdoll.y - ragdoll.prevY);
			if (verticalDelta > 0L) { // pogo detected
				StreetScene.current.spawnDust(3); // particles
				if (verticalDelta < 0x50000L)
					verticalDelta = 0x50000L; // minimum bounce
				// The bounce adds a fixed five units per step on top of the reflected fall speed,
				// making Bouncer launch harder than Rock or Chomper.
				ragdoll.prevY = (ragdoll.y + verticalDelta + 0x50000L); // vertical bounce
				verticalDelta = (ragdoll.x - ragdoll.prevX);
				if (Math.abs(verticalDelta) < 0x40000L)
					ragdoll.prevX = ragdoll.x - (verticalDelta < 0 ? -0x40000L : 0x40000L); // set minimum speed
				frame = 1; // next frame
				nextFrame = 2; // next frame
				timer = 200L; // timer
				return true;
			}
		}
		return false;
	}

	public final void draw(Graphics gfx, int scrollX, int scrollY) {
		int screenX = x - scrollX;
		if (screenX < -width || screenX > BitmapTextScreen.screenWidth)
			return; // outside bounds, don't draw
		sheet.setPosition(x - scrollX, baseY - scrollY); // ground alignment
		sheet.setFrame(frame); // set index
		sheet.draw(gfx); // draw image
	}

	public final void update(long deltaUs) { // advance animation
		timer -= deltaUs;
		if (timer < 0L) { // update timers
			// After one 200 tick the pressed frame shows; the next timeout returns to frame 0, and
			// it then repeats every 400 while staying at frame 0.
			frame = nextFrame; // previous frame
			nextFrame = 0;
			timer = 400L;
		}
	}

	public final void reset() { // reset state
		frame = 0;
		nextFrame = 0;
		timer = Long.MAX_VALUE;
	}

}
