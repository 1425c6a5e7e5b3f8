import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameScreen extends Canvas implements Runnable 
{

	/** Returns true when the check value no longer matches string 9 */
	public static boolean verificarChecksum0() {
		return GameScreen.checksumSeed9 != verificarChecksumString(GameScreen.strings[9]) - GameScreen.elapsed;
	}

	/** Returns true when the check value no longer matches string 12 */
	public static boolean verificarChecksum1() {
		return GameScreen.checksumSeed12 != verificarChecksumString(GameScreen.strings[12]) - GameScreen.elapsed;
	}

	/** Returns true when the check value no longer matches string 6 */
	public static boolean verificarChecksum2() {
		return GameScreen.checksumSeed6 != verificarChecksumString(GameScreen.strings[6]) - GameScreen.elapsed;
	}

	static final int SCREEN_WIDTH = 240;
	static final int SCREEN_HEIGHT = 320;
	private static final int FIXED_SHIFT = 16;
	private static final int FIXED_ONE = 1 << FIXED_SHIFT;
	private static final char LANGUAGE_ENGLISH = 0;
	private static final char LANGUAGE_FRENCH = 1;
	private static final char LANGUAGE_ITALIAN = 2;
	private static final char LANGUAGE_GERMAN = 3;
	private static final char LANGUAGE_SPANISH = 4;
	private static final char LANGUAGE_PORTUGUESE = 5;
	private static Image noEntryImage;
	private static boolean widthCheckPending = true;
	private static MusicPlayer musicPlayer;
	public static MIDlet appMidlet;
	private int paintCount = 0;
	public static GameCanvasView gameView;
	public static int keysHeld;
	public static int keysPrevious;
	static Image scoreImage = null;
	public static boolean paused;
	public static boolean sceneChanging = false;
	public static GameScene currentScene;
	public static long frameTime;
	public static long lastTimeStamp;
	public static int totalWork;
	public static int doneWork;
	private static Random random = new Random(System.currentTimeMillis());
	public static boolean pendingScene;
	private static int clipX;
	public static int clipY;
	private static int clipWidth = SCREEN_WIDTH;
	public static int clipHeight = SCREEN_HEIGHT;
	public static BitmapFont fontRenderer = BitmapFont.load(loadResourceBytes("BitMap.bin"));
	public static StringBuffer helpText;
	public static SpriteSet resources;
	public static StringBuffer textBuilder = new StringBuffer(64);
	public static byte languageIndex = LANGUAGE_ENGLISH;
	public static boolean menuOpen = false;
	public static int loadingDepth=0;
	public static int offsetX = 0;
	public static int offsetY = 0;
	private static byte[] utf8LeadTable = { 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 2, 2, 3, 4 };
	private static int[] utf8MaskTable = { 0, 0, 0x1f, 0x0f };
	public static boolean gameStarted = false;
	private static String[] loadingTexts = new String[]{" ", "Chargement...", "Caricamento...", "Laden ...", "Cargando...", "A Carregar..."};
	private byte keyIndex = 2;
	private final byte[] rc4State = new byte[256];
	private int rc4I;
	private int rc4J;
	private int rc4K;
	private int rc4L;
	private int rc4M;
	private int rc4N;
	private int rc4P;
	private long hashLength;
	private int hashBufferPos;
	private byte hashBuffer[];
	private int hashWords[];
	private static int debugLevel = 0;
	private static int checksumSeed0 = -126577053;
	private static long checksumSeed1 = 1331572579L;
	private static int checksumSeed2 = -1484669029;
	private static long checksumSeed3 = 906735317L;
	private static int checksumSeed4 = 2084609879;
	private static long checksumSeed5 = -1106240528L;
	private static int checksumSeed6 = 466683098;
	private static long checksumSeed7 = 1294978629L;
	private static int checksumSeed8 = 3172464;
	private static long checksumSeed9 = 906735317L;
	private static int checksumSeed10 = -1336079189;
	private static long checksumSeed11 = 176564591L;
	private static int checksumSeed12 = 163930757;
	private static long checksumSeed13 = 1402502940L;
	private static int checksumSeed14 = -925476108;
	private static long checksumSeed15 = 2101687892L;
	private static int checksumSeed16 = -1867857405;
	private static long checksumSeed17 = 831618647L;
	private static int checksumSeed18 = -675789054;
	private static long checksumSeed19 = 1031547196L;

	private static void setScene(GameScene scene)
	{
			if (currentScene != null) 
			{
				currentScene.releaseAssets();
				gcAndYield();
			}

			currentScene = scene;

			if( scene != null)
			{
				gcAndYield();
				currentScene.runProtected();
				gcAndYield();
			}

			updateKeys();
	}

	/**
	 * Refreshes the key state for this frame.
	 */
	public static final void updateKeys() {
		keysPrevious = keysHeld;
		keysHeld = gameView.keyState;

		int keyStates = gameView.getKeyStates();

		// While text input is active, a left state with no key or the 4 key is ignored
		if (keyStates == GameCanvas.LEFT_PRESSED)
			{
					if ( ( gameView.lastKey == 0 || gameView.lastKey == KEY_NUM4 ) && textInputActive)
						keyStates = 0;
			}

		if ((keyStates & (1 << Canvas.LEFT)) != 0)
			keysHeld |= 8;
		
		if ((keyStates & (1 << Canvas.RIGHT)) != 0)
			keysHeld |= 0x10;
		
		if ((keyStates & (1 << Canvas.UP)) != 0)
			keysHeld |= 2;
		
		if ((keyStates & (1 << Canvas.DOWN)) != 0)
			keysHeld |= 4;
		
		if( gameView.lastKey == -5 || gameView.lastKey == KEY_NUM5 )
			keysHeld |= 1;

		gameView.lastKey = 0;
	}

	/**
	 * Called once per frame to update the key state used by 'isKeyHeld' and
	 * 'isKeyPressed'. It just calls 'updateKeys'.
	 */
	public static final void pollKeys() {
		
		updateKeys();
		
	}

	public static final boolean isKeyHeld(final int vKeys) 
	{ 
		
		if( (keysHeld & vKeys) != 0)
			return true;
		return false;

	}

	/**
	 * Returns whether or not the key(s) in vKeys have just been pressed by the player this frame
	 */
	public static final boolean isKeyPressed(final int vKeys) {
		
		if( (keysHeld & vKeys) != 0 && (keysPrevious & vKeys) == 0)
			return true;

		return false;
	}

	public static final int randomInt(int max) {
		if (max == 0) {
			return 0;
		} else {
			return Math.abs((random.nextInt())) % (max);
		}
	}

	public static final void startGame(MID instance) {

		appMidlet = instance;
		// Constructs the video output first

		gameView = new GameCanvasView();		
		gameView.initGraphics();
		Display.getDisplay(appMidlet).setCurrent(gameView);

		// Correctly open/close game record and read saved data.
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("" , true);
			ByteArrayInputStream inputStream = null;
			DataInputStream dataInput;			
			inputStream = new ByteArrayInputStream(recordStore.getRecord(1));
			dataInput = new DataInputStream(inputStream);
			languageIndex = dataInput.readByte();
			for (int i = 0; i < GameEngine.levelRecords.length; i++) {
				GameEngine.levelRecords[i] = dataInput.readInt();
			}

			for (int i = 0; i < MenuScreen.rankTags.length; i++) {
				dataInput.read(MenuScreen.rankTags[i]);

				MenuScreen.rankScores[i] = dataInput.readInt();
			}
			
			// Closes the streams
			dataInput.close();
			inputStream.close();
		
			
		} catch (Exception e) {
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}

		// Creates the music player and starts the game loop
		musicPlayer = new MusicPlayer();
		musicPlayer.musicState = 0;
		musicPlayer.setMusicState(0);
		
		gameView.startLoop();

	}

	static void loadScoreImage() {
		 try 
		 {
         switch (languageIndex) {
         case LANGUAGE_ENGLISH:
        	 scoreImage = loadImage ("score_en.png");
        	 loadImage ("gameover_en.png");
             break;
         case LANGUAGE_FRENCH:
        	 scoreImage = loadImage ("score_en.png");
             loadImage ("gameover_fr.png");
             break;
         case LANGUAGE_ITALIAN:
        	 scoreImage = loadImage ("score_it.png");
        	 loadImage ("gameover_en.png");
             break;
         case LANGUAGE_GERMAN:
        	 scoreImage = loadImage ("score_de.png");
        	 loadImage ("gameover_en.png");
             break;
         case LANGUAGE_SPANISH:
        	 scoreImage = loadImage ("score_it.png");
        	 loadImage ("gameover_es.png");
             break;
         case LANGUAGE_PORTUGUESE:
        	 scoreImage = loadImage ("score_pt.png");
        	 loadImage ("gameover_pt.png");
        	 break;
		 }
		 } catch (Exception e){
			 
		 }
	}
	
	/**
	 * Shuts the game down properly by saving records and closing the application.
	 */
	public static final void shutdown() {

		 try {
		 saveRecords();

		
			if (musicPlayer != null) {
				musicPlayer.stopPlayer();
				
			}

			if (gameView != null) {
				gameView.stopLoop();
			}

			
			gcAndYield();
		} catch (Exception e) {
		}

		
		appMidlet.notifyDestroyed();

	}

	public static final void setClipRect(Graphics g, int x, int y, int width,
			int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static final void setOffset(int offsx, int offsy) {
		offsetX = offsx;
		offsetY = offsy;
	}

	public static final void fillTriangle(Graphics g, int x1, int y1, int x2,
			int y2, int x3, int y3) {

		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public static final void drawImageRegion(Graphics g, Image image, int x,
			int y, int w, int h, int dx, int dy) {
		g.drawRegion(image, x, y, w, h, 0, (dx + offsetX),
				(dy + offsetY), 0);
	}

	private static final int readUtf8Char(InputStreamReader reader) throws IOException {
		int c = reader.read();

		if (c < 128) {
			return c;
		} else {
			int n = utf8LeadTable[(c >> 4)];
			if ((n == 0) || (n == 4)) {
				return 0x20;
			} else {
				c = (c & utf8MaskTable[n]);
				if (n == 3) {
					c = ((c << 6) | (reader.read() & 0x3f));
				}
				return ((c << 6) | (reader.read() & 0x3f));
			}
		}
	}

	public static final StringBuffer getText(String resource, int id) {
		return findText(resource, id);
	}

	public static final StringBuffer[] getTextParts(String resource, int id) {
		StringBuffer line = findText(resource, id);
		StringBuffer lines[];

		int start = 0;
		int count = 1, i = line.length();

		while (--i >= 0) {
			if (line.charAt(i) == '|') {
				count++;
			}
		}

		lines = new StringBuffer[count];

		for (count = 0; count < lines.length; count++) {
			lines[count] = new StringBuffer();

			for (i = 0; count < lines.length;) {
				if ((start < line.length() && line.charAt(start) != '|')) {
					lines[count].append(line.charAt(start++));
				} else {
					start++;
					break;
				}
			}

			while (lines[count].length() > 0
					&& (lines[count].charAt(0) == ' ' || lines[count]
							.charAt(0) < ' ')) {
				lines[count].deleteCharAt(0);
			}

			while (lines[count].length() > 0
					&& lines[count].charAt(lines[count].length() - 1) < ' ') {
				lines[count].deleteCharAt(lines[count].length() - 1);
			}
		}

		return lines;
	}

	private static final StringBuffer findText(String res, int id) {
		InputStream inputStream;
		InputStreamReader reader = null;
		StringBuffer buffer = new StringBuffer();
		int c;
		boolean endOrFound = false;

		try {
			inputStream = openResource(res);
			if (null == inputStream) {
				return buffer;
			}
			reader = new InputStreamReader(inputStream, "ISO8859_1");

			c = readUtf8Char(reader);

			if (id < 0) {
				buffer = readUntilTilde(reader, (byte) '~');
				return buffer;
			}

			while ((c != -1) && (endOrFound == false)
					&& c != ((byte) '^' & 0xFF)) {
				if ('#' == c) {
					while (!endOrFound) {
						if (id == Integer.parseInt(readUntilTilde(reader,
								(byte) 0x7e).toString())) {
							endOrFound = true;
							break;
						}

						break;
					}
				}

				if (!endOrFound) {
					c = readUtf8Char(reader);
				} else {
					break;
				}
			}

			buffer = readUntilTilde(reader, (byte) '~');

		} catch (Exception e) {
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
			}
		}

		return buffer;
	}

	private static final StringBuffer readUntilTilde(
			InputStreamReader reader, byte stopChar) {
		try {
			StringBuffer buffer = new StringBuffer();

			int c = readUtf8Char(reader);

			while (c != -1) {
				if (c == '~') {
					break;
				} else {
					buffer.append((char) c);
				}
				c = readUtf8Char(reader);
			}

			return buffer;
		} catch (IOException e) {
			return null;
		}
	}

	/** Saves the records of the GameEngine, as well as the language selection */
	public static final void saveRecords() {

		RecordStore recordStore = null;
	
		try {
			try {
				RecordStore.deleteRecordStore("");

			} catch (RecordStoreNotFoundException r) {
			}
			recordStore = RecordStore.openRecordStore(
					"" , true);


			
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(byteOutput);

			dataOutput.writeByte(languageIndex);

			for (int i = 0; i < GameEngine.levelRecords.length; i++) {
				dataOutput.writeInt(GameEngine.levelRecords[i]);
			}
			for (int i = 0; i < MenuScreen.rankTags.length; i++) {
				dataOutput.write(MenuScreen.rankTags[i]);

				dataOutput.writeInt(MenuScreen.rankScores[i]);
			}

			dataOutput.flush();

			byte[] recordData = byteOutput.toByteArray();
			try {
				recordStore.setRecord(1, recordData, 0, recordData.length);
			} catch (InvalidRecordIDException e) {
				recordStore.addRecord(recordData, 0, recordData.length);
			}

			dataOutput.close();
			byteOutput.close();
		} catch (Exception e) {
		} finally {

			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {				
			}
		}
	}

	/**
	 * Renders a frame
	 */
	public static final void paintFrame() {

		try {
			
			Graphics g = gameView.graphics;

			if (widthCheckPending) {
				if (gameView.getWidth() == 320) {
					GameCanvasView.suspended = true;
				} else {
					GameCanvasView.suspended = false;
					widthCheckPending = false;
				}
			}

			if (GameCanvasView.suspended) {
				if (noEntryImage == null)
					noEntryImage = loadImage("NoEntry.png");
				g.setColor(0xffffff);
				g.fillRect(0, 0, gameView.getWidth(), gameView.getHeight());
				g.drawImage(noEntryImage, 90, 50, 0);
			}

			else {
				
				if (gameView.stage != null) 
				{
					gameView.stage.drawFrame(g);
				} 		
				
				else {

					// Renders the resume screen
					if (MenuScreen.needsReset==false 
							&& gameStarted) {

						musicPlayer.stopPlayer();
						g.setColor(0x00000000); 
						g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
						g.setColor(0xffffff);
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
								Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
						
						switch (languageIndex) {
						case LANGUAGE_ENGLISH:
							fontRenderer.drawText(g, "", 120, 140,
								Graphics.HCENTER | Graphics.TOP);
						    GameScreen.fontRenderer.drawText(g, "", 5, 300, 0);
							break;
						case LANGUAGE_FRENCH:
							g.drawString("Reprendre", 120, 140,
									Graphics.HCENTER | Graphics.TOP);
							g.drawString("", 5, 300, 0);
							break;
						case LANGUAGE_ITALIAN:
							g.drawString("Riprendi", 120, 140,
									Graphics.HCENTER | Graphics.TOP);
							g.drawString("", 5, 300, 0);
							break;
						case LANGUAGE_GERMAN:
							g.drawString("Fortsetzen", 120, 140,
									Graphics.HCENTER | Graphics.TOP);
							g.drawString("", 5, 300, 0);
							break;
						case LANGUAGE_SPANISH:
							g.drawString("Reanudar", 120, 140,
									Graphics.HCENTER | Graphics.TOP);
							g.drawString("Aceptar", 5, 300, 0);
							break;
						case LANGUAGE_PORTUGUESE:
							g.drawString("Continuar", 120, 140,
									Graphics.HCENTER | Graphics.TOP);
							g.drawString("", 5, 300, 0);
							break;
						default:
							g.drawString("Resume", 120, 140,
									Graphics.HCENTER | Graphics.TOP);
							g.drawString("", 5, 300, 0);
							break;
						}

					} else if (currentScene != null)
					{
						// If we are still loading the game, show "Loading" and  the load progress bar.
						if ( loadingDepth > 0) 
						{
							int progress = (doneWork * 100) / totalWork;
							int bar_start_x = 48;
							int bar_y = 162;
							int barWidth = (progress * 144) / 100;
							int foregroundColor = 0xFFFFFF;
							int bgColor = 0x941018;
							int text_x = 120;

							GameScreen.setClipRect(g, 0, 0,
									GameScreen.SCREEN_WIDTH,
									GameScreen.SCREEN_HEIGHT);

							// Paints the background black
							
								g.setColor(0);
								g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

							// Draws the loading progress bar border
							g.setColor(bgColor);
							g.fillRect(46, 160, 148, 9);

							g.setColor(0);
							g.fillRect(bar_start_x, bar_y, 144, 5);

							// Draws the loading progress bar body
							g.setColor(foregroundColor);
							g.fillRect(bar_start_x, bar_y, barWidth, 5);

							// Draws the loading text
							if (fontRenderer != null) {
								if ( MenuScreen.needsReload)
									fontRenderer.drawText(g, " ", text_x,
										140, Graphics.HCENTER);
								else
									fontRenderer.drawText(g, loadingTexts[languageIndex], text_x,
											140, Graphics.HCENTER);
								 
							}

						}

						// Just paints the scene
						else {
							currentScene.render(g);
						}
					}

					else {
						g.setColor(0);
						g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
				}
			}

			 gameView.flushGraphics();
		} catch (Exception e) {
			System.out.println(""  + e);
		}
	}

	/** Multiplies two fixed point numbers */
	public static final int fixedMultiply(int r1, int r2) {
		boolean negative = ((r1 ^ r2) & 0x80000000) != 0;
		long temp;

		if (r1 < 0) {
			r1 = -r1;
		}

		if (r2 < 0) {
			r2 = -r2;
		}

		temp = (((long) r1 * r2) >> FIXED_SHIFT);

		return (negative) ? (int) (-temp) : (int) temp;
	}

	/** Divides two fixed point numbers */
	public static final int fixedDivide(int r1, int r2) {
		// If both signs are equal, the result is positive
		boolean negative = ((r1 ^ r2) & 0x80000000) != 0;
		long temp;

		if (r1 < 0) {
			r1 = -r1;
		}
		if (r2 < 0) {
			r2 = -r2;
		}

		temp = ((((long) r1) << FIXED_SHIFT) / r2);

		return (negative) ? (int) (-temp) : (int) temp;
	}

	private static String sineTable = "\u0000\u011e\u023c\u0359\u0477\u0594\u06b1\u07cd\u08e8\u0a03\u0b1d\u0c36\u0d4e\u0e66\u0f7c"
			+ "\u1090\u11a4\u12b6\u13c7\u14d6\u15e4\u16f0\u17fa\u1902\u1a08\u1b0c\u1c0e\u1d0e\u1e0c\u1f07"
			+ "\u2000\u20f6\u21ea\u22db\u23ca\u24b5\u259e\u2684\u2767\u2847\u2923\u29fd\u2ad3\u2ba6\u2c75"
			+ "\u2d41\u2e0a\u2ece\u2f90\u304d\u3107\u31bd\u326f\u331d\u33c7\u346d\u350f\u35ad\u3646\u36dc"
			+ "\u376d\u37fa\u3882\u3906\u3986\u3a01\u3a78\u3aea\u3b57\u3bc0\u3c24\u3c83\u3cde\u3d34\u3d85"
			+ "\u3dd2\u3e19\u3e5c\u3e9a\u3ed3\u3f07\u3f36\u3f61\u3f86\u3fa6\u3fc2\u3fd8\u3fea\u3ff6\u3ffe"
			+ "\u4000\u3ffe\u3ff6\u3fea\u3fd8\u3fc2\u3fa6\u3f86\u3f61\u3f36\u3f07\u3ed3\u3e9a\u3e5c\u3e19"
			+ "\u3dd2\u3d85\u3d34\u3cde\u3c83\u3c24\u3bc0\u3b57\u3aea\u3a78\u3a01\u3986\u3906\u3882\u37fa"
			+ "\u376d\u36dc\u3646\u35ad\u350f\u346d\u33c7\u331d\u326f\u31bd\u3107\u304d\u2f90\u2ece\u2e0a"
			+ "\u2d41\u2c75\u2ba6\u2ad3\u29fd\u2923\u2847\u2767\u2684\u259e\u24b5\u23ca\u22db\u21ea\u20f6"
			+ "\u2000\u1f07\u1e0c\u1d0e\u1c0e\u1b0c\u1a08\u1902\u17fa\u16f0\u15e4\u14d6\u13c7\u12b6\u11a4"
			+ "\u1090\u0f7c\u0e66\u0d4e\u0c36\u0b1d\u0a03\u08e8\u07cd\u06b1\u0594\u0477\u0359\u023c\u011e"
			+ "\u0000\ufee2\ufdc4\ufca7\ufb89\ufa6c\uf94f\uf833\uf718\uf5fd\uf4e3\uf3ca\uf2b2\uf19a\uf084"
			+ "\uef70\uee5c\ued4a\uec39\ueb2a\uea1c\ue910\ue806\ue6fe\ue5f8\ue4f4\ue3f2\ue2f2\ue1f4\ue0f9"
			+ "\ue000\udf0a\ude16\udd25\udc36\udb4b\uda62\ud97c\ud899\ud7b9\ud6dd\ud603\ud52d\ud45a\ud38b"
			+ "\ud2bf\ud1f6\ud132\ud070\ucfb3\ucef9\uce43\ucd91\ucce3\ucc39\ucb93\ucaf1\uca53\uc9ba\uc924"
			+ "\uc893\uc806\uc77e\uc6fa\uc67a\uc5ff\uc588\uc516\uc4a9\uc440\uc3dc\uc37d\uc322\uc2cc\uc27b"
			+ "\uc22e\uc1e7\uc1a4\uc166\uc12d\uc0f9\uc0ca\uc09f\uc07a\uc05a\uc03e\uc028\uc016\uc00a\uc002"
			+ "\uc000\uc002\uc00a\uc016\uc028\uc03e\uc05a\uc07a\uc09f\uc0ca\uc0f9\uc12d\uc166\uc1a4\uc1e7"
			+ "\uc22e\uc27b\uc2cc\uc322\uc37d\uc3dc\uc440\uc4a9\uc516\uc588\uc5ff\uc67a\uc6fa\uc77e\uc806"
			+ "\uc893\uc924\uc9ba\uca53\ucaf1\ucb93\ucc39\ucce3\ucd91\uce43\ucef9\ucfb3\ud070\ud132\ud1f6"
			+ "\ud2bf\ud38b\ud45a\ud52d\ud603\ud6dd\ud7b9\ud899\ud97c\uda62\udb4b\udc36\udd25\ude16\udf0a"
			+ "\ue000\ue0f9\ue1f4\ue2f2\ue3f2\ue4f4\ue5f8\ue6fe\ue806\ue910\uea1c\ueb2a\uec39\ued4a\uee5c"
			+ "\uef70\uf084\uf19a\uf2b2\uf3ca\uf4e3\uf5fd\uf718\uf833\uf94f\ufa6c\ufb89\ufca7\ufdc4\ufee2"
			+ "\u0000\u011e\u023c\u0359\u0477\u0594\u06b1\u07cd\u08e8\u0a03\u0b1d\u0c36\u0d4e\u0e66\u0f7c"
			+ "\u1090\u11a4\u12b6\u13c7\u14d6\u15e4\u16f0\u17fa\u1902\u1a08\u1b0c\u1c0e\u1d0e\u1e0c\u1f07"
			+ "\u2000\u20f6\u21ea\u22db\u23ca\u24b5\u259e\u2684\u2767\u2847\u2923\u29fd\u2ad3\u2ba6\u2c75"
			+ "\u2d41\u2e0a\u2ece\u2f90\u304d\u3107\u31bd\u326f\u331d\u33c7\u346d\u350f\u35ad\u3646\u36dc"
			+ "\u376d\u37fa\u3882\u3906\u3986\u3a01\u3a78\u3aea\u3b57\u3bc0\u3c24\u3c83\u3cde\u3d34\u3d85"
			+ "\u3dd2\u3e19\u3e5c\u3e9a\u3ed3\u3f07\u3f36\u3f61\u3f86\u3fa6\u3fc2\u3fd8\u3fea\u3ff6\u3ffe";

	/**
	 * Reads the table entry 90 places past the given offset, multiplied by 4.
	 */
	public static final int cosFixed(int offset) {
		return ((short) sineTable.charAt(offset + 90)) << 2;
	}

	/**
	 * Reads the table entry at the given offset, multiplied by 4.
	 */
	public static final int sinFixed(int offset) {
		return ((short) sineTable.charAt(offset)) << 2;
	}

	private static final int ANGLE_45 = FIXED_ONE * 45;
	private static final int ANGLE_135 = ANGLE_45 * 3;

	public static final int angleFixed(int r1, int r2) {
		int alpha;
		int t;
		int r11 = Math.abs(r1);

		if (r11 == 0) {
			r11 = 1;
		}

		if (r2 >= 0) {
			t = fixedDivide(r2 - r11, r2 + r11);
			alpha = ANGLE_45 - fixedMultiply(ANGLE_45, t);
		} else {
			t = fixedDivide((r2 + r11), (r11 - r2));
			alpha = ANGLE_135 - fixedMultiply(ANGLE_45, t);
		}

		return (r1 < 0) ? (-alpha) : alpha;
	}

	public static final int nullTerminatedLength(byte[] array) {
		if (array == null) {
			return 0;
		}

		for (int i = 0; i < array.length; i++) {
			if (array[i] == '\0') {
				return i;
			}
		}

		return array.length;
	}

	
	/** Cursor position and idle ticks of the text input */
	private static int textPos, textIdleTicks;

	public static final int getTextPos() {
		return textPos;
	}

	/** Buffer edited by the text input */
	private static byte[] textBuffer;

	private static final byte[][] keypadLetters = {
			{ 'A', 'B', 'C' },
			{ 'D', 'E', 'F' },
			{ 'G', 'H', 'I' },
			{ 'J', 'K', 'L' },
			{ 'M', 'N', 'O' },
			{ 'P', 'Q', 'R', 'S' },
			{ 'T', 'U', 'V' },
			{ 'W', 'X', 'Y', 'Z' },
			{' '}
			};

	public static final void setTextBuffer(byte[] buffer) {
		textPos = 0;
		textBuffer = buffer;
		textIdleTicks = 0;
	}

	public static final void clearTextBuffer() {
		textBuffer = null;
	}

	/** Set once character input has been processed */
	public static boolean textInputActive = false;

	/** Processes character input */
	public static final void updateTextInput() {

		textInputActive = true;
		int digitKey = -1;

		// Key bits 512 to 65536 stand for the keys 2 to 9
	 if (isKeyPressed(512))
			digitKey = 2;

		if (isKeyPressed(1024))
			digitKey = 3;

		if (isKeyPressed(2048))
			digitKey = 4;

		if (isKeyPressed(4096))
			digitKey = 5;

		if (isKeyPressed(8192))
			digitKey = 6;

		if (isKeyPressed(16384))
			digitKey = 7;

		if (isKeyPressed(32768))
			digitKey = 8;

		if (isKeyPressed(65536))
			digitKey = 9;

		if (digitKey > 0) {
			textIdleTicks = 0;

			digitKey -= 2;

			if (textBuffer[textPos] != 0) {
				byte lastChar = textBuffer[textPos];

				for (int i = 0; i < keypadLetters[digitKey].length; i++) {
					if (keypadLetters[digitKey][i] == lastChar) {
						i++;

						if (i >= keypadLetters[digitKey].length) {
							i = 0;
						}
						textBuffer[textPos] = keypadLetters[digitKey][i];

						return;
					}
				}

				if (textPos < (textBuffer.length - 1)) {
					textPos++;
				}
			}

			textBuffer[textPos] = keypadLetters[digitKey][0];
		} else if (isKeyPressed(8) || isKeyPressed(8388608)) {
			textIdleTicks = 0;

			if ((textBuffer[textPos] == 0) && (textPos > 0)) {
				// Deletes last character
				textBuffer[--textPos] = 0;
			} else {
				textBuffer[textPos] = 0;
			}

		} else if (textBuffer[textPos] != 0) {
			textIdleTicks++;

			if (textIdleTicks >= 30) {
				textIdleTicks = 0;
				if (textPos < (textBuffer.length - 1)) {
					textPos++;
				}
			}
		}
	}

	private static int hitX;
	private static int hitY;

	/** Allows to test for line to line intersection */
	private static byte intersectSegments(int x1, int y1, int x2, int y2, int x3,
			int y3, int x4, int y4) {
		int ua, ub, denom, numa, numb;

		numa = (fixedMultiply((x4 - x3), (y1 - y3))) - (fixedMultiply((y4 - y3), (x1 - x3)));

		numb = (fixedMultiply((x2 - x1), (y1 - y3))) - (fixedMultiply((y2 - y1), (x1 - x3)));

		denom = (fixedMultiply((y4 - y3), (x2 - x1))) - (fixedMultiply((x4 - x3), (y2 - y1)));

		if (denom == 0) {
			return (numa == 0 && numb == 0) ? (byte) 2 : (byte) 3;
		}

		ua = fixedDivide(numa, denom);
		ub = fixedDivide(numb, denom);

		if ((ua >= 0 && ua <= FIXED_ONE && ub >= 0 && ub <= FIXED_ONE)) {
			hitX = x1 + (fixedMultiply(ua, (x2 - x1)));
			hitY = y1 + (fixedMultiply(ua, (y2 - y1)));
		} else {
			return 0;
		}

		return 1;
	}

	/** Allows to test for line to rectangle intersection */
	protected static final boolean lineIntersectsRect(int x1, int y1, int x2,
			int y2, int rx, int ry, int rw, int rh) {
		int tr_x1, tr_y1, tr_x2, tr_y2;

		if (x1 < x2) {
			tr_x1 = x1;
			tr_x2 = x2;
		} else {
			tr_x1 = x2;
			tr_x2 = x1;
		}

		if (y1 < y2) {
			tr_y1 = y1;
			tr_y2 = y2;
		} else {
			tr_y1 = y2;
			tr_y2 = y1;
		}

		if (rx > tr_x2 || ry > tr_y2 || (rx + rw) < tr_x1 || (ry + rh) < tr_y1) {
			return false;
		}

		// Test the segment against each of the rectangle's sides
		x1 <<= FIXED_SHIFT;
		y1 <<= FIXED_SHIFT;
		x2 <<= FIXED_SHIFT;
		y2 <<= FIXED_SHIFT;

		rx <<= FIXED_SHIFT;
		ry <<= FIXED_SHIFT;
		rw <<= FIXED_SHIFT;
		rh <<= FIXED_SHIFT;

		if (intersectSegments(x1, y1, x2, y2, rx, ry, rx + rw, ry) == 1
				|| intersectSegments(x1, y1, x2, y2, rx, ry, rx, ry + rh) == 1
				|| intersectSegments(x1, y1, x2, y2, rx + rw, ry, rx + rw, ry + rh) == 1
				|| intersectSegments(x1, y1, x2, y2, rx, ry + rh, rx + rw, ry + rh) == 1) {
			hitX >>= FIXED_SHIFT;
			hitY >>= FIXED_SHIFT;
			return true;
		}

		return false;
	}

	private static GameScreen instance;
	private static byte[] pngBuffer;
	private static int pngPos;

	private static final Object getInstance() {
		if (instance == null) {
			instance = new GameScreen();
		}

		return instance;
	}

	private static byte[] loadResourceBytes(String name) {
		try {
			DataInputStream is = new DataInputStream(getInstance().getClass()
					.getResourceAsStream(("/" + name)));
			// available() may tell less than the whole size, so the stream is read to its end.
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			for (int c = is.read(); c != -1; c = is.read()) {
				out.write(c);
			}
			byte[] bytes = out.toByteArray();

			try {
				is.close();
			} catch (Exception e) {
			}

			return bytes;
		} catch (Exception e) {
			return null;
		}
	}

	public static final InputStream openResource(String name) {
		Object instance = getInstance();

		 return  getResourceStream(
		 instance.getClass(), "/" + name);
	}

	public static final Image loadImage(String name) {
		try {
			return Image.createImage(("/" + name));

		} catch (Exception e) {
			return null;
		}
	}

	public static final void clearPngBuffer() {
		pngBuffer = null;

		gcAndYield();
	}

	/**
	 * Reads a PNG from the stream chunk by chunk until the IEND chunk,
	 * copying every read byte to the PNG buffer.
	 */
	public static final void readPng(InputStream source, String filePath) {
		int length, type;
		boolean lastChunk;

		// Reads the PNG data
		try {
			pngPos = 0;
			if (pngBuffer == null) {
				pngBuffer = new byte[4096];
			}
			int[] PNG_HEADER = { 137, 80, 78, 71, 13, 10, 26, 10 };

			for (int i = 0; i < PNG_HEADER.length; i++) {
				if (readByteAppend(source) != (PNG_HEADER[i])) {					
					throw new Exception(
							("Not a png file:" + "STREAM"));
				}
			}

			lastChunk = false;

			while (!lastChunk) {
				length = readInt32(source);
				type = readInt32(source);

				// The data and CRC of every chunk are read; IEND ends the loop
				switch (type) {
				case 0x49484452: // 'IHDR'
					skipBytes(length, source);
					readInt32(source);
					break;
				case 0x49454e44: // 'IEND'
					lastChunk = true;
					skipBytes(length, source);
					readInt32(source);
					break;
				case 0x504c5445: // 'PLTE'
					skipBytes(length, source);
					readInt32(source);
					break;
				default:
					skipBytes(length, source);
					readInt32(source);
				} // End switch on chunk type
			} // while (!lastChunk)
		} catch (Throwable t) {
			throw throwUnchecked(t);
		}
	}

	/**
	 * Sleeps the given <code>ms</code> milliseconds
	 */
	public static final void sleepMillis(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Requests a garbage collection run between two yields.
	 */
	public static final void gcAndYield() {
		Thread.yield();

		System.gc();

		Thread.yield();
	}

	/**
	 * Creates an image from the PNG buffer.
	 */
	public static final Image createImageFromBuffer() {
		return Image.createImage(pngBuffer, 0, pngBuffer.length);
	}

	/** Reads a 32 bit value */
	private static final int readInt32(InputStream is) throws IOException {
		return (((readByteAppend(is)) << 24) & 0xFF000000)
				| (((readByteAppend(is)) << 16) & 0xFF0000)
				| (((readByteAppend(is)) << 8) & 0xFF00)
				| (readByteAppend(is));
	}

	/**
	 * Called when a chunk is skipped. Ensures that all the chunk is appended to
	 * the PNG buffer.
	 */
	private static final void skipBytes(int count, InputStream is) throws IOException {
		for (int i = 0; i < count;) {
			readByteAppend(is);

			i++;
		}
	}

	/**
	 * Reads a byte from the file and copies the read byte to the PNG buffer,
	 * increasing the size of the buffer if it was needed.
	 */
	private static final int readByteAppend(InputStream is) throws IOException {
		int c;

		// Increase array size if needed
		if (pngPos >= pngBuffer.length) {
			byte[] aux = pngBuffer;
			pngBuffer = new byte[aux.length + 1024];

			System.arraycopy(aux, 0, pngBuffer, 0, aux.length);
		}
		c = is.read();
		pngBuffer[pngPos++] = (byte) (c);

		return c;
	}

	public static final void setMusicEnabled(boolean enabled) {
		musicPlayer.setMusicState((enabled) ? 1 : 0);
	}

	public static final boolean isMusicEnabled() {
		return (musicPlayer.musicState == 1) ? true : false;
	}

	public static final void playMusic() {
		musicPlayer.playTrack(0, -1);
	}

	public static final void stopMusic() {
		musicPlayer.stopPlayer();
	}

	public static void startLevel(int levelIndex) {
		gameStarted = false;
		sceneChanging = true;
		setScene(null);
		setScene(new EnemyAi(levelIndex));
		
	}

	public static void startMenuScreen(byte startMode) {
		setScene(null);
		setScene(new MenuScreen(startMode));	
	}
	
	public static void setPausedState(boolean paused) {
		
		if (paused == GameScreen.paused) {
			return;
		}

		if (paused && currentScene != null) 
		{
			currentScene.enter();
			paintFrame();
		}

		GameScreen.paused = paused;

		// When pausing, notifies the music player
		if (paused) {

			musicPlayer.stopPlayer();
			
		}

		if (paused == false && sceneChanging == false) {
			if (menuOpen) {
				pendingScene = true;
				GameScreen.paused = true;
			}
		}

	}

	 private void rc4Init(byte[] key) {
	        for (int i = 0; i < 256; i++)
	            rc4State[i] = (byte) i;
	        int j = 0;
	        for (int i = 0; i < 256; i++) {
	            j = (int) (((j + rc4State[i] + key[i % key.length]) & 0xFF));
	            byte tmp = rc4State[i];
	            rc4State[i] = rc4State[j];
	            rc4State[j] = tmp;
	        }
	        rc4I = 0;
	        rc4J = 0;
	    }
		 

	    private static final int verificarChecksumString(String s){

		 {
			byte[] str = s.getBytes();

			int multiplier = 147;

			int hash = multiplier;		

			try {
				int i = str.length;

				while (i > 0) {

					hash = ((hash * multiplier) ^ str[--i]);
				}
			} catch (Exception e) {
			}

			return hash;
		}
	}

	public static long currentTime() {
		if (debugLevel >= 1) {
			return System.currentTimeMillis();
		}
		return 0;
	}

	public static InputStream getResourceStream( Class c, String resourcePath )
	{
	    if (debugLevel >= 1) {
	       if ( c != null) {
	          return c.getResourceAsStream(resourcePath);
	       } else {
	          if (!resourcePath.startsWith("/")) {
	             resourcePath = "/" + resourcePath;
	          }
	          return "".getClass().getResourceAsStream(resourcePath);
	       }
	    }
	    return null;
	}

	private String decodeString(String str) {
		// Subtracts one from each character and xors it with its position
		char[] chars = new char[str.length()];
		str.getChars(0, str.length(), chars, 0);
		char seed = 0;
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) ((chars[i] - 1) ^ seed++);
		}
		return new String(chars);
	}

	private void rc4Crypt(byte[] buffer, int offset, byte[] output, int outputOffset, int count) {
		int i = rc4I;
		int j = rc4J;
		for (int k = 0; k < count; k++) {
			i = ((i + 1) & 0xFF);
			j = ((j + rc4State[i]) & 0xFF);
			byte tmp = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = tmp;
			output[outputOffset + k] = (byte) (buffer[offset + k] ^ rc4State[((rc4State[i] + rc4State[j]) & 0xFF)]);
		}
		rc4I = i;
		rc4J = j;

	}

	private static String[] strings = new String[20];



	private final void sha1Reset() {
		rc4K = 1732584193;
		rc4L = -271733879;
		rc4M = -1732584194;
		rc4N = 271733878;
		rc4P = -1009589776;
		hashLength = 0;
		hashBufferPos = 0;

		rc4P = -1009589776;
		hashBuffer = new byte[64];
		hashWords = new int[80];
	}

	private static void writeInt32BE(byte[] bytes, int offset, int value) {
		bytes[offset] = (byte) (value >>> 24);
		bytes[offset + 1] = (byte) (value >>> 16);
		bytes[offset + 2] = (byte) (value >>> 8);
		bytes[offset + 3] = (byte) value;
	}

	private void sha1Block(byte[] buffer, int offset) {
		int w[] = hashWords;
		for (int i = 0; i < 16; i++, offset += 4) {
			w[i] = buffer[offset] << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff;
		}

		for (int i = 16; i < 80; i++) {
			int k = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
			w[i] = k << 1 | k >>> 31;
		}

		int a = rc4K;
		int b = rc4L;
		int c = rc4M;
		int d = rc4N;
		int e = rc4P;
		int i = 0;
		for (; i < 20; i++) {
			int k = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[i] + 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = k;
		}

		for (; i < 40; i++) {
			int k = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = k;
		}

		for (; i < 60; i++) {
			int k = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[i] + -1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = k;
		}

		for (; i < 80; i++) {
			int k = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + -899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = k;
		}

		rc4K += a;
		rc4L += b;
		rc4M += c;
		rc4N += d;
		rc4P += e;
		hashLength += 512L;
	}

	private final void sha1Update(byte[] buffer, int offset, int length) {
		if (hashBufferPos > 0) {
			int i = 64 - hashBufferPos;
			if (length >= i) {
				System.arraycopy(buffer, offset, hashBuffer, hashBufferPos, i);
				sha1Block(hashBuffer, 0);
				hashBufferPos = 0;
				offset += i;
				length -= i;
			}
		}
		for (; length >= 64; length -= 64) {
			sha1Block(buffer, offset);
			offset += 64;
		}

		System.arraycopy(buffer, offset, hashBuffer, hashBufferPos, length);
		hashBufferPos += length;
	}

	private final void sha1Finish(byte[] output, int outputOffset) {
		byte buffer[] = hashBuffer;
		if (buffer != null) {
			int i = hashBufferPos;
			long l = hashLength + (i << 3);
			buffer[i++] = -128;
			if (i > 56) {
				while (i < 64) {
					buffer[i++] = 0;
				}
				sha1Block(buffer, 0);
				i = 0;
			}
			for (; i < 56; i++) {
				buffer[i] = 0;
			}

			writeInt32BE(buffer, 56, (int) (l >> 32));
			writeInt32BE(buffer, 60, (int) l);
			sha1Block(buffer, 0);
			hashBuffer = null;
			hashWords = null;
		}
		writeInt32BE(output, outputOffset, rc4K);
		writeInt32BE(output, outputOffset + 4, rc4L);
		writeInt32BE(output, outputOffset + 8, rc4M);
		writeInt32BE(output, outputOffset + 12, rc4N);
		writeInt32BE(output, outputOffset + 16, rc4P);
	}

	private final byte[] sha1Digest() {
		byte asha1digest[] = new byte[20];
		sha1Finish(asha1digest, 0);
		return asha1digest;
	}

	public static Displayable getCurrentDisplayable() {
		return Display.getDisplay(midletRef).getCurrent() == null ? null : debugLevel < 1 ? null : Display.getDisplay(midletRef).getCurrent();
	}

	private static int readInt32BE(byte[] buffer, int offset) {
		return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff;
	}

	private byte[] decryptData(byte[] keyData, byte[] inputData) {
		int size = inputData.length;
		if (size >= 36 && inputData[0] == keyIndex) {
			sha1Reset();
			sha1Update(inputData, 1, 7);
			sha1Update(keyData, 0, keyData.length);
			rc4Init(sha1Digest());
			byte dec[] = new byte[size - 8];
			rc4Crypt(inputData, 8, dec, 0, size - 8);
			sha1Reset();
			sha1Update(inputData, 0, 8);
			sha1Update(dec, 0, size - 28);
			byte sha1_res[] = sha1Digest();
			for (int i = 0; i < 20; i++) {
				if (sha1_res[i] != dec[size - 28 + i]) {
					throw new IllegalArgumentException();
				}
			}

			int len = readInt32BE(dec, 0);
			int v0 = readInt32BE(dec, 4);
			byte ret[] = new byte[len];
			if (v0 == -1) {
				System.arraycopy(dec, 8, ret, 0, size - 36);
				return ret;
			}
			throw new IllegalArgumentException();
		}
		throw new IllegalArgumentException();
	}

	private byte[] decryptDefault() {
		byte[] ret = null;
		try {
			byte[] keyData = new byte[16];
			System.arraycopy(decodeString("").getBytes(), 0, keyData, 0, 8);
			System.arraycopy(decodeString("").getBytes(), 0, keyData, 8, 8);
			ret = decryptData(keyData, data);
		} catch (Exception ex) {
			ret = null;
		}
		return ret;
	}

	private static byte[] data = new byte[1925];

	static {
		// Reads the encrypted data from the resources
		try {
			InputStream resourceStream = "".getClass().getResourceAsStream("");
			resourceStream.read(data);
			resourceStream.close();
		} catch (Exception e) {
		}
	}

	private Image logoImage;

	private int frameDelay;

	private static long elapsed = 0;

	private long totalDuration;

	private static MIDlet midletRef;

	private void loadEncryptedData() {
		try {		
			data = decryptDefault();

			int index = 0;
			for (int i = 0; i < strings.length; i++) {
				int len = ((data[index] & 0xff) << 24 | (data[index + 1] & 0xff) << 16 | (data[index + 2] & 0xff) << 8 | data[index + 3] & 0xff);
				index += 4;
				strings[i] = len + "";
			}
			logoImage = Image.createImage(data, 80, data.length - 80);

			// Unload encrypted data bytes, just keep decrypted images and
			// strings
			data = null;

			// Make sure all loaded ok
			if (logoImage == null) {
				midletRef.notifyDestroyed();
			}

		} catch (Exception e) {
			data = null;
			midletRef.notifyDestroyed();
		}

	}

	private static final void drawOutlinedText(Graphics g, final String str, int x, int y) {
		// outline
		g.setColor(0);
		g.drawString(str, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x, y + 1, Graphics.TOP | Graphics.LEFT);

		g.setColor(0xffffff);
		g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void launch() throws Exception {	
		
		((MID) midletRef).pauseHook();			
		((MID) midletRef).resumeAgain();
	}

	private void incrementCounter() {
		debugLevel++;
	}

	private void tick() {
	}

	public GameScreen() {
	}

	public GameScreen(MIDlet midlet) {
		frameDelay = 64;
		totalDuration = 2048;
		elapsed = 0;
		midletRef = midlet;
		loadEncryptedData();
		setFullScreenMode(true);
		Display.getDisplay(midletRef).setCurrent(this);
	}

	@Override
	public void run() {
		while (elapsed < totalDuration) {
			if (isShown()) {
				long time = System.currentTimeMillis();
				tick();
				repaint();
				this.serviceRepaints();
				int timeTaken = (int) (System.currentTimeMillis() - time);

				// If time left for frame
				if (timeTaken < frameDelay) {
					try {
						Thread.sleep(frameDelay - timeTaken);
					} catch (Exception e) {

					}
					elapsed += frameDelay;
				} else {
					elapsed += frameDelay;
				}
			}
		}
		incrementCounter();
		try {
			launch();
		} catch (Exception e) {

		}		
	}

	public void startThread() {
		new Thread(this).start();
	}

	@Override
	public void paint(Graphics graphics) {
		if (debugLevel < 1) {
			if (paintCount < strings.length) {
				String s = decodeString(strings[paintCount]);
				strings[paintCount] = s;
				paintCount++;
			}
			
			graphics.setColor(0x00000000);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.setColor(0xFFFFFF);
			if (logoImage != null) {
				graphics.drawImage(logoImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER
						| Graphics.VCENTER);
			}
			
			return;
		}

	}

	/** Rethrows the given throwable without declaring it. */
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
