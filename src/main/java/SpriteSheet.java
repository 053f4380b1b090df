/*
 * Cuts an image into a grid of equal frames and draws one at the position inherited from Position.
 * setImage checks that the frame size divides the image, derives columns and rows, and builds the
 * default sequence 0 to columns*rows-1 when needed. setFrame picks a sequence entry, which draw
 * maps row-major to a cell.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet extends Position {

	private Image image = null; // image source
	private int[] frameIndices = null; // animation frames
	public int frameIndex = 0;
	private int columns = 0; // horizontal count
	private int rows = 0; // vertical count

	/* Constructor */

	public SpriteSheet(Image image) throws NullPointerException {
		// The frame is the whole image, giving one column, one row and the sequence {0}.
		this(image, image.getWidth(), image.getHeight()); 
	}

	public SpriteSheet(Image image, int frameWidth, int frameHeight) // all-inclusive constructor
			throws NullPointerException, IllegalArgumentException {
		setImage(image, frameWidth, frameHeight); // frame bounds checking
	}

	/* Methods */

	public final void draw(Graphics gfx) // draw setpiece
			throws NullPointerException {
		// Frame numbers map row-major into the grid.
		BitmapTextScreen.drawImageRegion(gfx, image, // blit to screen
				((frameIndices[frameIndex] % columns) * frameWidth),
				((frameIndices[frameIndex] / columns) * frameHeight),
				frameWidth, frameHeight, posX, posY, Graphics.TOP | Graphics.LEFT);
	}

	public final void setFrame(int frameIndex) // sequence number
			throws IndexOutOfBoundsException {
		// The check is against the sequence length, not the number of grid cells.
		if ((frameIndex < 0) || (frameIndex >= frameIndices.length))
			throw new IndexOutOfBoundsException();
		this.frameIndex = frameIndex;
	}
	
	private void setFrameIndices(int[] animation) // animation frames
			throws ArrayIndexOutOfBoundsException {
		if (animation != null) {
			int i;
			for (i = 0; i < animation.length; i++) {
				// Each entry must name a grid cell; an empty array passes the loop with i at 0 and
				// is then refused.
				if ((animation[i] < 0) || (animation[i] >= (columns * rows))) {
					throw new ArrayIndexOutOfBoundsException();
				}
			}
			if (i < 1)
				throw new IllegalArgumentException();
			frameIndices = animation; // copy pointer
		} else {
			frameIndices = new int[columns * rows];
			for (int i = 0; i < frameIndices.length; i++) {
				frameIndices[i] = i; // normal sequence
			}
		}
		frameIndex = 0; // beginning of sequence
	}

	private void setImage(Image image, int frameWidth, int frameHeight)
			throws NullPointerException, IllegalArgumentException {
		if ((frameHeight < 1) || (frameWidth < 1) || ((image.getWidth() % frameWidth) != 0) ||
				((image.getHeight() % frameHeight) != 0)) {
			throw new IllegalArgumentException();
		}
		columns = (image.getWidth() / frameWidth);
		rows = (image.getHeight() / frameHeight);
		this.frameHeight = frameHeight; // setup auxiliary components
		this.frameWidth = frameWidth;
		// A new image keeps the current sequence only if its grid has at least as many cells as
		// the sequence has entries.
		if ((frameIndices == null) || (columns * rows) < frameIndices.length) {
			setFrameIndices(null); // default animation
		}
		this.image = image; // copy pointer
	}
}
