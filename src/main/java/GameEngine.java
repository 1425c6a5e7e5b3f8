import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class of the level scene (EnemyAi): level tables and records, the map, the player's
 * state, the camera, the effect list, the rope, the HUD and the pause menu.
 */

public abstract class GameEngine extends GameScene
{
	//////////////////////////////////////////////////////////////////////
	// level tables and records

	/// level entries in play order: map names (loaded as name + ".ctm") and "bc<digit>" chapter screens
	public static final String[] levelNames = { "bc0", "lv1", "lv2", "bc1", "lv3", "lv4", "bc2", "lv5", "lv6", "bc3", "lv7", "lv8" };

	/// one entry per level-select slot: the index of the slot's map in levelNames
	public static final int[] levelStartIndex = { 1, 2, 4, 5, 7, 8, 10, 11 };

	/// per-slot records: bits 0-14 total items, bit 15 reached, 16-23 items collected, 24-31 coins
	public static int[] levelRecords = new int[8];

	public static int score;
	public static boolean newHighScore;
	public static int maxHealth = 5;

	/// HUD redraw bits: 0x01 all, 0x02 lives, 0x04 score, 0x08 ammo, 0x20 coins, 0x40 items, 0x80 health
	public static int hudDirty;

	/// per-tick bob offsets, one sine period over 64 ticks; the offsets sum to zero
	public static final byte[] waveTable = {
		0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0 };

	/// unit steps of the platform directions 0..3 (marker tiles 33 right, 34 left, 35 up, 36 down)
	public static final int[][] directionDeltas = { { 1, 0 }, { -1, 0 }, { 0, -1 }, { 0, 1 } };

	/// the four tiles around a platform tile searched for a direction marker, in this order
	static final int[][] NEIGHBOR_OFFSETS = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };

	//////////////////////////////////////////////////////////////////////
	// level flow

	public int levelIndex;
	public int gameState;
	public int lastState;
	public int respawnCounter;
	public int dropTimer;
	public int hitStop;
	public int tick;
	public boolean isLastLevel;
	public boolean exitTriggered;
	public int exitDelay;
	public boolean blinking;
	public int blinkTimer;
	public boolean levelFinished;
	public boolean isBossLevel;
	public int bossCount;
	public boolean bossAnnounced;
	public int totalItems;
	public int itemsCollected;
	public int levelTimer;
	public int levelCounter;
	public int introFlags;
	public int coins;
	public int totalCoins;
	public int levelScore;
	public int bonusCount;
	public int frameCounter;
	public int damageScale;

	// chapter screen ("bc<digit>" entries)
	private int chapter;
	private int transitionTicks;

	// pause menu
	private int pauseCursor;
	private boolean helpShown;

	//////////////////////////////////////////////////////////////////////
	// player

	public short playerX;
	public short playerY;
	public int playerXFixed;
	public int velocityX;
	public byte velocityY;
	public short playerHalfWidth;
	public short playerHeight;
	public short crouchHeight;
	public boolean crouching;
	public int facing;
	public int actionState;
	public int invulnerableTimer;
	public short health;
	public int livesLeft;
	public int ammo;
	public byte weaponType;
	public short[] playerAttack;
	public short[] ridingPlatform;
	public boolean canJump;
	public int coyoteTimer;
	public int punchQueued;
	public int comboCount;
	public byte jumpSpeed;
	public int maxVelX;
	public int runSpeed;
	public byte maxFallSpeed;
	public int airTicks;
	public int actionCooldown;
	public boolean physicsEnabled;
	public boolean collisionEnabled;
	public int stateTimer;
	public int pauseTimer;
	public int shakeTimer;
	public byte shakeX;
	public byte shakeY;
	public int prevX;
	public int prevY;
	public int prevFixedX;
	public byte prevVelY;
	public byte prevVelY2;
	public int stepCount;
	public int jumpTimer;
	public int fallTimer;
	public int animFrame;
	public int animTimer;
	public int comboTimer;
	public SpriteAnimator playerSprite;
	public short respawnTileX;
	public short respawnTileY;

	//////////////////////////////////////////////////////////////////////
	// rope and hook

	/// [1] point count, [2] squared segment length (16.16), then x, y, prevX, prevY (16.16) per point
	public int[] ropeSegments;
	public int segmentOffset;
	public int launchProgress;
	public int minRopeLen;
	public short hookX;
	public short hookY;
	public boolean ropeVisible;
	public boolean ropeAttached;
	public SpriteAnimator hookSprite;

	//////////////////////////////////////////////////////////////////////
	// camera, view and play-area clip

	public int cameraX;
	public int cameraY;
	public int viewWidth;
	public int viewHeight;
	public int viewTilesW;
	public int viewTilesH;
	public int viewMarginX;
	public int viewMarginY;
	public int maxScrollX;
	public int maxScrollY;
	/// play area below the HUD strip; hides GameScreen.clipY, which setClipRect overwrites
	public int clipY;
	public int clipW;
	public int clipH;

	//////////////////////////////////////////////////////////////////////
	// map

	public int mapWidth;
	public int mapHeight;
	/// [layer][row][column]: 0 back, 1 terrain (collision), 2 front, 3 objects
	public byte[][][] tileLayers;
	public Image[] tileImages;
	public int[] tileColumns;
	public byte[] modeFlags;
	public short[][] spawnPoints;
	public short maxSpawnIndex;
	public short rayHitX;
	public short rayHitY;
	public int rayHitTileX;
	public int rayHitTileY;

	//////////////////////////////////////////////////////////////////////
	// sprites, effects and sprite sets

	public short[][] sprites;
	public SpriteAnimator[] spriteAnims;
	public int slotCount;
	public int activeSlots;
	/// effect list: [0] type (0 = free), [1],[2] x, y and [3],[4] speed in 16.16, [5] animation, [6] frame, [7] frame ticks, [8] age, [15] next
	public int[][] entities;
	public int entityHead = -1;
	private int[] effectAnims;

	public SpriteSet pgSheet;
	public SpriteSet pbombSheet;
	public SpriteSet baneSheet;
	public SpriteSet fb2Sheet;
	public SpriteSet riddlerSheet;
	public SpriteSet crocSheet;
	public SpriteSet fb1Sheet;
	public SpriteSet crocsSheet;
	public SpriteSet chopSheet;
	public SpriteSet jkSheet;
	public SpriteSet jbombSheet;
	public SpriteSet jkheadSheet;
	public SpriteSet spriteSheet;
	public SpriteSet gameOverSheet;
	public SpriteSet resourceBank;
	public SpriteAnimator gameOverAnimator;

	//////////////////////////////////////////////////////////////////////
	// texts, images and HUD

	public StringBuffer[] levelTexts;
	public StringBuffer[] pauseTexts;
	public StringBuffer[] levelHints;
	public StringBuffer messageText;
	public int messageTimer;
	public int messageY;
	public Image endImage;
	public short endImageY;
	public int typeTicks;

	public short coinHudX, coinHudY;
	public short livesHudX, livesHudY;
	public short healthHudX, healthHudY;
	public short ammoHudX, ammoHudY;
	public short itemsHudX, itemsHudY;
	private int[] hudAnims;

	// level references dropped by clearLevelData: levelData holds the map file while it loads,
	// hudImage the HUD picture
	public Object levelCache;
	public Object levelTable;
	public Object levelLayer;
	public Object hudImage;
	public Object levelState;
	public Object levelData;
	public Object levelExtras;

	//////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////
	// a new game: score, lives and the fixed sizes of the player, view and rope
	public GameEngine()
	{
		score = 0;
		newHighScore = false;
		livesLeft = 3;
		ammo = 0;
		weaponType = 37;
		totalCoins = 0;
		health = (short)maxHealth;
		damageScale = 1;

		playerHalfWidth = 6;
		playerHeight = 40;
		crouchHeight = 24;
		jumpSpeed = -11;
		maxFallSpeed = 12;
		maxVelX = 3 << 16;
		runSpeed = 5 << 16;
		facing = 1;

		// 8 rope points with a segment of at least 4 px (squared, 16.16)
		ropeSegments = new int[3 + 8 * 4];
		ropeSegments[1] = 8;
		minRopeLen = 16 << 16;

		// the HUD strip on top, the play area below it
		clipY = 32;
		clipW = GameScreen.SCREEN_WIDTH;
		clipH = GameScreen.SCREEN_HEIGHT - clipY;
		messageY = clipY;
		viewWidth = clipW;
		viewHeight = clipH;
		viewTilesW = (viewWidth + 15) >> 4;
		viewTilesH = (viewHeight + 15) >> 4;
		viewMarginX = 96;
		viewMarginY = 96;

		// HUD counters, in play-area coordinates (the play area starts at clipY)
		livesHudX = 12;		livesHudY = (short)(14 - clipY);
		healthHudX = 60;	healthHudY = (short)(14 - clipY);
		ammoHudX = 12;		ammoHudY = (short)(30 - clipY);
		coinHudX = 72;		coinHudY = (short)(30 - clipY);
		itemsHudX = 132;	itemsHudY = (short)(30 - clipY);

		spawnPoints = new short[8][2];
	}
	//////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////
	// level table lookups

	// record slot of a levelNames entry, -1 for entries that are no slot's map (chapter screens)
	public static int findLevelIndex( int index )
	{
		for ( int slot = 0; slot < levelStartIndex.length; slot++ )
		{
			if ( levelStartIndex[slot] == index )
				return slot;
		}
		return -1;
	}

	// highest slot whose record is marked reached, 0 when none is
	public static int getUnlockedLevelCount()
	{
		for ( int slot = levelRecords.length - 1; slot > 0; slot-- )
		{
			if ( (levelRecords[slot] & 0x8000) != 0 )
				return slot;
		}
		return 0;
	}
	//////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////
	// level loading

	// drops the previous map before a new one loads
	public void clearAll()
	{
		tileLayers = null;
		tileImages = null;
		tileColumns = null;
		modeFlags = null;
		levelData = null;
		hudImage = null;
		entities = null;
		entityHead = -1;
		mapWidth = 0;
		mapHeight = 0;
		cameraX = 0;
		cameraY = 0;
		GameScreen.gcAndYield();
	}

	// zeroes the per-level counters and flags
	public void resetCounters()
	{
		coins = 0;
		bossCount = 0;
		bossAnnounced = false;
		totalItems = 0;
		itemsCollected = 0;
		frameCounter = 0;
		respawnCounter = 0;
		exitTriggered = false;
		exitDelay = 0;
		blinking = false;
		blinkTimer = 0;
		messageTimer = 0;
		typeTicks = 0;
		actionState = 0;
		ropeVisible = false;
		ropeAttached = false;
		playerAttack = null;
		ridingPlatform = null;
		maxSpawnIndex = 0;
		for ( int i = 0; i < spawnPoints.length; i++ )
		{
			spawnPoints[i][0] = 0;
			spawnPoints[i][1] = 0;
		}
	}

	/*
	 * Map file (.ctm), plain ASCII text, one statement per line; lines starting with '#' are
	 * comments:
	 *
	 *   size W H            map size in 16 px tiles (each 1..255)
	 *   slots N             number of sprite slots (at least 2)
	 *   mode A B C          modeFlags: [0] guard set (0 pg, 1 jg, 2 cg), [1] helicopter is a boss,
	 *                       [2] enemy shots break terrain
	 *   image L NAME COLS   tile picture of layer L and its number of 16 px columns; cell n of the
	 *                       picture draws tile code n
	 *   key C CODE          character C stands for tile code CODE in the layers that follow it
	 *                       ('.' and ' ' are 0 unless redefined)
	 *   layer L             followed by H lines of W characters, the codes of layer L
	 *
	 * Layers: 0 back (drawn behind the sprites), 1 terrain (2..27 solid, 28..33 one-way platforms,
	 * 108..111 harmful, 112 hook anchor; drawn in front), 2 unused, 3 objects (sprite types 1..47,
	 * 33..36 platform directions, 89..96 spawn points, 123 platform nudge, 124 checkpoint, 125
	 * start, 126 exit; not drawn). Layers left out stay 0.
	 */
	public void loadMap( String name, boolean withImages )
	{
		byte[] data = readResource( name );
		levelData = data;
		byte[] key = new byte[128];
		tileLayers = null;
		tileImages = new Image[4];
		tileColumns = new int[] { 1, 1, 1, 1 };
		modeFlags = new byte[3];
		slotCount = 2;

		int pos = 0;
		String[] words = new String[4];
		while ( pos < data.length )
		{
			int end = lineEnd( data, pos );
			int count = splitWords( data, pos, end, words );
			pos = nextLine( data, end );

			if ( count == 0 || words[0].charAt(0) == '#' )
				continue;

			String word = words[0];
			if ( word.equals( "size" ) )
			{
				mapWidth = Integer.parseInt( words[1] );
				mapHeight = Integer.parseInt( words[2] );
				tileLayers = new byte[4][mapHeight][mapWidth];
			}
			else if ( word.equals( "slots" ) )
				slotCount = Integer.parseInt( words[1] );
			else if ( word.equals( "mode" ) )
			{
				for ( int i = 1; i < count && i <= modeFlags.length; i++ )
					modeFlags[i-1] = (byte)Integer.parseInt( words[i] );
			}
			else if ( word.equals( "image" ) )
			{
				int layer = Integer.parseInt( words[1] );
				tileColumns[layer] = Integer.parseInt( words[3] );
				if ( withImages )
					tileImages[layer] = GameScreen.loadImage( words[2] );
			}
			else if ( word.equals( "key" ) )
				key[ words[1].charAt(0) & 127 ] = (byte)Integer.parseInt( words[2] );
			else if ( word.equals( "layer" ) )
			{
				byte[][] layer = tileLayers[ Integer.parseInt( words[1] ) ];
				for ( int y = 0; y < mapHeight && pos < data.length; y++ )
				{
					end = lineEnd( data, pos );
					for ( int x = 0; x < mapWidth && pos + x < end; x++ )
						layer[y][x] = key[ data[pos + x] & 127 ];
					pos = nextLine( data, end );
				}
			}
		}

		levelData = null;
		maxScrollX = Math.max( 0, (mapWidth << 4) - viewWidth );
		maxScrollY = Math.max( 0, (mapHeight << 4) - viewHeight );
	}

	private static byte[] readResource( String name )
	{
		byte[] data = new byte[0];
		try
		{
			InputStream in = GameScreen.openResource( name );
			byte[] buf = new byte[1024];
			int n;
			while ( (n = in.read( buf )) > 0 )
			{
				byte[] grown = new byte[data.length + n];
				System.arraycopy( data, 0, grown, 0, data.length );
				System.arraycopy( buf, 0, grown, data.length, n );
				data = grown;
			}
			in.close();
		}
		catch ( Exception e ) { }
		return data;
	}

	private static int lineEnd( byte[] data, int pos )
	{
		while ( pos < data.length && data[pos] != '\n' && data[pos] != '\r' )
			pos++;
		return pos;
	}

	private static int nextLine( byte[] data, int end )
	{
		if ( end < data.length && data[end] == '\r' ) end++;
		if ( end < data.length && data[end] == '\n' ) end++;
		return end;
	}

	// splits a line at spaces into at most words.length words, returns the count
	private static int splitWords( byte[] data, int pos, int end, String[] words )
	{
		int count = 0;
		while ( pos < end && count < words.length )
		{
			while ( pos < end && data[pos] == ' ' ) pos++;
			int start = pos;
			while ( pos < end && data[pos] != ' ' ) pos++;
			if ( pos > start )
				words[count++] = new String( data, start, pos - start );
		}
		return count;
	}

	// after the player and the animators are created: HUD picture and icon, effect animations
	public void finishLoad()
	{
		hudImage = Image.createImage( GameScreen.SCREEN_WIDTH, clipY );
		hudAnims = new int[6];
		String[] hudNames = { "bpu2", "bpu4", "bpu1", "bpu3", "spin1", "terap" };
		for ( int i = 0; i < hudNames.length; i++ )
			hudAnims[i] = GameScreen.resources.findIndex( hudNames[i] );

		effectAnims = new int[32];
		for ( int i = 0; i < effectAnims.length; i++ )
			effectAnims[i] = GameScreen.resources.findIndex( "fx" + i );
	}

	// after the sprite slots and the effect list are allocated
	public void resetTimers()
	{
		entityHead = -1;
		exitDelay = 0;
		blinkTimer = 0;
		invulnerableTimer = 0;
		shakeTimer = 0;
	}

	// before play starts: camera on the start position, the objects in view placed, full HUD
	public void finishSetup()
	{
		cameraX = Math.min( maxScrollX, Math.max( 0, playerX - (viewWidth >> 1) ) );
		cameraY = Math.min( maxScrollY, Math.max( 0, playerY - (viewHeight >> 1) ) );
		prevX = playerX;
		prevY = playerY;
		prevFixedX = playerXFixed;
		collisionEnabled = true;
		placeObjects( -1, -1 );
		hudDirty = 1;
	}

	// redraws the whole HUD next time
	public void refreshHud()
	{
		hudDirty = 1;
	}

	public void setChapter( int number )
	{
		chapter = number;
		transitionTicks = 0;
	}

	// per-frame update of the chapter screen: a key (after a short wait) or a timeout goes on
	public void updateTransition()
	{
		transitionTicks++;
		if ( (transitionTicks > 20 && GameScreen.isKeyPressed( 2097153 )) || transitionTicks > 300 )
			gameState = 6;
	}

	// ends the game: decides whether the score enters the rank table and shows the rank screens
	public void endGame()
	{
		newHighScore = score > MenuScreen.rankScores[ MenuScreen.rankScores.length - 1 ];
		GameScreen.startMenuScreen( (byte)(newHighScore ? 11 : 10) );
	}

	// a boss sets itself up: the level now counts as announced, and the HUD is redrawn
	public void startBossFight( byte id )
	{
		bossAnnounced = true;
		hudDirty |= 1;
	}

	// a trigger the player reached finishes the level
	public void activateTrigger( int x, int y )
	{
		if ( !exitTriggered )
			spawnEffect( x, y, 28, 0, -65536 );
		exitTriggered = true;
	}
	//////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////
	// per-frame work

	// effects and timers
	public void updateEffects()
	{
		if ( levelTimer > 0 ) levelTimer--;
		if ( exitDelay > 0 ) exitDelay--;

		if ( entities == null )
			return;

		int idx = entityHead;
		int previous = -1;
		while ( idx >= 0 )
		{
			int[] e = entities[idx];
			int next = e[15];
			e[1] += e[3];
			e[2] += e[4];
			e[8]++;

			boolean expired;
			if ( e[5] >= 0 )
			{
				// steps through the animation's frames with their own delays, once
				if ( ++e[7] >= GameScreen.resources.getFrameDelay( e[5], e[6] ) )
				{
					e[7] = 0;
					e[6]++;
				}
				expired = e[6] >= GameScreen.resources.getFrameCount( e[5] );
			}
			else
				expired = e[8] >= 20;

			if ( expired )
				removeEntity( idx, previous );
			else
				previous = idx;
			idx = next;
		}
	}

	// per-frame player bookkeeping and the end of a boss level
	public void updateMovement()
	{
		collisionEnabled = actionState != 10 && actionState != 11;

		// once every boss of the level is beaten, the level ends after a short pause
		if ( isBossLevel && bossCount <= 0 && !levelFinished && gameState == 1 )
		{
			levelFinished = true;
			exitDelay = 60;
			exitTriggered = true;
		}
	}

	// the pause menu, run instead of the game while the scene is suspended
	public void updatePauseMenu()
	{
		if ( helpShown )
		{
			if ( GameScreen.isKeyPressed( 2097153 ) || GameScreen.isKeyPressed( 4194304 ) )
				helpShown = false;
			return;
		}

		if ( GameScreen.isKeyPressed( 2 ) )
			pauseCursor = Math.max( 0, pauseCursor - 1 );
		if ( GameScreen.isKeyPressed( 4 ) )
			pauseCursor = Math.min( 2, pauseCursor + 1 );

		if ( GameScreen.isKeyPressed( 4194304 ) )
			pauseCursor = 0;
		else if ( !GameScreen.isKeyPressed( 2097153 ) )
			return;

		if ( pauseCursor == 1 )
		{
			helpShown = true;
			return;
		}

		hudDirty = 1;
		exit();
		if ( pauseCursor == 2 )
			GameScreen.startMenuScreen( (byte)2 );
	}

	protected void onEnter()
	{
		pauseCursor = 0;
		helpShown = false;
	}
	//////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////
	// tiles

	public int getTile( byte layer, int x, int y )
	{
		if ( x < 0 || y < 0 || x >= mapWidth || y >= mapHeight )
			return 0;
		return tileLayers[layer][y][x];
	}

	public void setTile( byte layer, int x, int y, byte value )
	{
		if ( x < 0 || y < 0 || x >= mapWidth || y >= mapHeight )
			return;
		tileLayers[layer][y][x] = value;
	}

	// terrain code; off the map counts as solid (2)
	public int tileIdAt( int x, int y )
	{
		if ( x < 0 || y < 0 || x >= mapWidth || y >= mapHeight )
			return 2;
		return tileLayers[1][y][x];
	}

	// walks from (x0, y0) to (x1, y1) and stops at the first tile of the layer coded lo..hi
	public boolean castRay( int x0, int y0, int x1, int y1, int layer, int lo, int hi )
	{
		int dx = x1 - x0;
		int dy = y1 - y0;
		int steps = Math.max( Math.abs( dx ), Math.abs( dy ) ) >> 1;
		if ( steps == 0 ) steps = 1;

		for ( int i = 0; i <= steps; i++ )
		{
			int px = x0 + dx * i / steps;
			int py = y0 + dy * i / steps;
			int tx = px >> 4;
			int ty = py >> 4;
			if ( tx < 0 || ty < 0 || tx >= mapWidth || ty >= mapHeight )
				return false;

			int code = tileLayers[layer][ty][tx];
			if ( code >= lo && code <= hi )
			{
				rayHitX = (short)px;
				rayHitY = (short)py;
				rayHitTileX = tx;
				rayHitTileY = ty;
				return true;
			}
		}
		return false;
	}
	//////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////
	// camera

	public void scrollHorizontal( int dx )
	{
		int oldX = cameraX;
		cameraX = Math.min( maxScrollX, Math.max( 0, cameraX + dx ) );
		if ( cameraX != oldX )
			placeObjects( oldX, cameraY );
	}

	public void scrollVertical( int dy )
	{
		int oldY = cameraY;
		cameraY = Math.min( maxScrollY, Math.max( 0, cameraY + dy ) );
		if ( cameraY != oldY )
			placeObjects( cameraX, oldY );
	}

	// Places the map objects in the view (one tile around it) that were not in the view at the
	// old camera position (oldX, oldY); an old position of -1 places everything in view.
	private void placeObjects( int oldX, int oldY )
	{
		int x0 = Math.max( 0, (cameraX >> 4) - 1 );
		int y0 = Math.max( 0, (cameraY >> 4) - 1 );
		int x1 = Math.min( mapWidth - 1, (cameraX >> 4) + viewTilesW + 1 );
		int y1 = Math.min( mapHeight - 1, (cameraY >> 4) + viewTilesH + 1 );
		int ox0 = (oldX >> 4) - 1;
		int oy0 = (oldY >> 4) - 1;
		int ox1 = (oldX >> 4) + viewTilesW + 1;
		int oy1 = (oldY >> 4) + viewTilesH + 1;

		for ( int y = y0; y <= y1; y++ )
		{
			for ( int x = x0; x <= x1; x++ )
			{
				if ( oldX >= 0 && x >= ox0 && x <= ox1 && y >= oy0 && y <= oy1 )
					continue;

				int code = tileLayers[3][y][x];
				if ( code > 0 && code < 48 && (code < 33 || code > 36) )
					EnemyAi.placeMapObject( code, x, y );
			}
		}
	}
	//////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////
	// effects

	public void spawnEffect( int x, int y, int type, int vx, int vy )
	{
		if ( entities == null )
			return;

		for ( int i = 0; i < entities.length; i++ )
		{
			int[] e = entities[i];
			if ( e[0] != 0 )
				continue;

			e[0] = type;
			e[1] = x << 16;
			e[2] = y << 16;
			e[3] = vx;
			e[4] = vy;
			e[5] = (effectAnims != null && type > 0 && type < effectAnims.length) ? effectAnims[type] : -1;
			e[6] = 0;
			e[7] = 0;
			e[8] = 0;
			e[15] = entityHead;
			entityHead = i;
			return;
		}
	}

	// unlinks entry idx; previous is the entry before it, -1 when idx is the head
	public void removeEntity( int idx, int previous )
	{
		int[] e = entities[idx];
		if ( previous < 0 )
			entityHead = e[15];
		else
			entities[previous][15] = e[15];
		e[0] = 0;
	}
	//////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////
	// rope: points from the anchor (index 0) to the tip, moved by Verlet steps

	// lays the points in a straight line from (x0, y0) to (x1, y1), pixel coordinates
	public void initRope( int[] rope, int x0, int y0, int x1, int y1 )
	{
		int n = rope[1];
		int stepX = ((x1 - x0) << 16) / (n - 1);
		int stepY = ((y1 - y0) << 16) / (n - 1);
		int offset = 3;
		for ( int i = 0; i < n; i++ )
		{
			rope[offset] = rope[offset+2] = (x0 << 16) + i * stepX;
			rope[offset+1] = rope[offset+3] = (y0 << 16) + i * stepY;
			offset += 4;
		}
		rope[2] = GameScreen.fixedMultiply( stepX, stepX ) + GameScreen.fixedMultiply( stepY, stepY );
	}

	// out = x, y, prevX, prevY in pixels of the point at the 16.16 index, between two points
	public void ropePointAt( int[] rope, int index, int[] out )
	{
		int i = index >> 16;
		int frac = index & 0xFFFF;
		if ( i >= rope[1] - 1 )
		{
			i = rope[1] - 2;
			frac = 0xFFFF;
		}
		int a = 3 + (i << 2);
		int b = a + 4;
		for ( int k = 0; k < 4; k++ )
			out[k] = (rope[a+k] + GameScreen.fixedMultiply( rope[b+k] - rope[a+k], frac )) >> 16;
	}

	// pushes the points sideways by shift (16.16) times scale, growing from the anchor to the index
	public void shiftRope( int[] rope, int shift, int scale, int index )
	{
		int push = GameScreen.fixedMultiply( shift, scale );
		int last = Math.max( 1, index >> 16 );
		int offset = 7;
		for ( int i = 1; i < rope[1]; i++ )
		{
			rope[offset] += push * Math.min( i, last ) / last;
			offset += 4;
		}
	}

	// one Verlet step with gravity, then iterations passes holding the segment length
	public void stepRope( int[] rope, int iterations, boolean pinned )
	{
		int n = rope[1];
		int offset = 3;
		for ( int i = 0; i < n; i++ )
		{
			if ( !(pinned && i == 0) )
			{
				int x = rope[offset];
				int y = rope[offset+1];
				rope[offset] += x - rope[offset+2];
				rope[offset+1] += y - rope[offset+3] + 32768;
				rope[offset+2] = x;
				rope[offset+3] = y;
			}
			offset += 4;
		}

		int length2 = rope[2];
		while ( iterations-- > 0 )
		{
			offset = 3;
			for ( int i = 0; i < n - 1; i++ )
			{
				int dx = rope[offset+4] - rope[offset];
				int dy = rope[offset+5] - rope[offset+1];
				int dist2 = GameScreen.fixedMultiply( dx, dx ) + GameScreen.fixedMultiply( dy, dy );
				if ( dist2 + length2 > 0 )
				{
					// Without a square root: L^2 / (d^2 + L^2) - 1/2 is about (L - d) / 2d.
					int diff = GameScreen.fixedDivide( length2, dist2 + length2 ) - 32768;
					int mx = GameScreen.fixedMultiply( dx, diff );
					int my = GameScreen.fixedMultiply( dy, diff );
					if ( pinned && i == 0 )
					{
						rope[offset+4] += mx << 1;
						rope[offset+5] += my << 1;
					}
					else
					{
						rope[offset] -= mx;
						rope[offset+1] -= my;
						rope[offset+4] += mx;
						rope[offset+5] += my;
					}
				}
				offset += 4;
			}
		}
	}
	//////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////
	// drawing (the play area is clipped at clipY with setOffset(0, clipY) in effect)

	public void drawBackground( Graphics g )
	{
		g.setColor( 0x101828 );
		g.fillRect( 0, clipY, clipW, clipH );
	}

	// draws one tile layer with its tile picture
	public void drawLayer( Graphics g, int layer )
	{
		Image image = tileImages[layer];
		if ( image == null )
			return;

		int columns = tileColumns[layer];
		int x0 = cameraX >> 4;
		int y0 = cameraY >> 4;
		int x1 = Math.min( mapWidth - 1, (cameraX + viewWidth) >> 4 );
		int y1 = Math.min( mapHeight - 1, (cameraY + viewHeight) >> 4 );
		byte[][] tiles = tileLayers[layer];
		for ( int y = y0; y <= y1; y++ )
		{
			for ( int x = x0; x <= x1; x++ )
			{
				int code = tiles[y][x] & 0xFF;
				if ( code == 0 )
					continue;
				GameScreen.drawImageRegion( g, image, (code % columns) << 4, (code / columns) << 4, 16, 16, (x << 4) - cameraX, (y << 4) - cameraY );
			}
		}
	}

	// the effects
	public void drawEffects( Graphics g )
	{
		if ( entities == null )
			return;

		for ( int idx = entityHead; idx >= 0; idx = entities[idx][15] )
		{
			int[] e = entities[idx];
			int x = (e[1] >> 16) - cameraX;
			int y = (e[2] >> 16) - cameraY;
			if ( e[5] >= 0 )
				GameScreen.resources.drawAnimation( g, e[5], e[6], x, y );
			else
			{
				g.setColor( (e[0] * 0x3F1F7F) | 0x808080 );
				g.fillRect( x - 1, y - 1 + clipY, 3, 3 );
			}
		}
	}

	// the rope as a line through its points (the caller sets the colour)
	public void drawRope( Graphics g, int[] rope )
	{
		int offset = 3;
		for ( int i = 0; i < rope[1] - 1; i++ )
		{
			g.drawLine( (rope[offset] >> 16) - cameraX, (rope[offset+1] >> 16) - cameraY + clipY,
					(rope[offset+4] >> 16) - cameraX, (rope[offset+5] >> 16) - cameraY + clipY );
			offset += 4;
		}
	}

	// HUD strip above the play area, redrawn into its picture only when a hudDirty bit is set
	public void drawHud( Graphics g )
	{
		Image hud = (Image)hudImage;
		if ( hud == null )
			return;

		if ( hudDirty != 0 )
		{
			hudDirty = 0;
			Graphics hg = hud.getGraphics();
			GameScreen.setClipRect( hg, 0, 0, GameScreen.SCREEN_WIDTH, clipY );
			hg.setColor( 0 );
			hg.fillRect( 0, 0, GameScreen.SCREEN_WIDTH, clipY );

			// row 1: lives, health, score
			drawHudIcon( hg, 0, livesHudX, livesHudY + clipY );
			drawHudText( hg, "x" + Math.max( 0, livesLeft ), livesHudX + 10, livesHudY + clipY, 20 );
			for ( int i = 0; i < maxHealth; i++ )
			{
				hg.setColor( i < health ? 0xE02020 : 0x402020 );
				hg.fillRect( healthHudX + i * 9, healthHudY + clipY - 8, 7, 7 );
			}
			drawHudText( hg, String.valueOf( score ), 232, livesHudY + clipY, 24 );

			// row 2: ammo, coins, items
			drawHudIcon( hg, (weaponType == 39) ? 3 : 2, ammoHudX, ammoHudY + clipY );
			drawHudText( hg, "x" + ammo, ammoHudX + 10, ammoHudY + clipY, 20 );
			drawHudIcon( hg, 4, coinHudX, coinHudY + clipY );
			drawHudText( hg, "x" + coins, coinHudX + 10, coinHudY + clipY, 20 );
			drawHudIcon( hg, 5, itemsHudX, itemsHudY + clipY );
			drawHudText( hg, itemsCollected + "/" + totalItems, itemsHudX + 10, itemsHudY + clipY, 20 );

			GameScreen.setClipRect( g, 0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT );
		}

		g.drawImage( hud, 0, 0, 0 );
	}

	private void drawHudIcon( Graphics g, int icon, int x, int y )
	{
		if ( hudAnims[icon] >= 0 )
			GameScreen.resources.drawAnimation( g, hudAnims[icon], 0, x, y );
	}

	private static void drawHudText( Graphics g, String text, int x, int y, int anchor )
	{
		GameScreen.fontRenderer.drawText( g, text, x, y, anchor );
	}

	// the pause menu (or the help text) over the stopped game
	public void drawPause( Graphics g )
	{
		GameScreen.setClipRect( g, 0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT );
		GameScreen.setOffset( 0, 0 );
		// the help takes the box from the top to the bottom of the screen
		int top = helpShown ? 4 : 60;
		g.setColor( 0 );
		g.fillRect( 20, top, 200, GameScreen.SCREEN_HEIGHT - 2 * top );
		g.setColor( 0xFFFFFF );
		g.drawRect( 20, top, 199, 319 - 2 * top );

		if ( helpShown )
		{
			if ( GameScreen.helpText != null )
				GameScreen.fontRenderer.layoutLines( g, GameScreen.helpText.toString(), 24, top + 4, 192, 304, 1 );
			return;
		}

		if ( pauseTexts == null )
			return;

		// Resume, Help, Main Menu
		StringBuffer[] items = { pauseTexts[6], pauseTexts[3], pauseTexts[8] };
		int lineHeight = GameScreen.fontRenderer.getLineHeight() + 12;
		int y = 160 - ((items.length * lineHeight) >> 1);
		for ( int i = 0; i < items.length; i++ )
		{
			if ( i == pauseCursor )
			{
				g.setColor( 0x941018 );
				g.fillRect( 30, y - 4, 180, lineHeight - 4 );
			}
			GameScreen.fontRenderer.drawWrapped( g, items[i], 120, y + GameScreen.fontRenderer.getLineHeight(), 17 );
			y += lineHeight;
		}
	}

	// the chapter screen: the chapter's title and hint
	public void drawTransition( Graphics g )
	{
		GameScreen.setClipRect( g, 0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT );
		GameScreen.setOffset( 0, 0 );
		g.setColor( 0 );
		g.fillRect( 0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT );

		if ( levelTexts != null && chapter < levelTexts.length )
			GameScreen.fontRenderer.drawWrapped( g, levelTexts[chapter], 120, 100, 17 );
		if ( levelHints != null && chapter < levelHints.length )
			GameScreen.fontRenderer.layoutLines( g, levelHints[chapter].toString(), 0, 140, GameScreen.SCREEN_WIDTH, 120, 1 );
	}
}
