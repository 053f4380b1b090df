/*
 * Bounces a falling Ragdoll back up when its rounded centre is inside the image's horizontal span
 * and past its top edge. It adds bonus to the score at most once per 2000 units of delta, since
 * update counts the cooldown down between hits, while the bounce itself happens on every contact.
 * draw skips the image when it lies wholly off screen horizontally.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bumper extends GameObject {
 private int baseY;
 private int bonus = 10;
 private Image image;
 private int cooldown = -1;

 public Bumper(int x, Image image)
  {
  this.image = image;
  this.width = image.getWidth();
  this.height = image.getHeight();
  this.type = 1;
  this.x = x;
  this.baseY = (500 - this.height / 2);
  this.points = pointTable[this.type - 1];
 }

 public final boolean checkCollision(Ragdoll cat)
 {
  int catX = FixedMath.roundToInt(cat.x);
  int catY = FixedMath.roundToInt(cat.y);
  long fallSpeed;
  if ((catX > this.x) && (catX < this.x + this.width) && (catY > this.baseY) && ((fallSpeed = cat.y - cat.prevY) > 0L))
  {
   StreetScene.current.spawnDust(3);
   // bounce back up with two thirds of the speed
   cat.prevY = (cat.y + 2L * fallSpeed / 3L);
   long dx = cat.x - cat.prevX;
   cat.prevX = (cat.x - 2L * dx / 3L);
   cat.speed >>= 1;
   // scores again only once the cooldown has run out
   if (this.cooldown > 0)
   {
    return false;
   }

   this.cooldown = 2000;
   cat.score += this.bonus;
   return true;
  }

  return false;
 }

 public final void draw(Graphics graphics, int cameraX, int cameraY)
 {
  int screenX;
  if ((screenX = this.x - cameraX) < -this.width)
  {
   return;
  }

  if (screenX > BitmapTextScreen.screenWidth)
  {
   return;
  }

  BitmapTextScreen.drawImageRegion(graphics, this.image, 0, 0, this.width, this.height, screenX, this.baseY - cameraY, 0);
 }

 public final void update(long delta)
 {
  this.cooldown = (int)(this.cooldown - delta);
 }

 public final void reset()
 {
 }
}
