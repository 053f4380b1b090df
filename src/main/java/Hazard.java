import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hit detonator
 */
public final class Hazard extends GameObject {

	private int baseY;
	private Image image;

	public int[] regions; // packed frame regions
	private int state = 0; // current state
	private int nextState = 0; // next state
	private long timer = Long.MAX_VALUE; // refresh interval
	public int lift = 0; // lift position
	private int hitBoost = 6; // hit score bonus
	private int drawOffset = 5;

	public Hazard(int x, Image image, int[] regions) { // constructor
		this.image = image;
		this.regions = regions;

		// The first region packs the resting frame as source x, y, width, height in one
		// byte each, so width and height come from its low two bytes.
		int restRegion = regions[0];
		width = (restRegion >> 8) & 0xFF;
		height = restRegion & 0xFF;
		type = 7;
		this.x = x;
		// 500 is the ground line shared by every object; the body is centred on it.
		baseY = (500 - (height >> 1)); // centre
		points = GameObject.pointTable[type - 1]; // points
	}

	public final boolean checkCollision(Ragdoll ragdoll) { // collision intersection
		int px = FixedMath.roundToInt(ragdoll.x);
		int py = FixedMath.roundToInt(ragdoll.y);
		int hitMargin = ragdoll.halfSize;
		if ((px > x-hitMargin) && (px < x+width+hitMargin) &&
				(py > baseY-hitMargin) && (py < baseY+height+hitMargin)) { // inside rect
			// Ragdoll positions are 16.16 fixed point and velocity is implied by the gap between
			// current and previous position, so y minus prevY is the downward speed.
			long verticalDelta = (ragdoll.y - ragdoll.prevY);
			if (verticalDelta > 0L) { // pogo detected
				StreetScene.current.spawnDust(4); // particles
				
				// 0x70000 is seven units per step, so every hit sends the ragdoll up at least that
				// fast.
				if (Math.abs(verticalDelta) < 0x70000L)
					verticalDelta = 0x70000L; // set minimum speed
				// Moving prevY below y reverses the implied velocity; the extra 0x70000 makes the
				// bounce faster than the fall.
				ragdoll.prevY = ragdoll.y + verticalDelta + 0x70000L;
				verticalDelta = ragdoll.x - ragdoll.prevX;
				if (Math.abs(verticalDelta) < 0x40000L)
					ragdoll.prevX = ragdoll.x - (verticalDelta < 0 ? -0x40000L : 0x40000L); // set minimum speed
				// States 1 then 2 play the trigger frames, then update cycles the overlay through
				// 3 and 4.
				state = 1; // toggle
				nextState = 2; // next frame	
				timer = 200L; // refresh time
				
				ragdoll.bonus += 100; // bonus
				
				lift++;
				ragdoll.score += hitBoost;
				return true;
			}
		}
		return false;
	}

	public final void draw(Graphics gfx, int scrollX, int scrollY) {
		int screenX = x - scrollX;
		// The seventh region's low byte is the widest overlay, used as the cull margin on
		// both sides.
		if (screenX < -(regions[6] & 0xFF) || screenX > (BitmapTextScreen.screenWidth+(regions[6]&0xFF)))
			return; // outside bounds, don't draw
		switch (state) {
			default: break; // no body frame
			case 0: // resting state
				BitmapTextScreen.drawImageRegion(gfx, image,
						regions[0] >>> 24, (regions[0] >> 16) & 0xFF, (regions[0] >> 8) & 0xFF, regions[0] & 0xFF,
						x - scrollX, baseY - scrollY, 0);
				break; // done
			case 1: // intermediate state
				BitmapTextScreen.drawImageRegion(gfx, image,
						regions[1] >>> 24, (regions[1] >> 16) & 0xFF, (regions[1] >> 8) & 0xFF, regions[1] & 0xFF,
						x + width - ((regions[1] >> 8) & 0xFF) - scrollX,
						baseY + height - (regions[1] & 0xFF) - scrollY, 0);
				break; // done
			case 2: // states 2 to 5 add an overlay frame
			case 3:
			case 4:
			case 5:
				BitmapTextScreen.drawImageRegion(gfx, image,
						regions[1] >>> 24, (regions[1] >> 16) & 0xFF, (regions[1] >> 8) & 0xFF, regions[1] & 0xFF,
						x + width - ((regions[1] >> 8) & 0xFF) - scrollX,
						baseY + height - (regions[1] & 0xFF) - scrollY, 0);
				BitmapTextScreen.drawImageRegion(gfx, image,
						regions[state + 2] >>> 24, (regions[state + 2] >> 16) & 0xFF, (regions[state + 2] >> 8) & 0xFF, regions[state + 2] & 0xFF,
						x - (((regions[state + 2] >> 8) & 0xFF) - width >> 1) - scrollX,
						baseY - (regions[state + 2] & 0xFF) - scrollY + drawOffset, 0);
				break; // done
		}
		if (lift > 0) { // draw lift object
			BitmapTextScreen.drawImageRegion(gfx, image,
					regions[2] >>> 24, (regions[2] >> 16) & 0xFF, (regions[2] >> 8) & 0xFF, regions[2] & 0xFF, x - scrollX,
					baseY - scrollY - lift, 0);
		}
	}

	public final void update(long deltaUs) { // advance animation
		timer -= deltaUs;
		if (timer < 0L) { // update timers
			state = nextState;
			timer = 200L;
			// nextState runs 2, 3, 4 and then wraps between 3 and 4, so state never reaches 5 from
			// here.
			if (++nextState >= 5)
				nextState = 3; // idle state
		}
		if (lift > 0) { // update idle lift object
			// The lift only rises after a first hit, and it never falls until reset.
			lift += deltaUs / 5L;
		}
	}

	public final void reset() { // reset state
		state = 0;
		nextState = 0;
		timer = Long.MAX_VALUE;
		lift = 0;
	}

}
