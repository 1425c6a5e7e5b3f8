/*
 * Runs the startup sequence as three screen states: a loading logo with a row of dots (0), a sound
 * on/off prompt (1) and a frame-by-frame game logo animation (2) read from the steps table. show()
 * builds an instance and calls run() on the caller's thread, so it blocks until the sequence ends.
 * run() paints state 0, waits 2 s, switches to state 1 and polls keys until handleKeys picks sound
 * on or off, then steps through steps, starting or closing the MIDI player at frame 1. Most
 * progress flags are static, so they carry over to any later instance.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SplashScreen extends GameScreen implements Runnable {

	
	/**
	 * MusicPlayer.playTrack returns early when this is true and GameCanvasView.hidden is set.
	 */
	static boolean soundEnabled = false; // 是否开启声音
	private static boolean active = true; // 是否在运行logo动画
	private static boolean introPending = true; // 是否显示启动logo
	private static boolean showingMenu = false; // 是否显示声音选择
	private Image soundAskImage = null; // 声音提示图片
	/**
	 * Stays -1 until the constructor sets it to 0.
	 */
	private static int screenState = -1; // 当前屏幕状态：0=启动logo，1=声音选择，2=游戏logo
	// 加载动画参数
	private static byte dotCount = 5; // 总小圆点数
	/**
	 * The constructor sets this to 3, so with 5 dots the first three are drawn filled and the last
	 * two empty.
	 */
	private static byte filledDots = 0; // 已填充圆点数
	// 为false时跳过加载屏
	private static boolean ready = true;
	// Loading图片资源（绘制时加载）
	private static Image  logoImage3 = null; // logo图片
	private static Image emptyDotImage = null; // 圆点图片(空心)
	private static Image fullDotImage = null; // 圆点图片(实心)
	private static Image baseImage = null; // 底部loading图片
	/**
	 * Stays true once set; after handleKeys nulls the images, loadLogoImages keeps returning
	 * false.
	 */
	private static boolean assetsLoaded = false; // 是否已尝试加载图片资源

	/**
	 * 加载Loading屏幕静态资源
	 * @return 是否加载成功
	 */
	private static boolean loadLogoImages() {
		if (assetsLoaded)
			return logoImage3 != null && emptyDotImage != null && fullDotImage != null && baseImage != null;
		// Set before loading, so a failed load is not retried on every frame.
		assetsLoaded = true;
		try {
			if (logoImage3 == null)
				logoImage3 = loadImage("logo.png");
			if (emptyDotImage == null)
				emptyDotImage = loadImage("h_xin.png");
			if (fullDotImage == null)
				fullDotImage = loadImage("r_xin.png");
			if (baseImage == null)
				baseImage = loadImage("b.png");
		} catch (Exception ex) {
			logoImage3 = null;
			emptyDotImage = null;
			fullDotImage = null;
			baseImage = null;
			System.out.println("asd" + ex);
			return false;
		}
		// loadImage gives null for an image it cannot load.
		return logoImage3 != null && emptyDotImage != null && fullDotImage != null && baseImage != null;
	}

	/**
	 * 加载声音提示图片
	 * @return 是否加载成功
	 */
	private boolean loadSoundAskImage() {
		// Returns false only when loadImage throws.
		try {
			if (soundAskImage == null)
				soundAskImage = loadImage("soundAsk.png");
			return true;
		} catch (Exception e) {
			soundAskImage = null;
			return false;
		}
	}

	/**
	 * set current screen state
	 * 
	 * @param state state value
	 */
	private static void setScreenState(int state) {
		if (screenState != state) {
			screenState = state;
		}
	}

	/**
	 * 背景音乐
	 */
	private Player midiPlayer;

	// ======================================================================
	// Logo动画参数定义（启动logo动画）
	// ======================================================================
	private int[][] startOffset = { { 0, 295, 48, 25 }, { 192, 295, 48, 25 }, };

	private Image backgroundImage = null; // 背景图片
	/**
	 * 40 ms, used both as the per-row delay in steps and as the minimum gap between frames in run.
	 */
	private static int frameDelay2 = 40;
	private long lastFrameTime = 0;
	private Image[] logoImages;
	private Image logo51Image = null; 
	private Image logo52Image = null; 

	/**
	 * Static, so the animation position persists across SplashScreen instances.
	 */
	private static int stepIndex = 0; // current animation frame index
	/**
	 * Centre x of the three logo slots; image 3 always uses slot 0's x and image 4 slot 2's x.
	 */
	private int[] xPositions = { 35 + 13, 88 + 31, 191 };

	// 逐步参数定义
	private int[] step2x = { 16, 14, 5, 1, -3, -2, 2 }; // 图片纵向偏移量
	private int[] step0y = { 16, 12, 2, -8, -12 }; // 未使用
	/**
	 * For image index 5 the offset picks the picture: 18 draws logo51, 15 draws logoImages[5] at y
	 * 134, -2 draws logo52, and 0 draws nothing.
	 */
	private int[] stepSY = { 18, 15, -2, 0 }; // 色块阶段的偏移量
	/**
	 * Row layout: indices 0-5 are (image, y offset) pairs for slots 0-2 and index 6 is the delay
	 * in ms. Example: row 0 draws image 2 in slot 0 centred at x 48, y 100 + 34 + 2 = 136, then
	 * waits 500 ms.
	 */
	private int[][] steps = new int[][] { 
		// 每组：三个logo的(图片索引, 纵向偏移)，最后为该帧延时；图片索引-1表示不绘制，5表示色块
		{ 2, step2x[6], 0, step2x[6], 1, step2x[6], 500 }, 
		{ 2, step2x[2], 0, step2x[2], 1, step2x[2], frameDelay2 },
		{ 2, step2x[1], 0, step2x[1], 1, step2x[1], frameDelay2 },
		{ 2, step2x[0], 0, step2x[0], 1, step2x[0], frameDelay2,2 },
		{ -1, stepSY[0], -1, stepSY[0], -1, stepSY[0], frameDelay2 }, 
		//开始往色块变形
		{ -1, stepSY[0], 5, stepSY[0], -1, stepSY[0], frameDelay2 }, 
		{ -1, stepSY[0], 5, stepSY[1], -1, stepSY[0], frameDelay2 }, 
		{ -1, stepSY[0], 5, stepSY[2], -1, stepSY[0], frameDelay2 }, 
		{ -1, stepSY[0], 5, stepSY[3], -1, stepSY[0], frameDelay2 }, 
		{ -1, stepSY[0], 5, stepSY[0], -1, stepSY[0], frameDelay2 }, 
		{ -1, stepSY[0], 5, stepSY[1], 5, stepSY[0], frameDelay2 , 1}, 
		{ -1, stepSY[0], 5, stepSY[2], 5, stepSY[1], frameDelay2 }, 
		{ 5,  stepSY[0], 5, stepSY[3], 5, stepSY[2], frameDelay2 },
		{ 5,  stepSY[1], 5, stepSY[0], 5, stepSY[3], frameDelay2 }, 
		{ 5,  stepSY[2], 5, stepSY[1], 5, stepSY[0], frameDelay2 }, 
		{ 5,  stepSY[3], 5, stepSY[2], 5, stepSY[1], frameDelay2 }, 
		{ 5,  stepSY[0], 5, stepSY[3], 5, stepSY[2], frameDelay2 }, 
		{ 5,  stepSY[1], 5, stepSY[0], 5, stepSY[3], frameDelay2 }, 
		{ 5,  stepSY[2], 2, step2x[0], 5, stepSY[0], frameDelay2 }, 
		{ 5,  stepSY[3], 2, step2x[1], 5, stepSY[1], frameDelay2 }, 
		{ 5,  stepSY[0], 2, step2x[2], 5, stepSY[2], frameDelay2 }, 
		{ 5,  stepSY[1], 2, step2x[3], 5, stepSY[3], frameDelay2 }, 
		{ 5,  stepSY[2], 2, step2x[4], 5, stepSY[0], frameDelay2 }, 
		{ 5,  stepSY[3], 2, step2x[5], 5, stepSY[1], frameDelay2 }, 
		{ 3,  step2x[0], 2, step2x[6], 5, stepSY[2], frameDelay2 }, 
		{ 3,  step2x[1], 2, step2x[6], 5, stepSY[3], frameDelay2 }, 
		{ 3,  step2x[2], 2, step2x[6], 5, stepSY[0], frameDelay2 }, 
		{ 3,  step2x[3], 2, step2x[6], 5, stepSY[1], frameDelay2 }, 
		{ 3,  step2x[4], 2, step2x[6], 5, stepSY[2], frameDelay2 }, 
		{ 3,  step2x[5], 2, step2x[6], 5, stepSY[3], frameDelay2 }, 
		{ 4,  step2x[0], 2, step2x[6], 3, step2x[6], frameDelay2 }, 
		{ 4,  step2x[1], 2, step2x[6], 3, step2x[6], frameDelay2 }, 
		{ 4,  step2x[2], 2, step2x[6], 3, step2x[6], frameDelay2 }, 
		{ 4,  step2x[6], 2, step2x[6], 3, step2x[6], 1000 }, };

	/**
	 * Any failure here, including a null player from loadPlayer, is swallowed, leaving midiPlayer
	 * null or only partly set up.
	 */
	private SplashScreen(GameCanvasView mainCanvas) {
		try {
			midiPlayer = loadPlayer("sound1.mid");
			midiPlayer.realize();
			VolumeControl vc = (VolumeControl) ((Controllable) midiPlayer).getControl("VolumeControl");
	        if (vc != null) {
	            vc.setLevel(60); // 0-100
	        }
			midiPlayer.setLoopCount(1);
		} catch (Exception e) {
		}

		filledDots = 3;
		setScreenState(0);
	}

	public static void show(GameCanvasView mainCanvas) {

		mainCanvas.stage = new SplashScreen(mainCanvas);
		menuOpen = true;
		// Blocks until the splash sequence finishes; the instance is then dropped so its images
		// can be collected.
		mainCanvas.stage.run();
		mainCanvas.stage = null;
		System.gc();
	}

	/**
	 * 处理声音开关选择按键
	 */
	private static void handleKeys() {
		// Only reacts while the prompt is shown; one key code turns music on, the other off, and
		// both move to state 2 and drop the loading images.
		if (showingMenu) {
			if (isKeyPressed(2097152)) {
				setMusicEnabled(true);
				soundEnabled = true;
				setScreenState(2);
				showingMenu = false;
				// assetsLoaded stays true, so these images are not reloaded afterwards.
				logoImage3 = null;
				emptyDotImage = null;
				fullDotImage = null;
				baseImage = null;
				return;
			} 

			if (GameScreen.isKeyPressed(4194304)) {
				GameScreen.setMusicEnabled(false);
				soundEnabled = false;
				setScreenState(2);
				showingMenu = false;
				logoImage3 = null;
				emptyDotImage = null;
				fullDotImage = null;
				baseImage = null;
			}
		}
	}

	/**
	 * 绘制启动Logo与加载条
	 * @param g graphics
	 */
	public final void drawFrame(Graphics g) {
		// Clears to black every frame before any state draws.
		g.setColor(0x000000);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		switch (screenState) {
		case 0: // 启动logo状态
		case 1: // 声音选择状态
			// 加载动画及圆点资源
			if (loadLogoImages()) {
				// 绘制logo图标
				g.drawImage(logoImage3, 240 / 2 - logoImage3.getWidth() / 2, 320 / 2 - logoImage3.getHeight() - 5, 0);

				// The loading bar starts 5 px left of the logo; dot i sits at baseX + 8 + base
				// width + 5 + i * (dot width + 9), e.g. with 10 px dots, dot 2 is 38 px past dot
				// 0.
				int baseX = 240 / 2 - logoImage3.getWidth() / 2 - 5;
				int baseY = 320 / 2;

				g.drawImage(baseImage, baseX, baseY, 0);

				for (byte i = 0; i < dotCount; i++) {
					if (i < filledDots)
						g.drawImage(fullDotImage, baseX + 8 + baseImage.getWidth() + 5 + i * (emptyDotImage.getWidth() + 2 + 7),
								320 / 2 + baseImage.getHeight() / 2 - emptyDotImage.getHeight() / 2, 0);
					else
						g.drawImage(emptyDotImage, baseX + 8 + baseImage.getWidth() + 5 + i * (emptyDotImage.getWidth() + 2 + 7),
								320 / 2 + baseImage.getHeight() / 2 - emptyDotImage.getHeight() / 2, 0);
				}
			} else {
				// Without the loading images the prompt state is entered at once.
				setScreenState(1); // 资源加载失败，直接进入声音选择
			}
			if (!ready) {
				setScreenState(2); // 切换到游戏logo
				logoImage3 = null;
				emptyDotImage = null;
				fullDotImage = null;
				baseImage = null;
				return;
			}
			// The prompt is drawn only while run() is still in its key-polling loop.
			if (screenState == 1 && showingMenu) {
				if (!loadSoundAskImage()) {
					if (MenuScreen.menuTexts != null) {
						// 绘制声音提示文字（开启/关闭）
						g.setColor(255, 255, 255);
						// Anchor 0x21 is HCENTER|BOTTOM; 36 and 40 below are BOTTOM|LEFT and
						// BOTTOM|RIGHT, pinning the two labels to the lower corners.
						g.drawString(MenuScreen.menuTexts[27].toString(), 240 / 2, 295, 0x21);

						g.drawString(MenuScreen.menuTexts[11].toString(), 0x01, 320 - 0x01, 36);
						g.drawString(MenuScreen.menuTexts[12].toString(), 240 - 0x01, 320 - 0x01, 40);
					}
				} else {
					// BOTTOM|LEFT at y 320 rests the image on the bottom edge of the screen.
					g.drawImage(soundAskImage, 0, 320, 36);
				}
			}
			break;
		case 2: // 游戏logo状态
			// A failed load ends the animation loop in run() at its next check.
			if (!loadGameImages()) {
				active = false;
				return;
			}
			if (active) {
				// 重置剪裁区域
				g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());

				// 填充屏幕背景
				// 绘制背景图片
				g.setColor(0xFFFFFF);
				// White fill under the background image, in case it does not cover the clip.
				g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
				g.drawImage(backgroundImage, 0, 0, 0);

				for (int i2 = 0; i2 < 3; i2++) {
					// Column i2 << 1 holds the slot's image index and the next column its y
					// offset; -1 leaves the slot empty.
					if (steps[stepIndex][i2 << 1] != -1) {
						int x = xPositions[i2];
						if (steps[stepIndex][i2 << 1] == 3) {
							x = xPositions[0];
						} else if (steps[stepIndex][i2 << 1] == 4) {
							x = xPositions[2];
						}
						if (steps[stepIndex][i2 << 1] == 5) {
							// Shifts the block images 1 px left in slots 1 and 2.
							int[] extraXOffsets = { 0, -1, -1 };
							if (steps[stepIndex][(i2 << 1) + 1] == stepSY[0]) {
								g.drawImage(logo51Image, x + extraXOffsets[i2], 107, 17);
							} else if (steps[stepIndex][(i2 << 1) + 1] == stepSY[1]) {
								// logoImages[5] is loaded by loadExtraImages when stepIndex is 1,
								// before the first row that uses image 5.
								g.drawImage(logoImages[steps[stepIndex][i2 << 1]], x, 64 + 34 + 36, 3);
							} else if (steps[stepIndex][(i2 << 1) + 1] == stepSY[2]) {
								g.drawImage(logo52Image, x + extraXOffsets[i2], 106, 17);
							}
						} else {
							// Centred at y 134 plus the row offset, e.g. step2x[0] = 16 gives y
							// 150.
							g.drawImage(logoImages[steps[stepIndex][i2 << 1]], x, 100 + 34 + steps[stepIndex][(i2 << 1) | 1], 3);
						}
					}
				}
			}
			break;
		}
	}

	public void run() {
		try {
			// introPending is static, so the 2 s intro only plays once per run of the program.
			if (introPending) {
				paintFrame();
				Thread.sleep(2000L);
				introPending = false;
				setScreenState(1);
				showingMenu = true;
			}
			while (showingMenu) {
				updateKeys();
				handleKeys();

				paintFrame();
				Thread.sleep(200);
			}
			while (active) {
				updateKeys();
				handleKeys();

				// Frame 1 is where music starts if sound was chosen, or the player is closed if
				// not.
				if (stepIndex == 1) {
					try {
						if (soundEnabled) {
							if (midiPlayer != null) {
								midiPlayer.start();
							}
						} else {
							midiPlayer.close();
							midiPlayer = null;
						}

					} catch (Exception e) {
					}
				}

				if (stepIndex == 1) {
					loadExtraImages();
				}

				paintFrame();
				Thread.sleep(steps[stepIndex][6]);
				stepIndex++;

				// The elapsed time spans the whole previous iteration, including the row sleep, so
				// this extra wait only applies when that came in under 40 ms.
				if (lastFrameTime != 0) {
					long currentTime = currentTime();
					long elapsedTime = currentTime - lastFrameTime;
					if (elapsedTime < frameDelay2) {
						Thread.sleep(frameDelay2 - elapsedTime);
					}
				}
				lastFrameTime = currentTime();
				// The loop ends after the last row has been shown.
				if (stepIndex >= steps.length) {
					active = false;
				}
			}
		} catch (Exception ex) {
		} finally {
			// Runs even when an exception ends the sequence early.
			release();
		}
	}

	/**
	 * Entries are loaded only while null, so repeated calls per frame reuse them; returns false
	 * only when loadImage throws.
	 */
	private boolean loadGameImages() {
		try {
			if (this.backgroundImage == null) {
				this.backgroundImage = loadImage("bg.png");
			}
			if (this.logoImages == null) {
				// Six slots but only 0-4 are filled here; slot 5 is filled by loadExtraImages.
				logoImages = new Image[6];
				for (int i = 0; i < 5; i++) {
					logoImages[i] = loadImage("logo" + i + ".png");
				}
			}
			if (this.logo51Image == null) {
				this.logo51Image = loadImage("logo51.png");
			}
			if (this.logo52Image == null) {
				this.logo52Image = loadImage("logo52.png");
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private boolean loadExtraImages() {
		try {
			logoImages[5] = GameScreen.loadImage("logo5.png");
			if (this.logo51Image == null) {
				this.logo51Image = loadImage("logo51.png");
			}
			if (this.logo52Image == null) {
				this.logo52Image = loadImage("logo52.png");
			}
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * 根据资源创建MIDI播放器
	 * @param resourceName 资源名
	 * @return 播放器，失败时为null
	 */
	private Player loadPlayer(String resourceName) {
		// Returns null when the resource is missing or the player cannot be created.
		InputStream inputStream = getResourceStream(getClass(), resourceName);
		if (inputStream != null) {
			try {
				return Manager.createPlayer(inputStream, "audio/midi");
			} catch (Exception ex) {
			}
		}
		return null;
	}

	/**
	 * 释放资源
	 */
	private void release() {
		// Only instance images are cleared here; the static loading images are dropped in
		// handleKeys and drawFrame.
		this.soundAskImage = null;
		this.backgroundImage = null;
		this.logo51Image = null;
		this.logo52Image = null;
		// 停止并关闭音乐
		if (midiPlayer != null) {
			try {
				midiPlayer.stop();
			} catch (Exception e) {
			}
			midiPlayer.close();
			midiPlayer = null;
		}
	}
}
