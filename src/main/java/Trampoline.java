/*
 * Acts as a one-shot ground obstacle. The first falling contact bounces the Ragdoll back up with
 * half its velocity, halves its spin, adds points to the cat's bonus, puts the hat on and switches
 * the sprite to frame 1. Later contacts are ignored until reset sets it back to frame 0.
 */
import javax.microedition.lcdui.Graphics;

public final class Trampoline extends GameObject {
 private SpriteSheet sprite;
 private int baseY;
 // offensichtlich ob aktiviert oder nicht (frame)
 private int activated = 0;

 public Trampoline(int x, SpriteSheet sprite)
  {
  this.x = x;
  this.sprite = sprite;
  this.width = sprite.frameWidth;
  this.height = sprite.frameHeight;
  this.baseY = (500 - this.height / 2);
  this.type = 3;
  this.points = pointTable[this.type - 1];
 }

 public final boolean checkCollision(Ragdoll cat)
 {
  if (this.activated != 0)
  {
   return false;
  }

  int catX = FixedMath.roundToInt(cat.x);
  int catY = FixedMath.roundToInt(cat.y);
  int radius = cat.halfSize;
  // The box is widened by the cat's halfSize on every side, which is 7 pixels for size 15. The
  // shifts below round down, so a fall of 9 becomes a rise of 4 and a horizontal velocity of -5
  // becomes -3.
  if ((catX > this.x - radius) && (catX < this.x + this.width + radius) && (catY > this.baseY - radius) && (catY < this.baseY + this.height + radius))
  {
   long fallSpeed;
   if ((fallSpeed = cat.y - cat.prevY) > 0L)
   {
    StreetScene.current.spawnDust(2);
    // bounce back up with half the speed
    cat.prevY = (cat.y + (fallSpeed >> 1));
    long dx = cat.x - cat.prevX;
    cat.prevX = (cat.x - (dx >> 1));
    cat.speed >>= 1;
    cat.bonus += this.points;
    cat.hatOn = true;
    this.activated = 1;
    return true;
   }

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

  this.sprite.setFrame(this.activated);
  this.sprite.setPosition(this.x - cameraX, this.baseY - cameraY);
  this.sprite.draw(graphics);
 }

 public final void update(long delta)
 {
 }

 public final void reset()
 {
  this.activated = 0;
 }
}
