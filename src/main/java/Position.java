/**
 * Draw position plus a sprite sheet's frame size; only setPosition writes the position.
 */
public class Position {

 public int frameHeight = 0;
 public int frameWidth = 0;
 public int posX = 0;
 public int posY = 0;

 public final void setPosition(int x, int y)
 {
  this.posX = x;
  this.posY = y;
 }
}
