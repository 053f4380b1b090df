import javax.microedition.lcdui.Graphics;

/**
 * Abstract GameObject provides a detection interface
 */
public abstract class GameObject {

	/**
	 * Indexed by type minus one, so type must lie from 1 to 9.
	 */
	public static final int[] pointTable = { 10, 50, 100, 100, 50, 250, 500, 750, 1000 }; // point buffer
	public abstract boolean checkCollision(Ragdoll ragdoll); // ragdoll detection
	public abstract void draw(Graphics graphics, int scrollX, int scrollY);
	public abstract void update(long deltaUs);
	public abstract void reset();

	public int points = 0; // level points
	public int x = 0; // level location
	public int width = 0; // object width
	public int height = 0; // object height
	/**
	 * Subclasses set type in their constructor and read points from pointTable with it.
	 */
	public int type = 0; // obstacle type, 1 to 9

}
