/*
 * Plays a short intro. onUpdate advances frameIndex each time timer drops below zero. paint shows
 * frames 0 and 1 on white, and from index 2 on it shows frame 2 on bgColor with growing blood
 * streaks and a sweeping hand. After the animation ends, the wrapped text blinks. frames needs at
 * least three entries. Key presses reach game, which the constructor leaves null, only once the
 * animation has stopped.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScene extends BitmapTextScreen {
 public Image[] frames;
 private Image bloodImage;
 public int frameIndex = 0;

 public int bgColor;
 public String[] lines;
 public Image firstFrame;
 public CatMain game;
 public boolean animating;
 // blinking state of the text once the animation is over
 public boolean showText = true;
 public long timer;
 public long bloodProgress = -300L;
 public int frameDuration;
 private Image handImage;
 // per column: noise offset in the upper 32 bits, noise length in the lower 32 bits
 private long[] bloodDrops;

 public IntroScene(Image[] frames, int frameDuration, int bgColor, String text)
  {
  super(false);
   this.frames = frames;
  this.frameDuration = frameDuration;
  this.bgColor = bgColor;
  // Wraps to ten pixels less than the screen width; paint stacks the lines upward from ten pixels
  // above the bottom edge.
  this.lines = MainCanvas.wrapText(text, BitmapTextScreen.screenWidth - 10, false);
  this.firstFrame = frames[0];
  this.animating = true;
  this.timer = frameDuration;
  try
  {
   this.bloodImage = Image.createImage("/introblood.png");
   this.handImage = Image.createImage("/hand.png");
  } catch (IOException e) {
  }

  // The 100 extra columns feed the two rear layers, which drawBlood draws 50 and 100 pixels left
  // of their column index.
  this.bloodDrops = new long[BitmapTextScreen.screenWidth + 100];
  int offsetSeed = 0;
  int lengthSeed = 16576;
  for (int column = 0; column < BitmapTextScreen.screenWidth + 100; ++column)
  {
   long offset = (long)Noise.sample(0, 0, offsetSeed) << 32;
     this.bloodDrops[column] = (offset | Math.abs(Noise.sample(0, 0, lengthSeed)));
   offsetSeed += 3000;
   lengthSeed += 3000;
  }

 }

 public final void onUpdate()
 {
  if (!this.animating)
  {
   this.repaintIfCurrent();
   this.timer -= BitmapTextScreen.frameStep;
   if (this.timer < 0L)
   {
    this.timer = this.frameDuration / 2;
    this.showText = (!this.showText);
   }

  } else {

   // With frameDuration 500 and frameStep 50 the timer needs 11 updates to drop below zero, so
   // each frame stays for 11 updates.
   this.timer -= BitmapTextScreen.frameStep;
   if (this.timer < 0L)
   {
    this.timer = this.frameDuration;
    ++this.frameIndex;
   }

   // Repaints continue while frameIndex equals frames.length; once it exceeds that, the animation
   // stops and the blink starts with half a frame's duration.
   if (this.frameIndex <= this.frames.length)
   {
    this.repaintIfCurrent();
   } else {

    this.animating = false;
    this.timer = (this.frameDuration / 2);
   }
  }
 }

 public final void paint(Graphics graphics)
 {
  graphics.setClip(0, 0, BitmapTextScreen.screenWidth, BitmapTextScreen.screenHeight);
  if (this.firstFrame != null)
  {
   if (this.frameIndex < 2)
   {
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 0, BitmapTextScreen.screenWidth, BitmapTextScreen.screenHeight);
    Image frame = this.frames[this.frameIndex];
    BitmapTextScreen.drawImageRegion(graphics, frame, 0, 0, frame.getWidth(), frame.getHeight(), BitmapTextScreen.screenWidth >> 1, BitmapTextScreen.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
   } else {

    graphics.setColor(this.bgColor);
    graphics.fillRect(0, 0, BitmapTextScreen.screenWidth, BitmapTextScreen.screenHeight);
    Image frame = this.frames[2];
    BitmapTextScreen.drawImageRegion(graphics, frame, 0, 0, frame.getWidth(), frame.getHeight(), BitmapTextScreen.screenWidth >> 1, BitmapTextScreen.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    if (this.frameIndex > 2)
    {
     this.drawBlood(graphics);
    }

    if (!this.animating)
    {
     if (this.showText)
     {
      int textY = BitmapTextScreen.screenHeight - 10 - this.lines.length * BitmapTextScreen.rowHeight;
      for (int line = 0; line < this.lines.length; ++line)
      {
       BitmapTextScreen.drawText(graphics, this.lines[line], BitmapTextScreen.screenWidth / 2, textY, Graphics.HCENTER | Graphics.TOP);
       textY += BitmapTextScreen.rowHeight;
      }

     }
    }
   }
  }
 }

 public final void onKeyPressed(int keys, int keyCode)
 {
  if (!this.animating)
  {
   this.game.handleInput(0, keys, true);
  }
 }

 private void drawBlood(Graphics graphics)
 {
  graphics.setColor(0xFF0000);
  // bloodProgress advances on every paint rather than in onUpdate, running from -300 up to the
  // 1000 cap.
  this.bloodProgress += BitmapTextScreen.frameStep;
  if (this.bloodProgress > 1000L)
  {
   this.bloodProgress = 1000L;
  }

  // divisor stays at 4096 while progress is at or below zero and falls to 1396 at 1000, so streaks
  // lengthen: a stored length of 40960 gives 10 pixels at first and 29 at the end.
  int divisor = 4096 - (int)(2700L * (this.bloodProgress < 0L ? 0L : this.bloodProgress) / 1000L);
  int centerY = BitmapTextScreen.screenHeight >> 1;
  // The hand moves from x = -50 at progress -300 to screenWidth - 50 at progress 0, and descends
  // at half that slope; at the cap it is pushed 1000 pixels right, off screen.
  int handX = -50 + (int)(BitmapTextScreen.screenWidth * (this.bloodProgress + 300L)) / 300;
  int handY = centerY + 10 + (int)(BitmapTextScreen.screenWidth * (this.bloodProgress + 300L)) / 600;
  if (this.bloodProgress == 1000L)
  {
   handX += 1000;
  }

  for (int column = 0; column < BitmapTextScreen.screenWidth + 100; ++column)
  {
   long drop;
   int dropTop = (int)((drop = this.bloodDrops[column]) >> 32) >> 13;
   int dropLength = (int)(drop & 0xFFFFFFFFL) / divisor + 10 - dropTop;
   int backX;
   // Each layer draws the streak as a one-pixel-wide strip of bloodImage and descends half a pixel
   // per pixel rightward; the three layers fill only up to handX, handX + 25 and handX + 50
   // respectively.
   if ((backX = column - 50) >= 0 && backX < BitmapTextScreen.screenWidth && backX < handX)
   {
    BitmapTextScreen.drawImageRegion(graphics, this.bloodImage, dropLength, 0, 1, dropLength, backX, dropTop + centerY + 50 + (backX >> 1), 0);
   }

   int farX = column - 100;
   if (column >= 0 && farX < handX + 25)
   {
    BitmapTextScreen.drawImageRegion(graphics, this.bloodImage, dropLength, 0, 1, dropLength, farX, dropTop + centerY + 25 + (farX >> 1), 0);
   }

   if (column < BitmapTextScreen.screenWidth && column < handX + 50)
   {
    BitmapTextScreen.drawImageRegion(graphics, this.bloodImage, dropLength, 0, 1, dropLength, column, dropTop + centerY + (column >> 1), 0);
   }
  }

  BitmapTextScreen.drawImageRegion(graphics, this.handImage, 0, 0, this.handImage.getWidth(), this.handImage.getHeight(), handX, handY, 0);
 }
}
