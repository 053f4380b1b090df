/**
 * Draw position plus an offset; only setPosition writes here.
 */
public class Position {

 public int offsetX = 0;
 public int offsetY = 0;
 public int posX = 0;
 public int posY = 0;

 public final void setPosition(int x, int y)
 {
  this.posX = x;
  this.posY = y;
 }
}
