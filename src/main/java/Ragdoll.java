/*
 * Simulates the cat's head with Verlet integration. Each update extrapolates the fixed-point
 * position from x/prevX and y/prevY using StreetScene's speedFactor and gravity, turns the head by
 * delta times a decaying speed, and derives a head frame from 0 to 15. Two ear points move the
 * same way and are then pinned at earLength from anchors that depend on the head frame, which
 * yields the ear frames. render picks head, ear and hat sprites from score and those frames, and
 * it launches two eye particles as score reaches levels 1 and 2. update expects initPosition to
 * have seeded the ear points.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Ragdoll {

 // fixed-point positions; angles are fixed point too, 411784 being a full turn
 public long x;
 public long y;
 public long prevX;
 public long prevY;
 /**
  * lastX and lastY hold the previous point from one step earlier; update sets them before prevX
  * and prevY move on.
  */
 public long lastX;
 public long lastY;

 /**
  * Head spin per unit of delta: update adds delta times speed to angle and then scales speed by
  * StreetScene.bounce, and the obstacles' collisions halve it.
  */
 public long speed;

 public int size;
 public int halfSize;

 private SpriteSheet[] earSprites;
 private SpriteSheet[] headSprites;
 private SpriteSheet eyeSprite;
 private SpriteSheet hatSprite;

 /**
  * Ear points: [0..1] left ear x,y, [2..3] right ear; earPrevPoints holds their previous positions.
  */
 private long[] earPoints;
 private long[] earPrevPoints;

 private long earLength;

 private int leftEarFrame;
 private int headFrame;
 private int rightEarFrame;

 /**
  * angle counts head frames: its rounded value mod 16 becomes headFrame, and update turns it into
  * a turn angle by multiplying it by about a sixteenth of a turn.
  */
 private long angle;

 // offsets packed as (x << 16) | y
 private int[] earPivots;
 private int[] leftEarAnchors;
 private int[] rightEarAnchors;

 public int score;
 public int combo;
 public int bonus;

 public boolean hatOn;

 private boolean eyeAOn;
 private boolean eyeBOn;

 /**
  * Eye particles as {x, y, prevX, prevY}, stepped by verlet once launched.
  */
 private long[] eyeA;
 private long[] eyeB;

 public Ragdoll()
 {
  this.size = 15;
  this.halfSize = (this.size >> 1);
  this.speed = 0L;
  this.headFrame = 0;
  this.angle = 0L;
  this.leftEarFrame = 0;
  this.rightEarFrame = 0;
  this.earLength = FixedMath.toFixed(13L);
  this.earPrevPoints = new long[4];
  this.earPoints = new long[4];
  this.score = 0;
  this.leftEarAnchors = new int[] {0x000D0006, 0x000D0007, 0x000D0008, 0x000D000A, 0x000B000B, 0x000A000D, 0x0007000D, 0x0006000D, 0x0005000B, 0x00030009, 0x00030007, 0x00030006, 0x00050004, 0x00050003, 0x000A0003, 0x000A0003};
  this.rightEarAnchors = new int[] {0x00040005, 0x00060003, 0x00070003, 0x00090003, 0x000C0003, 0x000D0006, 0x000D0006, 0x000D0009, 0x000C000B, 0x000A000D, 0x0009000C, 0x0006000D, 0x0004000C, 0x0003000A, 0x00030009, 0x00030006};
  this.earPivots = new int[] {0x00000007, 0x00020003, 0x00030003, 0x00040000, 0x00080000, 0x000A0002, 0x000C0003, 0x000E0005, 0x000E0008, 0x000D000B, 0x000B000D, 0x0009000F, 0x0006000F, 0x0004000D, 0x0003000B, 0x00000009};
  this.eyeAOn = false;
  this.eyeA = new long[4];
  this.eyeB = new long[4];
  this.eyeBOn = false;

  try {
   this.headSprites = new SpriteSheet[4];
   Image head0 = Image.createImage("/head0.png");
   // Every sprite sheet is cut into a 4 by 4 grid, giving the 16 frames that the head, ear, hat
   // and eye frame indices select.
   this.headSprites[0] = new SpriteSheet(head0, head0.getWidth() / 4, head0.getHeight() / 4);
   Image head1 = Image.createImage("/head1.png");
   this.headSprites[1] = new SpriteSheet(head1, head1.getWidth() / 4, head1.getHeight() / 4);
   Image head2 = Image.createImage("/head2.png");
   this.headSprites[2] = new SpriteSheet(head2, head2.getWidth() / 4, head2.getHeight() / 4);
   Image head3 = Image.createImage("/head3.png");
   this.headSprites[3] = new SpriteSheet(head3, head3.getWidth() / 4, head3.getHeight() / 4);
   this.earSprites = new SpriteSheet[2];
   Image ear = Image.createImage("/ear.png");
   this.earSprites[0] = new SpriteSheet(ear, ear.getWidth() / 4, ear.getHeight() / 4);
   Image ear2 = Image.createImage("/ear2.png");
   this.earSprites[1] = new SpriteSheet(ear2, ear2.getWidth() / 4, ear2.getHeight() / 4);
   Image hat = Image.createImage("/headshit.png");
   this.hatSprite = new SpriteSheet(hat, hat.getWidth() / 4, hat.getHeight() / 4);
   Image eye = Image.createImage("/augeeinzel.png");
   this.eyeSprite = new SpriteSheet(eye, eye.getWidth() / 4, eye.getHeight() / 4);
  } catch (Exception e) {
  }
 }

 public final void reset()
 {
  this.speed = 0L;
  this.headFrame = 0;
  this.angle = 0L;
  this.leftEarFrame = 0;
  this.rightEarFrame = 0;
  this.score = 0;
  int i;
  for (i = 0; i < this.earPoints.length; ++i)
  {
   this.earPoints[i] = 0L;
   this.earPrevPoints[i] = 0L;
  }

  this.combo = 0;
  this.bonus = 0;
  this.hatOn = false;
  this.eyeAOn = false;
  this.eyeBOn = false;
  for (i = 0; i < 4; ++i)
  {
   this.eyeA[i] = 0L;
   this.eyeB[i] = 0L;
  }

 }

 public final void render(Graphics graphics, int cameraX, int cameraY)
 {
  int anchor = this.leftEarAnchors[this.headFrame];
  int pivot = this.earPivots[this.leftEarFrame];
  int headLevel;
  // A score of 0 to 14 gives level 0, 15 to 29 gives level 1, 30 to 44 gives level 2, and 45 or
  // more gives level 3.
  if ((headLevel = this.score / 15) > 3)
  {
   headLevel = 3;
  }

  // Each eye is started once, on first reaching its level, and keeps running afterwards.
  if ((headLevel == 1) && (!this.eyeAOn))
  {
   this.eyeAOn = true;
   this.launchEye(this.eyeA);
  }

  // Both checks test equality, so a score that jumps past a level between two renders never
  // launches that level's eye.
  if ((headLevel == 2) && (!this.eyeBOn))
  {
   this.eyeBOn = true;
   this.launchEye(this.eyeB);
  }

  graphics.setColor(0xFF0000);
  SpriteSheet head = this.headSprites[headLevel];
  int earIndex;
  // The left ear switches to the second ear sheet at score 5, and the right ear switches at score
  // 12.
  if ((earIndex = this.score / 5) > 0)
  {
   earIndex = 1;
  } else {

   earIndex = 0;
  }

  SpriteSheet earSprite;
  // Ears are drawn only below level 3. Each ear is placed at the head's top-left plus the head
  // frame's anchor minus the ear frame's pivot, so the pivot lands on the anchor.
  if (headLevel < 3)
  {
   (earSprite = this.earSprites[earIndex]).setPosition(FixedMath.roundToInt(this.x) - this.halfSize - cameraX + (anchor >>> 16) - (pivot >> 16), FixedMath.roundToInt(this.y) - this.halfSize - cameraY + (anchor & 0xFFFF) - (pivot & 0xFFFF));
   earSprite.setFrame(this.leftEarFrame);
   earSprite.draw(graphics);
   anchor = this.rightEarAnchors[this.headFrame];
   int rightPivot = this.earPivots[this.rightEarFrame];
   if ((earIndex = this.score / 12) > 0)
   {
    earIndex = 1;
   } else {

    earIndex = 0;
   }

   (earSprite = this.earSprites[earIndex]).setPosition(FixedMath.roundToInt(this.x) - this.halfSize - cameraX + (anchor >> 16) - (rightPivot >> 16), FixedMath.roundToInt(this.y) - this.halfSize - cameraY + (anchor & 0xFFFF) - (rightPivot & 0xFFFF));
   earSprite.setFrame(this.rightEarFrame);
   earSprite.draw(graphics);
  }

  head.setPosition(FixedMath.roundToInt(this.x) - this.halfSize - cameraX, FixedMath.roundToInt(this.y) - this.halfSize - cameraY);
  head.setFrame(this.headFrame);
  head.draw(graphics);
  // The hat and eyes are drawn after the head so they lie on top; the hat is centred on the head
  // rather than placed by the head's top-left corner.
  if (this.hatOn)
  {
   this.hatSprite.setFrame(this.headFrame);
   this.hatSprite.setPosition(FixedMath.roundToInt(this.x) - (this.hatSprite.frameWidth >> 1) - cameraX, FixedMath.roundToInt(this.y) - (this.hatSprite.frameHeight >> 1) - cameraY);
   this.hatSprite.draw(graphics);
  }

  if (this.eyeBOn)
  {
   this.drawEye(graphics, cameraX, cameraY, this.eyeB);
  }

  if (this.eyeAOn)
  {
   this.drawEye(graphics, cameraX, cameraY, this.eyeA);
  }

 }

 private void drawEye(Graphics graphics, int cameraX, int cameraY, long[] eye)
 {
  // The eye's heading comes from its velocity, the current point minus the previous one; a zero
  // velocity leaves the heading 0 and the frame 0.
  long[] direction = new long[] {eye[0] - eye[2], eye[1] - eye[3]};
  long heading = 0L;
  if (FixedMath.vectorLength(direction) != 0L)
  {
   direction = FixedMath.normalizeVector(direction);
   heading = FixedMath.arcCosFixed(direction[0]);
  }

  // For a negative y component, turned becomes minus the heading, which the wrap below fixes.
  // Moving straight down, a heading of 102946 gives turned 514730, a ratio of about 20, and frame
  // 20 % 16 = 4.
  long turned = heading + 411784L;

  if (direction[1] < 0L)
  {
   turned = 411784L - turned;
  }

  // 16 frames, one per sixteenth of a turn
  int frame;
  if ((frame = FixedMath.roundToInt(FixedMath.ratioFixed(turned, 25736L)) % 16) < 0)
  {
   frame += 16;
  } else if (frame > 15) {

   frame -= 16;
  }

  this.eyeSprite.setFrame(frame);
  this.eyeSprite.setPosition(FixedMath.roundToInt(eye[0]) - cameraX, FixedMath.roundToInt(eye[1]) - cameraY);
  this.eyeSprite.draw(graphics);
 }

 public final void initPosition(long x, long y, long prevX, long prevY)
 {
  this.x = x;
  this.y = y;
  this.prevX = prevX;
  this.prevY = prevY;
  this.lastX = 0L;
  this.lastY = 0L;
  int offset = this.leftEarAnchors[0];
  // Ear points start at their anchor plus earLength (13 px) to the right, with the same previous-step
  // offset as the head so they move with it.
  this.earPoints[0] = FixedMath.toFixed((offset >>> 16) - this.halfSize) + x + this.earLength;
  this.earPoints[1] = FixedMath.toFixed((offset & 0xFFFF) - this.halfSize) + y;
  this.earPrevPoints[0] = FixedMath.toFixed((offset >>> 16) - this.halfSize) + prevX + this.earLength;
  this.earPrevPoints[1] = FixedMath.toFixed((offset & 0xFFFF) - this.halfSize) + prevY;
  offset = this.rightEarAnchors[0];
  this.earPoints[2] = FixedMath.toFixed((offset >>> 16) - this.halfSize) + x + this.earLength;
  this.earPoints[3] = FixedMath.toFixed((offset & 0xFFFF) - this.halfSize) + y;
  this.earPrevPoints[2] = FixedMath.toFixed((offset >>> 16) - this.halfSize) + prevX + this.earLength;
  this.earPrevPoints[3] = FixedMath.toFixed((offset & 0xFFFF) - this.halfSize) + prevY;
 }

 public final void update(long delta)
 {
  // Each axis steps as x + (x - prevX) * speedFactor, and then prevX takes the old x; gravity is
  // added to y only.
  this.lastX = this.prevX;
  long next = this.x + FixedMath.multiplyFixed(this.x - this.prevX, StreetScene.speedFactor);
  this.prevX = this.x;
  this.x = next;
  next = this.y + FixedMath.multiplyFixed(this.y - this.prevY, StreetScene.speedFactor) + StreetScene.gravity;
  this.lastY = this.prevY;
  this.prevY = this.y;
  this.y = next;
  this.angle += delta * this.speed;
  // The rounded angle mod 16, lifted into 0 to 15 when negative, selects both the head frame and
  // the ear anchors used below.
  this.headFrame = FixedMath.roundToInt(this.angle);
  if ((this.headFrame %= 16) < 0)
  {
   this.headFrame += 16;
  }

  this.speed = FixedMath.multiplyFixed(this.speed, StreetScene.bounce);
  for (int ear = 0; ear < 2; ++ear)
  {
   // The ear points first take the same Verlet step without gravity and may not go below y = 500.
   long earX = this.earPoints[ear * 2] + FixedMath.multiplyFixed(this.earPoints[ear * 2] - this.earPrevPoints[ear * 2], StreetScene.speedFactor);
   long earY;
   if ((earY = this.earPoints[ear * 2 + 1] + FixedMath.multiplyFixed(this.earPoints[ear * 2 + 1] - this.earPrevPoints[ear * 2 + 1], StreetScene.speedFactor)) > FixedMath.toFixed(500L))
   {
    earY = FixedMath.toFixed(500L);
   }

   this.earPrevPoints[ear * 2] = this.earPoints[ear * 2];
   this.earPoints[ear * 2] = earX;
   this.earPrevPoints[ear * 2 + 1] = this.earPoints[ear * 2 + 1];
   this.earPoints[ear * 2 + 1] = earY;
  }

  // phase is the head's facing as a turn angle: angle mod 16 frames times 25736, which is about a
  // sixteenth of a turn.
  long phase = FixedMath.multiplyFixed(this.angle % FixedMath.toFixed(16L), 25736L);

  int leftAnchor = this.leftEarAnchors[this.headFrame];
  long anchorX = this.x - FixedMath.toFixed(this.halfSize) + FixedMath.toFixed(leftAnchor >> 16);
  long anchorY = this.y - FixedMath.toFixed(this.halfSize) + FixedMath.toFixed(leftAnchor & 0xFFFF);
  long[] direction;
  // The dot product with (65536, 0) gives the angle of the anchor-to-ear direction from the x
  // axis; a negative y component mirrors it into the other half turn.
  long earAngle = FixedMath.arcCosFixed(FixedMath.dotProduct((direction = FixedMath.normalizeComponents(this.earPoints[0] - anchorX, this.earPoints[1] - anchorY))[0], direction[1], 65536L, 0L));

  if (direction[1] < 0L)
  {
   earAngle = 411784L - earAngle;
  }

  // an ear pointing against the head's direction is held at a quarter turn from it
  if (FixedMath.dotProduct(direction[0], direction[1], FixedMath.cosFixed(phase), FixedMath.sinFixed(phase)) < 0L)
  {
   // The sign of this cross product picks the side: phase minus a quarter turn (102946) or phase
   // plus it.
   if (FixedMath.multiplyFixed(direction[0], FixedMath.sinFixed(phase)) - FixedMath.multiplyFixed(direction[1], FixedMath.cosFixed(phase)) >= 0L)
   {
    earAngle = phase - 102946L;
   } else {

    earAngle = phase + 102946L;
   }
  }

  // Adding two turns before the modulo maps any angle down to two turns below zero into the range
  // 0 to 411783.
  long wrapped = (earAngle + 823568L) % 411784L;

  // The ear point is pinned at earLength distance from its anchor, acting like a rigid link.
  this.earPoints[0] = anchorX + FixedMath.multiplyFixed(FixedMath.cosFixed(wrapped), this.earLength);
  this.earPoints[1] = anchorY + FixedMath.multiplyFixed(FixedMath.sinFixed(wrapped), this.earLength);
  // A wrapped angle near a full turn rounds to frame 16, which the modulo turns back into 0; for
  // example, 411000 / 25736 is about 15.97.
  this.leftEarFrame = FixedMath.roundToInt(FixedMath.ratioFixed(wrapped, 25736L));
  if (this.leftEarFrame >= 16)
  {
   this.leftEarFrame %= 16;
  }

  int rightAnchor = this.rightEarAnchors[this.headFrame];
  anchorX = this.x - FixedMath.toFixed(this.halfSize) + FixedMath.toFixed(rightAnchor >>> 16);
  anchorY = this.y - FixedMath.toFixed(this.halfSize) + FixedMath.toFixed(rightAnchor & 0xFFFF);
  earAngle = FixedMath.arcCosFixed(FixedMath.dotProduct((direction = FixedMath.normalizeComponents(this.earPoints[2] - anchorX, this.earPoints[3] - anchorY))[0], direction[1], 65536L, 0L));

  if (direction[1] < 0L)
  {
   earAngle = 411784L - earAngle;
  }

  // The right ear is measured against the opposite facing, half a turn (205892) from the left
  // ear's.
  long rightPhase = (phase + 205892L) % 411784L;

  if (FixedMath.dotProduct(direction[0], direction[1], FixedMath.cosFixed(rightPhase), FixedMath.sinFixed(rightPhase)) < 0L)
  {
   if (FixedMath.multiplyFixed(direction[0], FixedMath.sinFixed(rightPhase)) - FixedMath.multiplyFixed(direction[1], FixedMath.cosFixed(rightPhase)) >= 0L)
   {
    earAngle = rightPhase - 102946L;
   } else {

    earAngle = rightPhase + 102946L;
   }
  }

  wrapped = (earAngle + 823568L) % 411784L;

  this.earPoints[2] = anchorX + FixedMath.multiplyFixed(FixedMath.cosFixed(wrapped), this.earLength);
  this.earPoints[3] = anchorY + FixedMath.multiplyFixed(FixedMath.sinFixed(wrapped), this.earLength);
  this.rightEarFrame = FixedMath.roundToInt(FixedMath.ratioFixed(wrapped, 25736L));
  if (this.rightEarFrame >= 16)
  {
   this.rightEarFrame %= 16;
  }

  if (this.eyeBOn)
  {
   verlet(this.eyeB);
  }

  if (this.eyeAOn)
  {
   verlet(this.eyeA);
  }

 }

 private static void verlet(long[] eye)
 {
  long currentX;
  long nextX = (currentX = eye[0]) + FixedMath.multiplyFixed(currentX - eye[2], StreetScene.speedFactor);
  long nextY = eye[1];
  long stepY = FixedMath.multiplyFixed(nextY - eye[3], StreetScene.speedFactor);
  if ((nextY = nextY + stepY + StreetScene.gravity) > StreetScene.groundLimit)
  {
   // bounce off the ground with half the speed
   long bounceY;
   // Shifting minus the vertical velocity gives half its size, and forcing it non-positive sends
   // the eye upward either way: a velocity of 8 gives -4, and -6 gives -3.
   if ((bounceY = -(eye[1] - eye[3]) >> 1) > 0L)
   {
    bounceY = -bounceY;
   }

   nextY = eye[1] + bounceY;
   // Ground contact also halves the horizontal velocity.
   nextX = eye[0] + (eye[0] - eye[2] >> 1);
  }

  eye[2] = eye[0];
  eye[3] = eye[1];
  eye[0] = nextX;
  eye[1] = nextY;
 }

 private void launchEye(long[] eye)
 {
  eye[0] = this.x;
  eye[1] = this.y;
  eye[2] = this.prevX;
  eye[3] = this.prevY;
  // The previous point is overwritten with the current one, so the eye is launched at 9/10 of
  // the head's current velocity.
  eye[2] = this.x;
  eye[3] = this.y;
  // For example, a head velocity of (10, -20) gives the eye a first step of (9, -18) away from the
  // head's centre.
  long dx = (this.x - this.prevX) * 9L;
  long dy = (this.y - this.prevY) * 9L;
  eye[0] = this.x + dx / 10L;
  eye[1] = this.y + dy / 10L;
 }
}
