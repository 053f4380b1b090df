/*
 * Runs one round of a side-scrolling launch game in world coordinates whose ground line is y 500.
 * onUpdate advances a distance counter that sets the car's x. onKeyPressed fixes first the launch
 * power and then the angle, and launch turns them into the ragdoll's start position and rolling
 * speed. While the ragdoll flies, updateFlight steps it, the dust and the object hits in 40 ms
 * slices, and the camera follows it; once it rests, checkRank scores the throw into the shared
 * high score table. paint layers parallax sky, clouds, trees, houses and street under the car,
 * objects, ragdoll, cat and HUD, with an iris transition in modes 2 and 3.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen for one round: the car drives right towards the cat at world x 10000, the player
 * sets power and angle, then the ragdoll flies back left across the objects. The ground line is
 * world y 500, and the view is screenWidth wide and screenHeight tall.
 */
public final class StreetScene extends BitmapTextScreen {

	/**
	 * Each constructor call sets this to the newest instance.
	 */
	public static StreetScene current;

	public static final int lineColor = ListScreen.gradientStartColor;
	
	/**
	 * The ground line y 500 in FixedMath form; ragdoll and dust positions below it are reflected
	 * or clamped back to it.
	 */
	public final static long groundLimit = FixedMath.toFixed(500);
	
	/**
	 * Bounds of the car's jump window, where the key sets the angle; both are static and the
	 * constructor overwrites them from the car image width.
	 */
	public static int zoneStart = 10000;
	public static int zoneEnd = 10000;
	
	public final static long basePower = FixedMath.toFixed( 15 );
	
	/**
	 * Full-scale launch power for the current weapon: 1, 2 or 3 times basePower, chosen in
	 * loadWeapon.
	 */
	public long maxPower = FixedMath.toFixed( 15 );

	/**
	 * simTime counts simulated physics time and realTime counts real elapsed time. updateFlight steps
	 * the physics in fixed 40 ms slices until simTime catches up.
	 */
	private long simTime = 0;
	private long realTime = 0;

	public final static long speedFactor = FixedMath.divideFixed( 995, 1000 );	
	/**
	 * Gravity per physics step, the product 9.81 × 0.04, added once per 40 ms slice to each dust
	 * particle in updateDust.
	 */
	public final static long gravity = FixedMath.multiplyFixed( FixedMath.divideFixed( 981, 100 ), FixedMath.divideFixed( 40, 1000 ) );
	/**
	 * After a ground hit the ragdoll keeps 0.6 of each velocity component.
	 */
	public final static long friction = FixedMath.divideFixed( 6, 10 );
	public final static long bounce = FixedMath.divideFixed( 999, 1000 );
	/**
	 * Multiplies player.speed into the horizontal push added on each ground contact in
	 * checkObjectHits.
	 */
	public final static long jumpTime = FixedMath.toFixed( 40 );
	/**
	 * Each ground contact step multiplies player.speed by 0.9.
	 */
	public final static long ease = FixedMath.divideFixed( 9, 10 );
	/**
	 * Scales the squared vertical bounce velocity into extra rolling speed.
	 */
	public final static long rollFactor = FixedMath.divideFixed( 1, 6700 );

	public static int[] hydrantRegions = { 0x0E210F17, 0x00240F14, 0x1D210B0C, 0x311F0F19, 0x28210917, 0x2C00131E, 0x00001321, 0x13001920 };

	/**
	 * Main progress counter, advanced by frameStep while mode is 0; updateScroll sets carX = 8500
	 * + distance / 10, so distance 6500 puts the car at 9150, where the camera stops following it.
	 */
	public long distance = 0;
	
	public Ragdoll player;
	
	private SpriteSheet dogSprite;
	private Image dogHeadImage;

	public SpriteSheet catSprite;
	/**
	 * Set in updatePose: 0 to 2 while waiting, 3 to 7 for the swing, 8 and 9 for the missed loop.
	 */
	private int catFrame;
	
	public static SpriteSheet trashSprite = null;
	
	private Image gaugeImage = null;
	private Image forceImage = null;

	/**
	 * World x of the car's left edge, recomputed from distance on every update.
	 */
	public int carX = 8500;

	/**
	 * Cycles 0 to 2 every 200 units of distance; the waiting and missed dog frames use it too.
	 */
	private int wheelFrame = 0;

	private Image carImage;
	private SpriteSheet wheelSprite;
	private SpriteSheet smokeSprite;
	/**
	 * Three smoke puffs: smokeOffset is each puff's age in ms, wrapping at 600, and smokeX its
	 * world x, moved back to the car's tail on each wrap.
	 */
	private int[] smokeX;
	private int[] smokeOffset;

	private int wheelOffsetY = 23;
	private int wheelFrontX = 12;
	private int wheelRearX = 51;

	private int dogX = 26;
	/**
	 * Subtracted from the dog's y, so -1 draws the dog one pixel lower.
	 */
	private int dogBob = -1;

	/**
	 * World coordinates of the screen's top left corner; every draw subtracts them.
	 */
	public int camX = 0;
	public int camY = 0;

	private Image streetImage;
	private Image treeImage;
	/**
	 * Ten tree x positions in 0 to 1499 on a strip that paintTrees wraps.
	 */
	private int[] treeXs;
	
	private Tree[] houses;
	
	public static Image houseImage = null;

	private Image cloudSmall;
	private Image cloudBig;

	/**
	 * Packed cloud positions, x in the upper 16 bits and y in the lower 16, with x below twice the
	 * screen width for the wrapping strip in paintClouds.
	 */
	private int[] cloudPosB;
	private int[] cloudPosA;

	// 0 = waiting, -1 = missed, 1 = flying
	public int state = 0;

	/**
	 * distance at the moment the angle key was pressed; zero means no angle yet, and launch treats
	 * that as a miss.
	 */
	private long launchDistance = 0;
	/**
	 * Zero until the key is pressed in the power zone; until then the gauge shows the live
	 * computePower value.
	 */
	public long launchPower = 0;
	public long launchAngle = 0;

	public GameObject[] objects;
	
	/**
	 * Five popup slots for score texts over hit objects. popPositions packs world x in the upper
	 * 16 bits and y in the lower 16, and a zero entry marks a free slot.
	 */
	private String[] popTexts;
	private String[] popSubTexts;
	private int[] popPositions;
	
	/**
	 * points is the real score; displayPoints trails it by a few steps per frame so the HUD counts
	 * up.
	 */
	public int points = 0;
	public int displayPoints = 0;
	private int pointsDivisor = 30;
	
	/**
	 * Set to 800 on a combo hit and counted down by frameStep each update; the sky blinks red
	 * while it is above 400.
	 */
	private long hitTimer = 0;
	/**
	 * 0 plays the round, 1 shows the result panel, 2 runs the closing iris and then resets, 3 runs
	 * the opening iris before play.
	 */
	public int mode = 0;
	
	/**
	 * Car x at which launch fires, set when the angle is chosen; while it is MAX_VALUE the launch
	 * waits until carX passes 10000.
	 */
	public int stopX = Integer.MAX_VALUE;
	
	/**
	 * Milliseconds spent in the missed state; it drives the camera pan and the message flash.
	 */
	private long stateTimer = 0;
	/**
	 * frameTime of the launch or of the last step in which the ragdoll moved far enough; 1200 ms
	 * without such a step ends the flight.
	 */
	private long lastLaunchTime = 0;
	
	/**
	 * Index range of objects drawn by paint; onUpdate moves firstVisible and checkObjectHits sets
	 * lastVisible.
	 */
	public int firstVisible = 0;
	public int lastVisible = 0;

	public static Image hydrantImage = null;
	public static SpriteSheet snakeSprite = null;
	public static SpriteSheet dogPoopSprite = null;
	public static Image carObjImage = null;
	public static Image grannyImage = null;
	public static Image grannyArmImage = null;
	public static Image tireImage = null;
	public static Image bushImage = null;
	public static Image shardImage = null;
	
	/**
	 * Selects the cat image and power multiplier in loadWeapon and the speed multiplier in launch.
	 */
	public int weapon;

	/**
	 * Slot in the high score table taken by the last throw, or -1.
	 */
	public int rank = -1;
	public boolean reloadLevel = false;

	private boolean blinkOn = false;

	/**
	 * Twelve dust particles stepped from two positions: the next position is twice the current one
	 * minus the previous one, so their gap is the velocity. A negative life marks a free slot.
	 */
	private long[] dustX = new long[12];
	private long[] dustY = new long[12];
	private long[] dustPrevX = new long[12];
	private long[] dustPrevY = new long[12];
	private int[] dustLife = new int[12];
	
	/**
	 * Fixed seed, so tree, house and cloud layout is the same on every run.
	 */
	public Random rng = new Random(0);

	/**
	 * Set by checkRank when the score beats the current threshold; the result panel's confirm key
	 * then moves on instead of replaying.
	 */
	public boolean rankUp = false;

	private boolean flashOn = false;
	
	private Image comboImage;

	/**
	 * Milliseconds of the iris transition: it counts down from 2000 in mode 3 and up from 0 in
	 * mode 2.
	 */
	private long phaseTimer = 0;
	
	private int totalScore = 0;
	private int distanceMeters = 0;
	
	/**
	 * Id of the loaded missed sound, or -1 when none is loaded.
	 */
	private int soundId = -1;

	// Release the cat sprite and stop the sound
    public final void onLeave() {
        catSprite = null;
        // Releasing the sound here means a return during the missed state loads and plays it again
        // in onUpdate, which also restarts stateTimer.
        if( this.soundId >= 0 ) {
            CatMain.stopSounds();
            CatMain.releaseSound( this.soundId );
            this.soundId = -1;
        }
        // Images are dropped only when unloadPending is set; otherwise they stay for the next
        // show.
        if( this.unloadPending ) {
            this.clearImages();
        }
		System.gc();
    }

	// Reload the cat sprite if it was released
    public final void onShow() {
        // loadWeapon returns early while catSprite is non-null, so the sprite is only reloaded
        // after it was released.
        if( this.catSprite == null ) {
            this.loadWeapon( this.weapon );
        }
    }

    /**
     * Drops every image, sprite and array, the static ones shared with the object classes
     * included, and the rng. paint, reset and onUpdate read these fields without null checks,
     * except that paintCat reloads the cat sprite.
     */
    public final void clearImages() {
		dogSprite = null;
		dogHeadImage = null;
		catSprite = null;
		trashSprite = null;
		gaugeImage = null;
		forceImage = null;
		carImage = null;
		wheelSprite = null;
		smokeSprite = null;
		smokeX = null;
		smokeOffset = null;
		streetImage = null;
		treeImage = null;
		treeXs = null;
		houses = null;
		houseImage = null;
		cloudSmall = null;
		cloudBig = null;
		cloudPosB = null;
		cloudPosA = null;
		objects = null;
		popTexts = null;
		popSubTexts = null;
		popPositions = null;
		hydrantImage = null;
		snakeSprite = null;
		dogPoopSprite = null;
		carObjImage = null;
		grannyImage = null;
		grannyArmImage = null;
		tireImage = null;
		bushImage = null;
		shardImage = null;
		dustX = null;
		dustY = null;
		dustPrevX = null;
		dustPrevY = null;
		dustLife = null;
		rng = null;
		comboImage = null;
        messageLines = null;
	}

    public StreetScene( int weapon ) {
        super( true );
        super.maxFrameStep = 100;

		current = this;

		this.weapon = weapon;

		// All images load in one try block, so an exception from any load skips the loads after it
		// and leaves those fields null.
		try {
			streetImage = Image.createImage( "/street.png" );
			Image wheelImg = Image.createImage( "/wheel.png" );
			wheelSprite = new SpriteSheet( wheelImg, wheelImg.getWidth() / 3, wheelImg.getHeight() );
			carImage = Image.createImage( "/car.png" );
			Image smokeImg = Image.createImage( "/smoke.png" );
			smokeSprite = new SpriteSheet( smokeImg, smokeImg.getWidth() / 3, smokeImg.getHeight() );
			smokeX = new int[ 3 ];
			smokeOffset = new int[ 3 ];
			Image dogImg = Image.createImage( "/freu.png" );
			dogSprite = new SpriteSheet( dogImg, dogImg.getWidth() / 3, dogImg.getHeight() / 2 );
			dogHeadImage = Image.createImage( "/dognohead.png" );
			Image snakeImg = Image.createImage( "/snake.png" );
			snakeSprite = new SpriteSheet( snakeImg, snakeImg.getWidth() / 3, snakeImg.getHeight() );
			treeImage = Image.createImage( "/tree.png" );
			hydrantImage = Image.createImage( "/hydrant.png" );
			Image dogPoopImg = Image.createImage( "/shit.png" );
			dogPoopSprite = new SpriteSheet( dogPoopImg, dogPoopImg.getWidth() / 2, dogPoopImg.getHeight() );
			carObjImage = Image.createImage( "/car_obj.png" );
			grannyImage = Image.createImage( "/oma.png" );
			grannyArmImage = Image.createImage( "/oma_arm.png" );
			Image trashImg = Image.createImage( "/muell.png" );
			trashSprite = new SpriteSheet( trashImg, trashImg.getWidth() / 3, trashImg.getHeight() );
			tireImage = Image.createImage( "/autoreifen.png" );
			shardImage = Image.createImage( "/scherben.png" );
			bushImage = Image.createImage( "/dornbusch.png" );
			houseImage = Image.createImage( "/house.png" );
			cloudSmall = Image.createImage( "/wolke-klein.png" );
			cloudBig = Image.createImage( "/wolke-gross.png" );
			gaugeImage = Image.createImage( "/gauge.png" );
			forceImage = Image.createImage( "/force.png" );
			comboImage = Image.createImage( "/combo.png" );
		} catch( Exception e ) {}

		player = new Ragdoll();

		try {
			// Objects must exist before reset runs, since reset resets each one and reads
			// objects.length.
			loadObjects( "/level.dat" );
		} catch( Exception e ) {}

		treeXs = new int[ 10 ];
		for( int i = 0; i < treeXs.length; i++ ) {
			treeXs[ i ] = Math.abs( rng.nextInt() ) % 1500;
		}

		popTexts = new String[ 5 ];
		popSubTexts = new String[ 5 ];
		popPositions = new int[ 5 ];
		for( int i = popPositions.length; --i >= 0; ) {
			popPositions[ i ] = 0;
		}

		// Example: a car image 64 wide gives zoneEnd 9906 and zoneStart 9846, a 60 unit window
		// that ends 30 plus the car width short of the cat.
		zoneEnd = 9970 - carImage.getWidth();
		zoneStart =  zoneEnd - 60;

		houses = new Tree[ 10 ];
		for( int i = 0; i < 10; i++ ) {
			// Houses are spaced about 300 apart, with jitter of up to ±99, over a 3000 wide strip
			// that paintHouses wraps around.
			houses[ i ] = new Tree( 0 + i * 300 + rng.nextInt() % 100, houseImage, Math.abs( rng.nextInt() ) % 2 + 1 );
		}

		cloudPosB = new int[ 2 ];
		cloudPosA = new int[ 2 ];
		for( int i = 0; i < cloudPosB.length; i++ ) {
			// Each position packs x above bit 16 and y below it; both are non-negative and stay
			// below 65536 at ordinary screen sizes.
			int x = Math.abs( rng.nextInt() ) % ( BitmapTextScreen.screenWidth * 2 );
			int y = Math.abs( rng.nextInt() ) % ( BitmapTextScreen.screenHeight / 3 );
			cloudPosA[ i ] = x << 16 | y;
			x = Math.abs( rng.nextInt() ) % ( BitmapTextScreen.screenWidth * 2 );
			y = Math.abs( rng.nextInt() ) % ( BitmapTextScreen.screenHeight / 3 );
			cloudPosB[ i ] = x << 16 | y;
		}

		// Load the cat sprite and start a new round
		loadWeapon( weapon );
		reset();
	}

	/**
	 * Loads the cat frames (5 by 2) for the weapon and sets maxPower. Any other weapon value
	 * keeps the previous maxPower.
	 */
	public final void loadWeapon( int weapon ) {
		// Skipped when the sprite for this weapon is already loaded; a null catSprite forces a
		// reload, which onShow and paintCat rely on.
		if( this.weapon == weapon && this.catSprite != null ) return;
		
		this.weapon = weapon;
		try {
			Image catImg = null;
			// The old sprite is dropped and gc is run before the new image is decoded, so both are
			// not referenced at once.
			this.catSprite = null;
			System.gc();
			switch( this.weapon ) {
				case 0:
					catImg = Image.createImage( "/cat_schaufel.png" );
					maxPower = basePower;
					break;
				case 1:
					catImg = Image.createImage( "/cat.png" );
					maxPower = basePower * 2;
					break;
				case 2:
					catImg = Image.createImage( "/cat_stern.png" );
					maxPower = basePower * 3;
					break;
				default:
					catImg = Image.createImage( "/cat_schaufel.png" );
			}
			// If createImage throws, catSprite stays null, and paintCat tries again and quits the
			// app if that also fails.
			this.catSprite = new SpriteSheet( catImg, catImg.getWidth() / 5, catImg.getHeight() / 2 );
		} catch( Exception e ) { }
		System.gc();
	}

	public final void reset() {
		distance = 0;
		simTime = 0;
		realTime = 0;
		carX = 8500;
		// Smoke puffs start with ages 0, 200 and 400 ms, so their frames and heights are
		// staggered; each sits behind the car by its age over 10, for example 20 units for the
		// second puff.
		for( int i = 0; i < smokeX.length; i++ ) {
			smokeOffset[ i ] = i * 200;
			smokeX[ i ] = carX - smokeSprite.frameWidth - smokeOffset[ i ] / 10;
		}
		wheelFrame = 0;
		launchPower = 0;
		launchDistance = 0;
		launchAngle = 0;
		stopX = Integer.MAX_VALUE;

		state = 0;

		player.reset();

		for( int i = 0; i < popPositions.length; i++ ) {
			popPositions[ i ] = 0;
		}

		points = 0;
		displayPoints = 0;
		// Mode 3 opens the round with the iris, counting phaseTimer down from the 2000 set below.
		mode = 3;
		
		for( int i = objects.length; --i >= 0; ) {
			objects[ i ].reset();
		}

		lastVisible = objects.length;
		// The bottom of the view sits at world y 520, 20 below the ground line.
		camY = 520 - BitmapTextScreen.screenHeight;
		rank = -1;

		// Set after a rank up, so the object list is rebuilt with the wider type cut-off for the
		// new progress.
		if( reloadLevel ) {
			try {
				loadObjects( "/level.dat" );
			} catch( Exception e ) {}
		}

		for( int i = dustY.length; --i >= 0; ) {
			// Dead dust is parked below the ground at twice groundLimit with life -1, so paintDust
			// skips it and the spawners may reuse the slot.
			dustY[ i ] = groundLimit * 2;
			dustLife[ i ] = -1;
		}

		phaseTimer = 2000;

		totalScore = 0;
		distanceMeters = 0;
		
		flashOn = false;
		hitTimer = 0;
		blinkOn = false;
		
		MainCanvas.instance.requestRepaint();

		if( soundId >= 0 ) {
			CatMain.stopSounds();
			CatMain.releaseSound( soundId );
			soundId = -1;
		}
		
		stateTimer = 0;
		
		// While thresholds remain, the intro shows label 40 with the score needed for the next
		// progress step; once all are passed it shows label 41 and the top high score.
		if( CatMain.progress < CatMain.scoreThresholds.length ) {
			messageLines = MainCanvas.wrapText(
				CatMain.instance.labels[ 40 ] + " " + CatMain.scoreThresholds[ CatMain.progress ],
				BitmapTextScreen.screenWidth - 10, false
			);
		} else {
			messageLines = new String[ 2 ];
			messageLines[ 0 ] = CatMain.instance.labels[ 41 ];
			messageLines[ 1 ] = CatMain.playerNames[ 0 ] + " " + CatMain.playerScores[ 0 ];
		}

		// Forces paintSky to redraw the background on the next frame, even with the camera at
		// rest.
		fullRepaint = true;
	}

	public final void paint( Graphics g ) {

		// In mode 2 the iris covers the scene, so only the black bars are drawn.
		if( mode == 2 ) {
			paintTransition( g );
			return;
		}

		paintSky( g, 0, BitmapTextScreen.screenWidth );

		paintCarAndWheels( g );

		// Objects are drawn from lastVisible - 1 down to firstVisible, so lower indices end up on
		// top.
		for( int i = lastVisible; --i >= firstVisible; ) {
			objects[ i ].draw( g, camX, camY );
		}

		if( state > 0 ) {
			player.render( g, camX, camY );
			paintDust( g );
		}

		paintCat( g );

		paintHud( g );

		// Mode 3 paints the iris over the full scene as it opens.
		if( mode == 3 ) paintTransition( g );
	}

	/**
	 * Draws black bars from phaseTimer: first they close onto the dog's frame box, then that box
	 * shrinks to its center. Mode 2 counts phaseTimer up, so the iris closes; mode 3 counts it
	 * down from 2000, so the same frames play in reverse. Example: phaseTimer 1450 gives animTime
	 * 250, so each side moves in by half the dog's half width; from 1700 on the bars meet and the
	 * screen is black.
	 */
	private void paintTransition( Graphics g ) {
		int dogW = dogSprite.frameWidth;
		int dogH = dogSprite.frameHeight;
		int dogHalfW = dogW >> 1;
		int dogHalfH = dogH >> 1;
		int dogCX = ( BitmapTextScreen.screenWidth - carImage.getWidth() >> 1 ) + dogX + dogHalfW;
		int dogCY = 500 - camY - 40 + dogHalfH;

		g.setColor( 0x000000 );
		int left, right, top, bottom;
		int offsetX;
		int offsetY;

		g.setClip( 0, 0, BitmapTextScreen.screenWidth, BitmapTextScreen.screenHeight );

		// Below 1200 ms the bars travel from the screen edges to the dog box during the first 800
		// ms and then hold there.
		if( phaseTimer < 1200 ) {
			int maxTime = 800;
			int animTime = (int) ( phaseTimer > maxTime ? maxTime : phaseTimer );

			left = ( dogCX - dogHalfW ) * animTime / maxTime;
			g.fillRect( 0, 0, left, BitmapTextScreen.screenHeight );

			offsetX = ( BitmapTextScreen.screenWidth - dogCX - dogHalfW ) * animTime / maxTime;
			right = BitmapTextScreen.screenWidth - offsetX;
			g.fillRect( right, 0, BitmapTextScreen.screenWidth, BitmapTextScreen.screenHeight );

			top = ( dogCY - dogHalfH ) * animTime / maxTime;
			g.fillRect( 0, 0, BitmapTextScreen.screenWidth, top );

			offsetY = ( BitmapTextScreen.screenHeight - dogCY - dogHalfH ) * animTime / maxTime;
			bottom = BitmapTextScreen.screenHeight - offsetY;
			g.fillRect( 0, BitmapTextScreen.screenHeight - offsetY, BitmapTextScreen.screenWidth, BitmapTextScreen.screenHeight );
		} else {

			int maxTime = 500;
			int animTime = (int)( phaseTimer - 1200 );

			offsetX = dogHalfW * animTime / maxTime;
			left = dogCX - dogHalfW + offsetX;
			right = ( dogCX + dogHalfW - offsetX );
			g.fillRect( 0, 0, dogCX - dogHalfW + offsetX, BitmapTextScreen.screenHeight );
			g.fillRect( dogCX + dogHalfW - offsetX, 0, BitmapTextScreen.screenWidth, BitmapTextScreen.screenHeight );

			offsetY = dogHalfH * animTime / maxTime;
			top = dogCY - dogHalfH + offsetY;
			bottom = dogCY + dogHalfH - offsetY;
			g.fillRect( 0, 0, BitmapTextScreen.screenWidth, dogCY - dogHalfH + offsetY );
			g.fillRect( 0, dogCY + dogHalfH - offsetY, BitmapTextScreen.screenWidth, BitmapTextScreen.screenHeight );
		}
		// Blacken the four corner pixels of the opening, rounding its corners.
		g.fillRect( left, top, 1, 1 );
		g.fillRect( left, bottom - 1, 1, 1 );
		g.fillRect( right - 1, top, 1, 1 );
		g.fillRect( right - 1, bottom - 1, 1, 1 );
	}

	private void paintDust( Graphics g ) {
		if( CatMain.goreEnabled ) {
			g.setColor( 0xff0000 );
			for( int i = dustX.length; --i >= 0; ) {
				int life = dustLife[ i ];
				if( life > 0 ) {
					// The -106 sits inside the division, which truncates toward zero: life 24
					// gives red 250 and blue 19, and life 4 gives red 165 and blue 22.
					g.setColor( ( 149 - -106 * life / 25 ) << 16 | ( 22 - 4 * life / 25 ) );
					// Particles shrink from 6 px at life 24 to 1 px at life 4 and are not drawn
					// below that.
					int size = life / 4; 
					if( size > 0 ) {
						g.fillRect( FixedMath.roundToInt( dustX[ i ] ) - camX, FixedMath.roundToInt( dustY[ i ] ) - camY, size, size );
					}
				}
			}
		}
	}

	private void paintCarAndWheels( Graphics g ) {
		int x = carX - camX;
		// The car's top sits 40 above the ground line.
		int y = 500 - camY - 40;
		// Alternates 0 and 1 every 20 units of carX, lifting car and dog by one pixel.
		int bob = carX / 20 % 2;

		// Draw car

		BitmapTextScreen.drawImageRegion( g, carImage, 0, 0, carImage.getWidth(), carImage.getHeight(), x, y - bob, 0 );

		// Draw wheels

		wheelSprite.setFrame( wheelFrame );
		wheelSprite.setPosition( x + wheelFrontX, y + wheelOffsetY );
		wheelSprite.draw( g );
		wheelSprite.setPosition( x + wheelRearX, y + wheelOffsetY );
		wheelSprite.draw( g );

		// Draw dog

		switch( state ) {
			case 0:
				dogSprite.setFrame( wheelFrame );
				dogSprite.setPosition( x + dogX, y - dogBob - bob );
				dogSprite.draw( g );
				break;
			case -1:
				dogSprite.setFrame( 3 + wheelFrame );
				dogSprite.setPosition( x + dogX, y - dogBob - bob );
				dogSprite.draw( g );
				break;
			case 1:
				BitmapTextScreen.drawImageRegion( g, dogHeadImage, 0, 0, dogHeadImage.getWidth(), dogHeadImage.getHeight(), x + dogX, y - dogBob - bob, 0 );
				break;
		}

		// Draw smoke

		for( int i = 0; i < smokeX.length; i++ ) {
			int offset = smokeOffset[ i ];
			// Each puff rises by age / 30, up to 19 px at age 599, and steps through frames 0 to 2
			// every 200 ms of age.
			int smokeY = 500 - smokeSprite.frameHeight - offset / 30;
			smokeSprite.setFrame( offset / 200 );
			smokeSprite.setPosition( smokeX[ i ] - camX, smokeY - camY );
			smokeSprite.draw( g );
		}
	}

	private void paintCat( Graphics g ) {

		// Paint cat 

		if( catSprite == null ) {
			// onLeave drops the sprite, so the first paint after a return reloads it here.
			loadWeapon( weapon );
			
			// Quit if the cat image could not be loaded
			if( catSprite == null ) {
				try {
					CatMain.instance.destroyApp( false );
				} catch( Exception e ) {	}
			}
		}
		
		trashSprite.setFrame( 1 );
		// The trash sprite sits at the cat's left edge, centered vertically on the ground line,
		// and is drawn before the cat, which covers it.
		trashSprite.setPosition( 10000 - catSprite.frameWidth - camX, 500 - trashSprite.frameHeight / 2 - camY );
		trashSprite.draw( g );
		
		// The cat stands on the ground line with its right edge at world x 10000.
		int x = 10000 - catSprite.frameWidth - camX;
		int y = 500 - catSprite.frameHeight - camY;
		
		this.catSprite.setFrame( this.catFrame );
		this.catSprite.setPosition( x, y );
		this.catSprite.draw( g );
	}

	private void paintSky( Graphics g, int x, int width ) {

		int streetWidth = streetImage.getWidth();
		int streetHeight = streetImage.getHeight() + 20;
		// This simplifies to 500 - image height - camY, so the street tile's bottom rests on the
		// ground line in world space.
		int streetY = BitmapTextScreen.screenHeight - streetHeight + ( 520 - BitmapTextScreen.screenHeight ) - camY;

		// Skip the background while the camera rests at the cat

		if( camX != 10000 - BitmapTextScreen.screenWidth || fullRepaint || launchDistance != 0 || state != 0 || this.carX > zoneEnd ) {

			// The first frame drawn at the resting position clears fullRepaint, so later frames take
			// the fast path.
			if( camX == 10000 - BitmapTextScreen.screenWidth ) {
				fullRepaint = false;
			}

			// Paint sky
			g.setClip( 0, 0, BitmapTextScreen.screenWidth, BitmapTextScreen.screenHeight );

			// The sky's lower edge moves by a quarter of the camera's vertical offset from rest,
			// so the sky scrolls slower than the street; the 160 px gradient ends there and flat
			// color fills above it.
			int skyBottom = BitmapTextScreen.screenHeight - streetHeight - 20 + ( 520 - BitmapTextScreen.screenHeight - camY ) / 4 + 1;
			int skyY = skyBottom - 160;

			// blinkOn flips on each painted frame while hitTimer is above 400, which flashes the
			// sky red after combo hits.
			if( this.hitTimer > 400 ) {
				this.blinkOn = !this.blinkOn;
			} else {
				this.blinkOn = false;
			}
	
			if( this.blinkOn ) {
				if( 160 < skyBottom ) {
					g.setColor( 0xff0000 );
					g.fillRect( x, 0, width, skyBottom - 160 );
				}
	
				BitmapTextScreen.drawGradient( g, x, skyY, width, 160, 0xff0000, 0xFFBA00, 40, Graphics.TOP );
			} else {
				if( 160 < skyBottom ) {
					g.setColor( 0x8FBDE1 );
					g.fillRect( x, 0, width, skyBottom - 160 );
				}
	
				BitmapTextScreen.drawGradient( g, x, skyY, width, 160, 0x8FBDE1, 0xC6E6FF, 40, Graphics.TOP );
			}

			// Clouds
			paintClouds( g, streetHeight );

			// Paint road background
			int grassX = ( -camX >> 1 ) % 15;
			if( grassX > 0 ) grassX -= 15;
			int groundY = BitmapTextScreen.screenHeight - streetHeight - 20 + ( 520 - BitmapTextScreen.screenHeight - camY ) / 4;

			paintRoad( g, groundY, grassX, streetY - groundY + 3 );

			// Paint trees and houses
			int treeY = paintTrees( g, streetHeight, streetY + 3 );
			paintHouses( g, treeY, streetY + 3 );
		}

		// Paint street
		int quarterX = -camX % streetWidth;
		if( quarterX > 0 ) {
			quarterX -= streetWidth;
		}
		
		paintStreet( g, streetY, quarterX );
	}

	// Paint the scrolling row of background objects
	private void paintHouses( Graphics g, int groundY, int maxHeight ) {

		// The house row scrolls at 5/6 of the camera speed and wraps every 300 px per house.
		int offsetX = camX * 5 / 6 % ( houses.length * 300 );
		// Java's remainder keeps the sign of camX, so a negative camX is wrapped into 0 to 2999;
		// for example camX 9000 gives 7500 % 3000 = 1500.
		if( offsetX < 0 ) {
			offsetX += houses.length * 300;
		}

		for( int i = 0; i < houses.length; i++ ) {
			Tree tree = houses[ i ];
			tree.draw( g, offsetX, groundY, houses.length * 300, maxHeight );
		}
	}

	// Paint the distant trees; returns the horizon offset

	private int paintTrees( Graphics g, int streetHeight, int maxHeight ) {
		// horizonY works out to three quarters of camY plus a constant, so trees move at three
		// quarters of the camera's vertical speed; the returned value becomes paintHouses'
		// groundY.
		int horizonY = camY + ( 520 - BitmapTextScreen.screenHeight - camY ) / 4;
		// Trees scroll at 2/3 of the camera speed over a 1500 px strip. The fix for a negative
		// remainder keeps stripX in 0..1499.
		int stripX = camX * 2 / 3 % 1500;
		if( stripX < 0 ) stripX += 1500;

		int treeTop = 500 - streetHeight - treeImage.getHeight() / 2;
		int treeW = treeImage.getWidth();
		int treeH = treeImage.getHeight();
		
		int y = treeTop - horizonY;
		// The tree height is clipped three ways: to the street top passed as maxHeight, to the
		// image height and to the screen bottom; h of zero or less hides the row.
		int h = maxHeight - y;
		if( h > treeH ) {
			h = treeH;
		}
		if( h + y > BitmapTextScreen.screenHeight ) {
			h = BitmapTextScreen.screenHeight - y;
		}
		if( h > 0 ) {
			for( int i = 0; i < treeXs.length; i++ ) {
				int treeX = treeXs[ i ] - stripX;
				// A tree that falls off either side is shifted by one strip width, so trees near
				// the strip's ends still show.
				if( treeX < -treeW ) {
					treeX += 1500;
				} else if( treeX > BitmapTextScreen.screenWidth ) {
					treeX -= 1500;
				}
				if( treeX < BitmapTextScreen.screenWidth && treeX > -treeW ) {
					BitmapTextScreen.drawImageRegion( g, treeImage, 0, 0, treeW, h, treeX, y, 0 );
				}
			}
		}

		return horizonY;
	}

	// Draw road

	private static void paintRoad( Graphics g, int roadY, int roadX, int maxHeight ) {

		final int fillColor = 0x36B52D;
		final int dashColor = 0x228F1A;

		// Draw road color background

		g.setClip( 0, 0, BitmapTextScreen.screenWidth, BitmapTextScreen.screenHeight );
		g.setColor( fillColor );
		
		// Green fills from one row below the dash line down to the height passed in.
		g.fillRect( 0, roadY + 1, BitmapTextScreen.screenWidth, maxHeight );
		g.setColor( dashColor );
		while( roadX < BitmapTextScreen.screenWidth ) {
			g.drawLine( roadX, roadY, roadX + 2 - 1, roadY );
			// Arguments evaluate left to right, so both ends use roadY + 1 and the post-decrement
			// restores roadY: each 14 px step draws a 2 px dash on the upper row and a 13 px line
			// one row lower.
			g.drawLine( roadX + 2, ++roadY, roadX + 2 + 12, roadY-- );
			roadX += 12 + 2;
		}

	}

	private void paintStreet( Graphics g, int streetY, int streetX ) {
		int streetClipH = BitmapTextScreen.screenHeight - streetY;
		int streetH = streetImage.getHeight();
		int streetW = streetImage.getWidth();
		int fillHeight = 0;

		// When the screen reaches below the street tile, a grey fill covers the rest.
		if( streetClipH > streetH ) {
			fillHeight = 1;
		}
		while( streetX < BitmapTextScreen.screenWidth ) {
			BitmapTextScreen.drawImageRegion( g, streetImage, 0, 0, streetW, streetH, streetX, streetY, 0 );
			streetX += streetW;
		}

		g.setClip( 0, 0, BitmapTextScreen.screenWidth, BitmapTextScreen.screenHeight );
		if( fillHeight != 0 ) {
			g.setColor( 0xA4A7A4 );
			g.fillRect( 0, streetY + streetH, BitmapTextScreen.screenWidth, BitmapTextScreen.screenHeight - streetY - streetH );
		}
	}

	private void paintClouds( Graphics g, int streetHeight ) {
		int cloudW = 2 * BitmapTextScreen.screenWidth;
		
		// Clouds scroll at a tenth of the camera speed on a strip twice the screen width.
		int cloudOffsetX = camX / 10 % cloudW;
		if( cloudOffsetX < 0 ) cloudOffsetX += cloudW;

		// When the camera rises above rest, clouds move down by a fifth of that rise; when the sky
		// band is less than a third of the screen, they are lifted by the difference.
		int horizonY = -( ( 520 - BitmapTextScreen.screenHeight - camY ) / 5 );
		if( BitmapTextScreen.screenHeight - streetHeight - 20 < BitmapTextScreen.screenHeight / 3 ) {
			horizonY += BitmapTextScreen.screenHeight / 3 - ( BitmapTextScreen.screenHeight - streetHeight - 20 );
		}

		for( int i = 0; i < cloudPosA.length; i++ ) {
			int px = ( cloudPosA[ i ] >>> 16 ) - cloudOffsetX;
			int py = ( cloudPosA[ i ] & 0xffff ) - horizonY;
			// A cloud past the right edge wraps one strip width left, and one fully off the left
			// edge wraps right; the packed y marks the cloud's bottom edge.
			if( px > BitmapTextScreen.screenWidth ) {
				px -= cloudW;
			}
			if( px < -cloudBig.getWidth() ) {
				px += cloudW;
			}
			if( px < BitmapTextScreen.screenWidth ) {
				BitmapTextScreen.drawImageRegion( g, cloudBig, 0, 0, cloudBig.getWidth(), cloudBig.getHeight(), px, py - cloudBig.getHeight(), 0 );
			}

			px = ( cloudPosB[ i ] >>> 16 ) - cloudOffsetX;
			py = ( cloudPosB[ i ] & 0xffff ) - horizonY;
			if( px > BitmapTextScreen.screenWidth ) {
				px -= cloudW;
			}
			if( px < -cloudSmall.getWidth() ) {
				px += cloudW;
			}
			if( px < BitmapTextScreen.screenWidth ) {
				BitmapTextScreen.drawImageRegion( g, cloudSmall, 0, 0, cloudSmall.getWidth(), cloudSmall.getHeight(), px, py - cloudSmall.getHeight(), 0 );
			}
		}
	}

	private void paintHud( Graphics g ) {
		// Marks that no needle is drawn; the angle clamp below can yield the same value, which
		// also hides the needle.
		long angleVal = -102946;

		// Paint popup texts over hit objects, the missed message or the intro text
		
		if( state > 0 ) {
			if( mode != 1 ) {
				// Popups are hidden while the result panel shows.
				for( int i = popPositions.length; --i >= 0; ) {
					int pp = popPositions[ i ];
					if( pp != 0 ) {
						BitmapTextScreen.drawText( g, popTexts[ i ], ( pp >> 16 ) - camX, ( pp & 0xffff ) - camY, Graphics.HCENTER | Graphics.VCENTER );
						if( popSubTexts[ i ] != null ) {
							BitmapTextScreen.drawText( g, popSubTexts[ i ], ( pp >> 16 ) - camX, ( pp & 0xffff ) + BitmapTextScreen.rowHeight - camY, Graphics.HCENTER | Graphics.VCENTER );
						}
					}
				}
			}
		} else if( state < 0 ) {
			if( flashOn ) {
				String[] lines = MainCanvas.wrapText( CatMain.instance.labels[ 8 ], BitmapTextScreen.screenWidth - 10, false );
				int textTop = ( BitmapTextScreen.screenWidth - ( lines.length + 1 ) * BitmapTextScreen.rowHeight ) >> 1;
				BitmapTextScreen.drawText( g, CatMain.instance.labels[ 42 ], BitmapTextScreen.screenWidth >> 1, textTop, Graphics.HCENTER | Graphics.TOP );
				int y = textTop + BitmapTextScreen.rowHeight;
				for( int iLine = 0; iLine < lines.length; iLine++ ) {
					BitmapTextScreen.drawText( g, lines[ iLine ], BitmapTextScreen.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP );
					y += BitmapTextScreen.rowHeight;
				}
			}
		} else if( state == 0 && this.distance < 6500 ) {
			// The intro text shows only while waiting and before the camera locks onto the cat at
			// distance 6500.
			this.drawList( g, this.messageLines, 0, 0, 0, BitmapTextScreen.screenWidth, BitmapTextScreen.screenHeight, Graphics.HCENTER | Graphics.VCENTER, false );
		}

		// Paint top bar

		g.setClip( 0, 0, BitmapTextScreen.screenWidth, BitmapTextScreen.screenHeight );
		g.setColor( 0x3693AD );
		g.fillRect( 1, 1, BitmapTextScreen.screenWidth - 1, 12 );

		g.setColor( lineColor );
		g.drawLine( BitmapTextScreen.screenWidth - 1, 1, BitmapTextScreen.screenWidth - 1, 13 );
		g.drawLine( 0, 13, BitmapTextScreen.screenWidth, 13 );
		g.drawLine( 0, 0, BitmapTextScreen.screenWidth, 0 );
		g.drawLine( 0, 1, 0, 13 );

		// Paint launch gauge

		if( carX > 9200 && carX < zoneEnd ) {

			// The gauge shows while the car is between 9200, where the power oscillation starts,
			// and zoneEnd.
			int gaugeHeight = gaugeImage.getHeight();
			int gaugeX = 0;
			int gaugeY = ( 500 - catSprite.frameHeight ) - camY - gaugeHeight - 10;
			int launchX = BitmapTextScreen.screenWidth - 5 - 12 - 1 - gaugeHeight / 2;
			// Screens up to 160 tall center the gauge vertically at the left; screens up to 185
			// tall drop it by 10 px.
			if( BitmapTextScreen.screenHeight <= 160 ) {
				gaugeY = ( BitmapTextScreen.screenHeight - gaugeImage.getHeight() ) / 2;
				launchX = 10;
			} else if( BitmapTextScreen.screenHeight <= 185 ) {
				gaugeY += 10;
			}
			int gaugeBottom = gaugeY + gaugeHeight;
			int gaugeMidX = launchX + gaugeHeight / 2;
			int launchY = gaugeY;
			// catIndex 1 or 2 raises the top of the power bar by 10 or 20 px, making the bar
			// taller while the gauge image stays where it is.
			if( CatMain.instance.catIndex == 1 ) {
				launchY -= 10;
			} else if( CatMain.instance.catIndex == 2 ) {
				launchY -= 20;
			}
			int launchGaugeHeight = gaugeBottom - launchY;
			int launchHeight;
			// Before the power key, the bar tracks computePower live until carX 9700 and then
			// empties; after the key it stays at launchPower. Example: a 60 px bar at half power
			// fills (60 - 4) / 2 = 28 px.
			if( launchPower == 0 ) {
				if( carX >= 9700 ) {
					launchHeight = 0;
				} else {
					launchHeight = (int)( ( launchGaugeHeight - 4 ) * computePower() / maxPower );
				}
			} else {
				launchHeight = (int)( ( launchGaugeHeight - 4 ) * launchPower / maxPower );
			}

			// From 50 units before zoneStart the needle tracks computeAngle live until the angle
			// key fixes launchAngle.
			if( carX > zoneStart - 50 ) {
				angleVal = launchDistance == 0 ? computeAngle() : launchAngle;

				// Example with d = carX - zoneStart: d = -20 gives 154419 × -20 / 60 - 51473 =
				// -102946, the clamp and the no-needle value, so the needle first appears at d =
				// -19.
				final int maxAngle = - 51473 * 2;
				if( angleVal < maxAngle ) angleVal = maxAngle;
			}

			BitmapTextScreen.drawImageRegion( g, gaugeImage, 0, 0, gaugeImage.getWidth(), gaugeImage.getHeight(), launchX, gaugeY, 0 );

			// Draw launch gauge

			g.setClip( 0, 0, BitmapTextScreen.screenWidth, BitmapTextScreen.screenHeight );
			g.setColor( 0x000000 );

			g.fillRect( gaugeMidX, launchY + 1, 12, launchGaugeHeight - 2 );
			g.drawLine( gaugeMidX + 1, launchY, gaugeMidX + 12 - 2, launchY );
			g.drawLine( gaugeMidX + 1, launchY + launchGaugeHeight - 1,
				gaugeMidX + 12 - 2,	launchY + launchGaugeHeight - 1 );

			// Draw angle needle

			if( angleVal != -102946 ) {
				// The needle is 28 long from the gauge pivot; its tip's x drops by cos × 28 and
				// its y by sin × 28.
				g.drawLine(
					launchX + gaugeImage.getHeight() / 2,
					gaugeY + gaugeImage.getWidth() - 1,
					launchX + gaugeImage.getHeight() / 2 - 1 - FixedMath.roundToInt( FixedMath.cosFixed( angleVal ) * 28 ),
					gaugeY + gaugeImage.getWidth() - 1 - FixedMath.roundToInt( FixedMath.sinFixed( angleVal ) * 28 )
				);
			}

			g.setColor( 0x178FB5 );
			g.drawLine( gaugeMidX + 1, gaugeBottom - 2, gaugeMidX + 12 - 2,	gaugeBottom - 2 );

			if( launchHeight > 0 ) {
				g.drawLine( gaugeMidX + 12 - 2, gaugeBottom - 2 - launchHeight,
					gaugeMidX + 12 - 2, gaugeBottom - 2 );
			}

			g.setColor( 0x20C7FF );
			g.fillRect( gaugeMidX + 1, gaugeBottom - launchHeight - 2, 9, launchHeight );

			int forceHeight = forceImage.getHeight();
			// The force image is cut to the bar's height so it does not stick out above the fill.
			if( launchHeight - 2 < forceHeight ) {
				forceHeight = launchHeight - 2;
			}
			if( forceHeight > 0 ) {
				BitmapTextScreen.drawImageRegion( g, forceImage, 0, 0, forceImage.getWidth(), forceHeight,
					gaugeMidX + 2, gaugeBottom - 2 - launchHeight + 1, 0 );
			}
		}

		// Paint distance and score
		if( state > 0 ) {
			// Distance runs from the cat's center at 10000 - catW / 2 to the ragdoll, in tenths: x
			// 7000 with a 40 px cat gives (9980 - 7000) / 10 = 298 m.
			int distanceText = Math.abs( ( 10000 - ( catSprite.frameWidth >> 1 ) - FixedMath.roundToInt( player.x ) ) / 10 );
			BitmapTextScreen.drawText( g, distanceText + " m", 2, 2, 0 );
			BitmapTextScreen.drawText( g, Integer.toString( displayPoints ), BitmapTextScreen.screenWidth - 2, 2, Graphics.RIGHT );
		}

		// Paint intermediate grade screen

		if( mode == 1 ) {

			int w1, w2, w3;

			String distText = new StringBuffer().append( "10x" ).append( distanceMeters ).toString();

			int textWidth = 0;
			// drawText with a null Graphics is used here only for its return value as a width; the
			// panel is the widest label plus the distance text plus 30 px.
			w1 = BitmapTextScreen.drawText( null, CatMain.instance.labels[ 36 ], 0, 0, 0 );
			w2 = BitmapTextScreen.drawText( null, CatMain.instance.labels[ 37 ], 0, 0, 0 );
			textWidth = w1 < w2 ? w2 : w1;
			w3 = BitmapTextScreen.drawText( null, CatMain.instance.labels[ 38 ], 0, 0, 0 );
			textWidth = textWidth < w3 ? w3 : textWidth;
			textWidth += BitmapTextScreen.drawText( null, distText, 0, 0, 0 );

			int height = BitmapTextScreen.rowHeight * 4;
			int x = ( BitmapTextScreen.screenWidth - textWidth - 30 ) >> 1;
			int y = ( BitmapTextScreen.screenHeight - height ) >> 1;

			g.setClip( 0, 0, BitmapTextScreen.screenWidth, BitmapTextScreen.screenHeight );
			ListScreen.fillPanel( g, x, y, textWidth + 30, height, true, 0xFFFFFF, ListScreen.frameColor );
			ListScreen.drawPanel( g, x, y + height - BitmapTextScreen.rowHeight, textWidth + 30, BitmapTextScreen.rowHeight + 1, true, ListScreen.gradientStartColor, ListScreen.gradientEndColor, Graphics.TOP, ListScreen.frameColor );

			BitmapTextScreen.drawText( g, CatMain.instance.labels[ 36 ], x + 5, ( BitmapTextScreen.screenHeight >> 1 ) - BitmapTextScreen.rowHeight, Graphics.VCENTER | Graphics.LEFT );
			BitmapTextScreen.drawText( g, "" + points, x + textWidth + 30 - 5, ( BitmapTextScreen.screenHeight >> 1 ) - BitmapTextScreen.rowHeight, Graphics.VCENTER | Graphics.RIGHT );

			BitmapTextScreen.drawText( g, CatMain.instance.labels[ 37 ], x + 5, BitmapTextScreen.screenHeight >> 1, Graphics.VCENTER | Graphics.LEFT );
			BitmapTextScreen.drawText( g, distText, x + textWidth + 30 - 5, BitmapTextScreen.screenHeight >> 1, Graphics.VCENTER | Graphics.RIGHT );

			BitmapTextScreen.drawText( g, CatMain.instance.labels[ 38 ], x + 5, y + height - BitmapTextScreen.rowHeight + 1, Graphics.TOP | Graphics.LEFT );
			BitmapTextScreen.drawText( g, "" + totalScore, x + textWidth + 30 - 5, y + height - BitmapTextScreen.rowHeight + 1, Graphics.TOP | Graphics.RIGHT );

			// Display that score is good enough to be a highscore
			
			if( rank >= 0 ) { 
				BitmapTextScreen.drawText( g, CatMain.instance.labels[ 29 ], BitmapTextScreen.screenWidth >> 1, y - BitmapTextScreen.rowHeight, Graphics.HCENTER | Graphics.TOP );
			}

			// The frame is drawn in the case with neither a rank nor a rank up, the same case in
			// which onUpdate adds the two commands.
			if( rank < 0 && !rankUp ) {
				ListScreen.drawFrame( g );
			}
		}

		// The combo badge shows only during play; its image blinks together with the sky.
		if( player.combo > 1 && mode == 0 ) {
			if( !blinkOn ) {
				BitmapTextScreen.drawImageRegion( g, comboImage, 0, 0, comboImage.getWidth(), comboImage.getHeight(), 0, 14, 0 );
			}
			BitmapTextScreen.drawText( g, CatMain.instance.labels[ 39 ], 2, 16, 0 );
			BitmapTextScreen.drawText( g, "x" + player.combo, 18, 25, Graphics.HCENTER | Graphics.TOP );
		}

		// Paint the small down arrow in the lower left corner
		if( mode != 1 ) {
			int h = 0;
			int i = 5;
			int spotX = 7;
			int y = BitmapTextScreen.screenHeight - 3;

			g.setClip( 0, 0, BitmapTextScreen.screenWidth, BitmapTextScreen.screenHeight );
			g.setColor( lineColor );
			g.drawLine( 7, y, 3, y - 5 + 1 );
			g.drawLine( 8, y - 1, 11, y - 5 + 1 );
			g.drawLine( 3, y - 5, 11, y - 5 );

			g.setColor( 0x3693AD );
			int x2 = spotX - 1;
			int x1 = spotX + 1;
			// Four rows widen by two pixels per row going up, 1, 3, 5 and 7 px centered on x 7,
			// filling the arrow outline drawn above.
			while( --i > 0 ) {
				x1--;
				y--;
				x2++;
				g.drawLine( x1, y, x2, y );
			}
		}
	}

	public final void onKeyPressed( int keys, int keyCode ) {
		if( mode == 0 ) {
			// Key bit 0x100 drives every decision below; the first press before distance 6500 also
			// skips the intro to that point.
			if( ( keys & 0x100 ) != 0 ) {
				if( distance < 6500 ) {
					distance = 6500;
				}
				// 9200 to 9700 is the power zone, matching where computePower oscillates.
				if( carX > 9200 && carX < 9700 ) {
					// In acceleration zone, decide launch power
					if( launchPower == 0 ) {
						launchPower = computePower();
						// The jump puts the car just before the jump window once updateScroll
						// runs: carX becomes zoneStart - 150 on screens 240 or taller and
						// zoneStart - 100 otherwise.
						distance = ( zoneStart - 8500 ) * 10 - ( BitmapTextScreen.screenHeight >= 240 ? 1500 : 1000 );
					}
				} else if( carX > zoneStart && carX < zoneEnd ) {
					// In jump zone, decide angle
					if( launchDistance == 0 ) {
						launchAngle = computeAngle();
						launchDistance = distance;
						// An earlier press in the window stops the car earlier: at carX =
						// zoneStart the last term is -catW, giving 10000 - 2 × catW - 30, and near
						// zoneEnd it approaches 10000 - catW - 30.
						stopX = 10000 - catSprite.frameWidth - 30 + catSprite.frameWidth * ( carX - zoneEnd ) / ( zoneEnd - zoneStart );
					}
				} else if( state < 0 && stateTimer > 1800 ) {
					mode = 2;
					phaseTimer = 0;
				}
			}
			// Any key in the missed state after 1800 ms starts the closing iris, and mode 2 then
			// resets the round.
			if( state < 0 && stateTimer > 1800 ) {
				mode = 2;
				phaseTimer = 0;
				return;
			}
			// These keys switch to screen 13 unless the round is in the missed state.
			if( ( keys & 0x6000 ) != 0 ) {
				if( state >= 0 ) {
					CatMain.instance.showScreen( 13 );
				}
			}
		} else if( mode == 1 ) {
			// With a high score rank the confirm keys save and show screen 18; without a rank up
			// they replay; after a rank up they flag a level reload, save and show screen 17.
			if( ( keys & 0x2100 ) != 0 ) {
				if( rank >= 0 ) {
					CatMain.instance.showScreen( 18 );
					CatMain.instance.saveProgress();
				} else if( !rankUp ) {
					reset();
				} else {
					CatMain.instance.showScreen( 17 );
					reloadLevel = true;
					CatMain.instance.saveProgress();
				}
			} else if( ( keys & 0x4000 ) != 0 ) {
				CatMain.instance.showScreen( 3 );
			}
		}
	}

	private int checkRank() {
		int catWidth = catSprite.frameWidth;
		int posX = FixedMath.roundToInt( player.x );
		// Example: the ragdoll at x 7000 with a 40 px cat gives 298 m, and with 450 points the
		// score is 2980 + 450 = 3430.
		int distancePoints = Math.abs( ( 10000 - ( catWidth >> 1 ) - posX ) / 10 );
		int scoreValue = distancePoints * 10 + points;

		distanceMeters = distancePoints;
		totalScore = scoreValue;

		int[] allScores = CatMain.playerScores;
		String[] allNames = CatMain.playerNames;

		// The first lower entry is replaced and every later entry shifts down one slot, dropping
		// the last; after the shift slot equals the table length, so the outer loop ends and at
		// most one slot is taken.
		for( int slot = 0; slot < allScores.length; slot++ ) {
			if( scoreValue > allScores[ slot ] ) {
				rank = slot;
				int overwrittenScore = allScores[ slot ];
				String overwrittenName = allNames[ slot ];
				// Only the score is written at the rank slot; the name array at that slot is left
				// unchanged here.
				allScores[ slot++ ] = scoreValue;
				while( slot < allScores.length ) {
					int tempPts = allScores[ slot ];
					String tempName = allNames[ slot ];
					allScores[ slot ] = overwrittenScore;
					allNames[ slot++ ] = overwrittenName;
					overwrittenScore = tempPts;
					overwrittenName = tempName;
				}
			}
		}

		if( CatMain.progress < CatMain.scoreThresholds.length ) {
			// Only a score above the threshold sets rankUp; a tie does not.
			if( scoreValue > CatMain.scoreThresholds[ CatMain.progress ] ) {
				rankUp = true;
			}
		}

		return rank;
	}

	/**
	 * Triangle wave over the car's position past 9200 with a 62 px half period. Example: carX 9231
	 * gives t 31 in an even segment, so half of maxPower; 9293 falls in an odd segment, so the
	 * value is falling again.
	 */
	private long computePower() {
		int segment = ( carX - 9200 ) / 62;
		long t = (long) ( carX - 9200 ) % 62;
		if( segment % 2 == 0 ) {
			return maxPower * t / 62;
		} else {
			return maxPower - maxPower * ( t ) / 62;
		}
	}

	private long computeAngle() {
		// Linear from -51473 at zoneStart to 102946 at zoneEnd: 30 units into the 60 unit window
		// gives 154419 × 30 / 60 - 51473 = 25736.
		return 154419L * ( carX - zoneStart ) / ( zoneEnd - zoneStart ) - 51473;
	}

	private void updateScroll() {
		// Update car position
		carX = 8500 + (int)( distance / 10 );

		// Update wheel rotation frame from distance (1 tile per 200 distance)
		wheelFrame = (int)( distance / 200 ) % 3;

		// Update smoke offsets
		for( int i = 0; i < smokeX.length; ++i ) {
			// Puffs age by frameStep and are moved back to the car's tail once they pass 600 ms,
			// keeping the leftover age.
			smokeOffset[ i ] += BitmapTextScreen.frameStep;
			if( smokeOffset[ i ] >= 600 ) {
				smokeOffset[ i ] -= 600;
				smokeX[ i ] = carX - smokeSprite.frameWidth;
			}
		}
	}

	private void updatePose() {
		if( stopX != Integer.MAX_VALUE ) {
			// Frames 3 to 7 advance every 200 units after the angle press; past 7 the missed cat
			// loops 8 and 9 while the launched cat holds 7.
			catFrame = 3 + (int)( distance - launchDistance ) / 200;
			if( catFrame > 7 ) {
				if( state < 0 ) {
					catFrame = 8 + (int)( distance / 200 ) % 2;
				} else {
					catFrame = 7;
				}
			}
		} else if( state == 0 ) {
			catFrame = (int)( distance / 200 ) % 3;
		} else {
			// A miss without any angle press loops frames 8 and 9.
			catFrame = 8 + (int)( distance / 200 ) % 2;
		}
	}

	private void updatePopups() {
		for( int i = popPositions.length; --i >= 0; ) {
			int pp = popPositions[ i ];
			if( pp != 0 ) {
				// Subtracting from the packed int lowers the y in the low 16 bits, so a popup
				// rises frameStep / 10 px per update, 10 px at 100 ms; once y falls below 500 -
				// screenHeight, 20 above the resting view's top, the slot is freed.
				int y = (int)( pp - BitmapTextScreen.frameStep / 10 );
				if( ( y & 0xffff ) < 500 - BitmapTextScreen.screenHeight ) {
					y = 0;
				}
				popPositions[ i ] = y;
			}
		}
	}

	public final void onUpdate() {
		

		if( mode == 2 ) {
			// After the closing iris has run for more than 2000 ms, reset starts the round again
			// in mode 3.
			if( phaseTimer > 2000 ) {
				reset();
			}
			phaseTimer += BitmapTextScreen.frameStep;
			return;
		}

		boolean done = false;

		// Keeps firstVisible at the last object at or left of one screen width before camX: it
		// moves right while the next object is also that far left, otherwise it steps left until
		// it finds one. This relies on objects being ordered by x.
		if( objects[ firstVisible ].x < camX - BitmapTextScreen.screenWidth ) {
			done = false;
			while( !done && firstVisible < objects.length - 1 ) {
				if( objects[ firstVisible + 1 ].x > camX - BitmapTextScreen.screenWidth ) {
					done = true;
				} else {
					++firstVisible;
				}
			}
		} else {
			done = false;
			while( !done && firstVisible > 0 ) {
				if( objects[ --firstVisible ].x < camX - BitmapTextScreen.screenWidth ) {
					done = true;
				}
			}
		}
		
		if( mode == 3 ) {
			// During the opening iris the camera centers on the dog; play starts once phaseTimer
			// drops below zero.
			if( phaseTimer >= 0 ) {
				camX = carX + dogX + dogSprite.frameWidth / 2 - BitmapTextScreen.screenWidth / 2;
				phaseTimer -= BitmapTextScreen.frameStep;
				return;
			}
			phaseTimer = 0;
			mode = 0;
		}

		switch( mode ) {
			case 0:
				distance += BitmapTextScreen.frameStep;
				hitTimer -= BitmapTextScreen.frameStep;

				updateScroll(); 

				updatePose();

				updatePopups();
		
				for( int i = objects.length; --i >= 0; ) {
					objects[ i ].update( BitmapTextScreen.frameStep );
				}

				if( state == 0 ) {

					// Idle updates

					if( distance < 6500 ) {
						// Until distance 6500 the camera follows the car; after that it locks onto
						// the last screen before 10000, where the cat stands.
						camX = carX - ( BitmapTextScreen.screenWidth - carImage.getWidth() >> 1 );
					} else {
						camX = 10000 - BitmapTextScreen.screenWidth;
					}
					camY = 520 - BitmapTextScreen.screenHeight;
	
					// launch fires once the car passes stopX, or 10000 when no angle was chosen,
					// and it sets state away from 0 so it fires only once.
					if( state == 0 && ( carX > stopX || carX > 10000 ) ) {
						launch();
					}
	
				} else if( state > 0 ) {

					// Flying updates

					updateFlight();

					int targetX = FixedMath.roundToInt( player.x );
					int targetY = FixedMath.roundToInt( player.y );

					if( targetX != camX ) {
						// The camera leads the ragdoll by its per-step motion scaled by
						// screenWidth / 150, then is clamped so the ragdoll stays at least 20 px
						// inside either edge.
						int centerMod = FixedMath.toInt( ( player.x - player.prevX ) * BitmapTextScreen.screenWidth / 150 );
						camX = targetX - ( BitmapTextScreen.screenWidth >> 1 ) + centerMod;
						if( camX > targetX - 20 ) {
							camX = targetX - 20;
						} else if( camX + BitmapTextScreen.screenWidth < targetX + 20 ) {
							camX = targetX + 20 - BitmapTextScreen.screenWidth;
						}
					}

					if( targetY != camY ) {
						// Vertically the lead uses screenHeight / 100, and camY never goes past
						// the resting 520 - screenHeight, so the view never shows below world y
						// 520.
						int centerMod = FixedMath.toInt( ( player.prevY - player.y ) * BitmapTextScreen.screenHeight / 100 );
						camY = targetY - ( BitmapTextScreen.screenHeight >> 1 ) + centerMod;
						if( camY > 520 - BitmapTextScreen.screenHeight ) {
							camY = 520 - BitmapTextScreen.screenHeight;
						} else if( camY > targetY - 20 ) {
							camY = targetY - 20;
						} else if( camY + BitmapTextScreen.screenHeight < targetY + 20 ) {
							camY = targetY + 20 - BitmapTextScreen.screenHeight;
						}
					}
	
					// Check if still moving
					if( FixedMath.vectorLength( player.x - player.lastX, player.y - player.lastY ) > 98304 ) {
						lastLaunchTime = frameTime;
					} else if( lastLaunchTime + 1200 < frameTime ) {
						// Finish launch
						mode = 1;
						displayPoints = points;

						hitTimer = 0;
						blinkOn = false;

						// checkRank fills rank, rankUp, totalScore and distanceMeters for the
						// result panel.
						checkRank();
						if( rank < 0 && !rankUp ) {
							MainCanvas.instance.requestRepaint();
							MainCanvas.instance.addCommand( new Command( CatMain.instance.labels[ 4 ], Command.OK, 0 ) );
							MainCanvas.instance.addCommand( new Command( CatMain.instance.labels[ 43 ], Command.CANCEL, 0 ) );
						} else {
							CatMain.instance.playPopTrack();
						}
					}

					// Objects with negative points can push the total below zero, so it is held at
					// zero.
					if( points < 0 ) {
						points = 0;
					}
				
					int diff = points - displayPoints;
					// displayPoints moves toward points by diff / 30 per update, at least 10 and
					// never past it: a gap of 900 moves 30 and a gap of 50 moves 10. For a
					// negative gap diff / 30 is below 10, so decreases always go by 10 or by the
					// remaining gap.
					int inc = diff / pointsDivisor;
					if( inc < 10 ) inc = 10;

					if( diff > 0 ) {
						displayPoints += inc < diff ? inc : diff;
					} else if( diff < 0 ) {
						displayPoints += -inc > diff ?  -inc : diff;
					} 

				} else if( state < 0 ) {

					// Missed updates

					stateTimer += BitmapTextScreen.frameStep;
					// The sound loads once per miss, and starting it restarts stateTimer at 0,
					// which delays the pan below.
					if( soundId < 0 && CatMain.soundOn ) {
						soundId = CatMain.loadSound( "/missed", CatMain.musicType );
						CatMain.playSound( soundId, 1 );
						stateTimer = 0;
					}
	
					// The camera pans from the resting view to the cat's center over 700 ms, holds
					// until 1000, pans back to the dog over 800 ms and then follows the dog.
					if( stateTimer < 700 ) {
						long curX = 10000 - BitmapTextScreen.screenWidth;
						int newX = 10000 - catSprite.frameWidth / 2 - BitmapTextScreen.screenWidth / 2;
						long time = stateTimer;
						camX = (int)( ( ( curX * ( 700 - time ) ) + ( (long) newX * time ) ) / 700 );
						
					} else if( stateTimer < 1000 ) {
						int newX = 10000 - catSprite.frameWidth / 2;
						camX = newX - BitmapTextScreen.screenWidth / 2;
					} else if( stateTimer < 1800 ) {
						long curX = 10000 - catSprite.frameWidth / 2 - BitmapTextScreen.screenWidth / 2;
						int newX = carX + dogX + dogSprite.frameWidth / 2 - BitmapTextScreen.screenWidth / 2;
						long time = stateTimer - 1000;
						camX = (int)( ( ( curX * ( 800 - time ) ) + ( (long) newX * time ) ) / 800 );					
					} else {
						int newX = carX + dogX + dogSprite.frameWidth / 2;
						camX = newX - BitmapTextScreen.screenWidth / 2;
					}
					
					if( stateTimer > 1800 ) {
						// The message blinks in 500 ms halves: stateTimer 2000 gives 4, so it
						// shows, and 2600 gives 5, so it hides.
						if( stateTimer / 500 % 2 == 0 ) {
							flashOn = true;
						} else {
							flashOn = false;
						}
					}

				}
			
				break;
		}
	}

	private void updateFlight() {
		realTime += BitmapTextScreen.frameStep;

		// Example: with frameStep 100 the first update runs three 40 ms steps, leaving simTime at
		// 120, and the second runs two more, reaching 200.
		while( realTime > simTime ) {
			player.update( 40 );
			checkObjectHits();
			simTime += 40;
			updateDust();
		}
	}

	public final void spawnDust( int amount ) {
		// Spawns up to two particles per unit of amount into free slots; an amount of zero or less
		// spawns none.
		int particles = amount * 2;

		long x = player.x;
		long y = player.y;
		long velX = Math.abs( x - player.prevX );
		long velY = Math.abs( y - player.prevY );
		// Dust spawns only when the ragdoll's last step moved more than 131072 in x plus y.
		if( velX + velY > 131072 ) {

			for( int ii = 0; ii < dustY.length && particles > 0; ii++ ) {
				if( dustLife[ ii ] < 0 ) {
					dustX[ ii ] = x;
					dustY[ ii ] = y;
					long angRand = Math.abs( rng.nextLong() ) % 205892;

					long width = 4 + Math.abs( rng.nextInt() ) % 8;
					long height = 4 + Math.abs( rng.nextInt() ) % 8; 

					// The previous position sits half a random width or height back along a random
					// angle, which gives each particle that much initial velocity.
					dustPrevX[ ii ] = x - FixedMath.cosFixed( angRand ) * width / 2;
					dustPrevY[ ii ] = y + FixedMath.sinFixed( angRand ) * height / 2;
					dustLife[ ii ] = 10 + Math.abs( rng.nextInt() ) % 15;
					particles--;
				}
			}
		}
	}

	private void spawnDustBurst() {
		long x = player.x;
		long y = player.y;

		// Fills every free slot, with angles from 102946 to 205891 and widths of 8 to 23 instead
		// of 4 to 11.
		for( int ii = 0; ii < dustY.length; ii++ ) {
			if( dustLife[ ii ] < 0 ) {
				dustX[ ii ] = x;
				dustY[ ii ] = y;

				long angRand = Math.abs( rng.nextLong() ) % 102946;
				angRand += 102946;

				long width = 8 + Math.abs( rng.nextInt() ) % 16;
				long height = 8 + Math.abs( rng.nextInt() ) % 16; 

				dustPrevX[ ii ] = x - FixedMath.cosFixed( angRand ) * width / 2;
				dustPrevY[ ii ] = y + FixedMath.sinFixed( angRand ) * height / 2;
				dustLife[ ii ] = 10 + Math.abs( rng.nextInt() ) % 15;
			}
		}
	}

	private void updateDust() {
		// Every slot is stepped, dead ones too, and their life keeps falling below zero.
		for( int i = 0; i < dustY.length; i++ ) {
			long x = dustX[ i ];
			long y = dustY[ i ];

			long px = dustPrevX[ i ];
			long py = dustPrevY[ i ];

			long newX = x + ( x - px );

			long newY = y + ( y - py );

			newY += gravity;

			// Particles stop at the ground line instead of bouncing.
			if( newY > groundLimit ) {
				newY = groundLimit;
			}
			
			dustPrevX[ i ] = x;
			dustPrevY[ i ] = y;
			dustX[ i ] = newX;
			dustY[ i ] = newY;
			dustLife[ i ]--;
		}
	}

	private void checkObjectHits() {
		for( int i = firstVisible; i < objects.length; i++ ) {
			GameObject object = objects[ i ];
			// The first object beyond two screen widths right of the camera ends the scan and
			// becomes lastVisible.
			if( object.x > camX + BitmapTextScreen.screenWidth * 2 ) {
				lastVisible = i;
				break;
			}
			if( object.checkCollision( player ) ) {
				// An object with negative points breaks the combo, and each other hit raises it;
				// points are multiplied by the combo, at least 1, so a 50 point hit at combo 3
				// adds 150.
				if( object.points < 0 ) {
					player.combo = 0;
				} else {
					player.combo++;
					if( player.combo > 1 ) {						
						hitTimer = 800;
					}
				}
				points += object.points * ( player.combo < 1 ? 1 : player.combo );

				// The popup takes the highest free slot; when all five are busy, none is shown.
				for( int ii = popPositions.length; --ii >= 0; ) {
					if( popPositions[ ii ] != 0 ) {
						continue;
					}
					popPositions[ ii ] =
						( ( object.x + ( object.width >> 1 ) ) << 16 ) | ( 500 - object.height );
					popTexts[ ii ] = new StringBuffer().append( object.points > 0 ? "+" : "" ).append( object.points ).toString();
					if( player.combo > 1 ) {
						popSubTexts[ ii ] = new StringBuffer().append( "x" ).append( player.combo ).toString();
					} else {
						popSubTexts[ ii ] = null;
					}
					break;
				}
				// Only one hit is counted per step, and that step skips the ground check.
				return;
			}
		}
		// Below the ground line the ragdoll is reflected back above it and loses speed.
		if( player.y > groundLimit ) {

			// The horizontal push combines this step's x motion with rolling speed times jumpTime;
			// speed then decays by ease.
			long power = player.x - player.prevX + FixedMath.multiplyFixed( jumpTime, player.speed );
			
			player.speed = FixedMath.multiplyFixed( player.speed, ease );
			
			long vectorX = power;
			long vectorY = player.y - player.prevY;

			long[] norm = FixedMath.projectVector( vectorX, vectorY, 65536, 0 );

			long nvectorX = norm[ 0 ] + player.prevX;

			player.x = nvectorX + ( nvectorX - player.x );

			// Mirrors y about the ground line, so 5 units below it becomes 5 units above.
			player.y = groundLimit - ( player.y - groundLimit );

			// Both previous coordinates are pulled toward the current ones by friction, so each
			// velocity component keeps 0.6; prevY is mirrored first, so the vertical velocity is
			// reversed into a bounce.
			player.prevX = player.x + FixedMath.multiplyFixed( friction, player.prevX - player.x );
			player.prevY = player.y + FixedMath.multiplyFixed( friction, ( groundLimit + ( groundLimit - player.prevY ) - player.y ) );

			//Bounce speed
			long bounceVel = FixedMath.multiplyFixed( FixedMath.multiplyFixed(
				player.y - player.prevY, player.y - player.prevY ), rollFactor );

			//Reset speed when it opposes the horizontal motion
			if( vectorX < 0 && player.speed > 0 ) {
				player.speed = 0;
			}

			if( vectorX > 0 && player.speed < 0 ) {
				player.speed = 0;
			}
			
			// Rolling speed grows by the squared vertical velocity times rollFactor in the
			// direction of the horizontal motion; a speed pointing the other way is zeroed first.
			player.speed += vectorX < 0 ? -bounceVel : bounceVel;

			// A landing above 327680 in combined speed adds one to player.score.
			if( Math.abs( vectorX ) + Math.abs( vectorY ) > 327680 ) {
				player.score++;
			}
			
			player.combo = 0;
			player.bonus = 0;
			
			// The dust amount grows with the impact: a quarter of the vertical speed plus the
			// horizontal speed.
			spawnDust( FixedMath.toInt( ( vectorY + Math.abs( vectorX ) ) / 4 ) );
		}
	}

	private void launch() {
		lastLaunchTime = frameTime;

		// Initialize flight variables

		if( launchDistance == 0 ) {
			state = -1;
			return;
		}
		
		state = 1;

		long launchX = - FixedMath.multiplyFixed( launchPower, FixedMath.cosFixed( launchAngle ) );
		long launchY = - FixedMath.multiplyFixed( launchPower, FixedMath.sinFixed( launchAngle ) );

		// The start point sits 40 right of carX and 30 above the ground line, and the first
		// position passed to initPosition is offset from it by the negated power vector.
		long startY = FixedMath.toFixed( 500 - 30 );
		long startX = FixedMath.toFixed( carX + 40 );

		player.initPosition( startX + launchX, startY + launchY, startX, startY );
	
		spawnDustBurst();

		//Initial launch speed 
		player.speed = FixedMath.multiplyFixed(
			FixedMath.divideFixed( 5, 100 ),
			launchAngle - 51473
		);

		// player.speed starts at 0.05 × (launchAngle - 51473), which is zero when the angle equals
		// 51473 and changes sign around it; weapons 1 and 2 scale it by 5/4 and 4/3.
		if( weapon == 1 ) {
			player.speed = player.speed * 5 / 4;
		} else if( weapon == 2 ) {
			player.speed = player.speed * 4 / 3;
		}
	}

	// Load the objects of the level file, mirror their x positions and keep
	// only the types unlocked by the current progress

	private void loadObjects( String file ) throws Exception {

		// Types up to cutOff are kept: 6 before any progress, 7 from progress 1, 8 from 3 and 9
		// from 5, so at progress 3 GrannyObject, type 9, is left out.
		int cutOff = 6;
		if( CatMain.progress >= 1 ) cutOff = 7;
		if( CatMain.progress >= 3 ) cutOff++;
		if( CatMain.progress >= 5 ) cutOff++;

		int kept = 0;
		DataInputStream dIn = new DataInputStream( this.getClass().getResourceAsStream( file ) );
		int numObjects;
		try {
			numObjects = dIn.readInt();
			objects = new GameObject[ numObjects ];
			for( int i = 0; i < numObjects; i++ ) {
				// Each record is a signed type byte followed by an int x.
				int type = dIn.readByte();
				
				// kept counts the type bytes read, while the copy below filters by go.type. The two must
				// agree, or newObjects will be too small or hold null entries.
				if( type <= cutOff ) {
					kept++;
				}
				
				GameObject go = createObject( type, dIn.readInt() );
				// The file's x is the distance back from 10000, mirrored here into world x, so
				// 1500 becomes 8500.
				go.x = 10000 - go.x;
				objects[ i ] = go;
			}
		} finally {
			dIn.close();
		}
		GameObject[] newObjects = new GameObject[ kept ];
		int ourIndex = 0;
		for( int i = 0; i < numObjects; i++ ) {
			if( objects[ i ].type <= cutOff ) {
				newObjects[ ourIndex++ ] = objects[ i ];
			}
		}
		objects = newObjects;

		// The visibility window restarts over the whole new list.
		firstVisible = 0;
		lastVisible = objects.length;

		reloadLevel = false;
	}

	private GameObject createObject( int type, int x ) {
		GameObject go;
		
		// Type 8 and any unknown type both create a Bouncer.
		switch( type ) {
			case 1:
				go = new Bumper( x, shardImage );
				break;
			case 2:
				go = new Rock( x, tireImage );
				break;
			case 3:
				go = new Trampoline( x, dogPoopSprite );
				break;
			case 4:
				go = new Chomper( x, trashSprite );
				break;
			case 5:
				go = new Slab( x, bushImage );
				break;
			case 6:
				go = new Paddle( x, carObjImage, wheelSprite );
				break;
			case 7:
				go = new Hazard( x, hydrantImage, hydrantRegions );
				break;
			case 8:
				go = new Bouncer( x, snakeSprite );
				break;				
			case 9: 
				go = new GrannyObject( x, grannyImage, grannyArmImage );
				break;
			default:
				go = new Bouncer( x, snakeSprite );		
		}
		return go;
	}

	/**
	 * Read by onLeave; when it is set, leaving the scene also drops all images.
	 */
	public boolean unloadPending = false;

	/**
	 * Intro text lines, set by reset and drawn while waiting.
	 */
	public String[] messageLines = null;
	
	public boolean fullRepaint = true;

    public final void onShowNotify() {
        // Makes paintSky draw the background on the next paint even at rest.
        fullRepaint = true;
    }

    public final void onHideNotify() {
        // Losing visibility switches to screen 13, as the 0x6000 keys do during play.
        CatMain.instance.showScreen( 13 );
    }
}
