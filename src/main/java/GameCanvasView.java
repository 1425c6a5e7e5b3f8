/*
 * Runs the game from a full-screen canvas. The run method works on its own thread: it paints once,
 * shows the splash screen and opens the menu. It then loops, updating the current scene,
 * repainting, and sleeping out whatever is left of a 31 ms budget each pass. Key events record
 * each standard keypad key as one bit in keyState, set on press and cleared on release. Visibility
 * and size events set the shared paused, hidden and suspended flags, which the loop checks on
 * every pass.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * GameCanvasView — GameCanvas implementation, main loop and input handling
 */
public  final class GameCanvasView extends GameCanvas implements Runnable {
	public Graphics graphics;    
	public int lastKey = 0;           
	public int keyState;        
	public static boolean suspended = false;   
        public static boolean hidden;                   
	public SplashScreen stage;       
	/**
	 * Volatile because startLoop and stopLoop may run on threads other than the loop that reads
	 * the flag.
	 */
	private volatile boolean running;       
	private static  int frameTime   = 31;
	/**
	 * Starts at minus one frame budget (-31). Each pass that has a scene resets it to 0, and it
	 * grows by a pass's overshoot only while doneWork equals totalWork.
	 */
	private static int lagAccumulator   = 0 - frameTime;

	/// constructor: call super(false), setFullScreenMode(true)
	public GameCanvasView() {
		super(false);
		setFullScreenMode(true);
		try {
			// The Cheat application property sets allUnlocked only if it reads "true" in any
			// letter case; any other value, no property, or an exception clears it.
			String cheat = GameScreen.appMidlet.getAppProperty("Cheat");
			if (cheat != null) {
				if (cheat.toLowerCase().compareTo("true") == 0) {
					MenuScreen.allUnlocked = true;
				} else {
					MenuScreen.allUnlocked = false;
				}
			} else {
				MenuScreen.allUnlocked = false;
			}
		} catch (Exception ex) {
			MenuScreen.allUnlocked = false;
		}
	}

	/// get Graphics object from canvas
	public  void initGraphics() {
		graphics = getGraphics();
	}

        @Override
	protected  void hideNotify() { 
		hidden = true;
		GameScreen.setPausedState(true);
	}

        @Override
	protected  void showNotify() { 
            // Waits half a second on the calling thread before unpausing.
            try {Thread.sleep(500);} catch (Exception ex) {}
		GameScreen.setPausedState(false);
		hidden = false;
	}

        @Override
	protected  void keyPressed(int keyCode) { 
		lastKey = keyCode;
		super.keyPressed(keyCode);

		// Codes 48 to 57 are the keypad digits, 42 is star and 35 is pound, as in Canvas. The
		// digits take bits from 0x80 for 0, doubling up to 0x10000 for 9. lastKey records every
		// code, mapped or not.
		if (keyCode == -6) {
			keyState |= 0x00200000;
		} else if (keyCode == -7) {
			keyState |= 0x00400000;
		} else if (keyCode == 48) {
			keyState |= 0x80;
		} else if (keyCode == 49) {
			keyState |= 0x100;
		} else if (keyCode == 50) {
			keyState |= 0x200;
		} else if (keyCode == 51) {
			keyState |= 0x400;
		} else if (keyCode == 52) {
			keyState |= 0x800;
		} else if (keyCode == 53) {
			keyState |= 0x1000;
		} else if (keyCode == 54) {
			keyState |= 0x2000;
		} else if (keyCode == 55) {
			keyState |= 0x4000;
		} else if (keyCode == 56) {
			keyState |= 0x8000;
		} else if (keyCode == 57) {
			keyState |= 0x10000;
		} else if (keyCode == 42) {
                        keyState |= 0x20;
		} else if (keyCode == 35) {
                        keyState |= 0x40;
                }
	}

        @Override
	public  void keyReleased(int keyCode) { 
		super.keyReleased(keyCode);

		// Clears exactly the bit that keyPressed sets for the same code; lastKey keeps its value.
		if (keyCode == -6) {
			keyState &= ~0x200000;
		} else if (keyCode == -7) {
			keyState &= ~0x400000;
		} else if (keyCode == 48) {
			keyState &= ~0x80;
		} else if (keyCode == 49) {
			keyState &= ~0x100;
		} else if (keyCode == 50) {
			keyState &= ~0x200;
		} else if (keyCode == 51) {
			keyState &= ~0x400;
		} else if (keyCode == 52) {
			keyState &= ~0x800;
		} else if (keyCode == 53) {
			keyState &= ~0x1000;
		} else if (keyCode == 54) {
			keyState &= ~0x2000;
		} else if (keyCode == 55) {
			keyState &= ~0x4000;
		} else if (keyCode == 56) {
			keyState &= ~0x8000;
		} else if (keyCode == 57) {
			keyState &= ~0x10000;
		} else if (keyCode == 42) {
                        keyState &= ~0x20;
		} else if (keyCode == 35) {
                        keyState &= ~0x40;
                }
	}

        @Override
	public  void keyRepeated(int keyCode) { 
		super.keyRepeated(keyCode);
	}

        @Override
	protected  void sizeChanged(int width, int height) { 
		// Only a width of exactly 240 resumes the game; any other width suspends it, which stops
		// scene updates while painting continues.
		if (width == 240) {
			suspended = false;
			showNotify();
		} else {
			suspended = true;
			hideNotify();
		}
	}

	public  void startLoop() {
		running = true;
		Thread t = new Thread(this);
                t.start();
	}

	public void stopLoop() { running = false; }

	// game loop — main run thread
	public  void run() {
		GameScreen.paintFrame();
		SplashScreen.show(this);
		GameScreen.startMenuScreen((byte)0);
		while (running) {
			if (GameScreen.paused) {
				GameScreen.sleepMillis(100L);
				if (GameScreen.pendingScene) {
					if (GameScreen.menuOpen) {
						GameScreen.gameStarted = true;
                                                GameScreen.paintFrame();
					}
					GameScreen.updateKeys();
					// 2097152 is 0x200000, the bit keyPressed sets for code -6. Pressing that key
					// clears the pending scene and the pause, calls onIdle, and exits the scene if
					// pauseOnHide is set.
					if (GameScreen.isKeyPressed(2097152)) {
						GameScreen.pendingScene = false;
						GameScreen.paused = false;
						GameScreen.gameStarted = false;
						if (GameScreen.currentScene != null) {
							GameScreen.currentScene.onIdle();
							if (GameScreen.currentScene.pauseOnHide) {
								GameScreen.currentScene.exit();
							}
						}
					}
				}
			}
                               // This runs in the same pass even while paused, so a set scene is
                               // still painted.
                               long loopStart = GameScreen.currentTime();
			if (GameScreen.currentScene != null) {
				lagAccumulator = 0;
				if (!suspended) {
					// One step per pass: it sleeps 1 ms, advances lastTimeStamp, polls keys and
					// updates the scene.
					int stepsToDo = 1;
					while (--stepsToDo >= 0 && running) {
						GameScreen.sleepMillis(1L);
						GameScreen.lastTimeStamp++;
						GameScreen.updateKeys();
						GameScreen.currentScene.update();
					}
				}
				GameScreen.frameTime++;
				if (!running) break;
				GameScreen.paintFrame();
			}
                               long elapsed = GameScreen.currentTime() - loopStart;
				// Example: a 20 ms pass sleeps 11 ms, while a 40 ms pass does not sleep and adds 9
				// to lagAccumulator.
				if (elapsed < frameTime) {
					GameScreen.sleepMillis(frameTime - elapsed); // sleep for remaining frame budget
				} else {
					// accumulate overshoot time
					if (GameScreen.doneWork == GameScreen.totalWork) {
                                                lagAccumulator += elapsed - frameTime;
					}
				}
			}
			// Only a loop that is still meant to run is handed on; a stopped one ends here.
			if (running) {
				Display.getDisplay(GameScreen.appMidlet).callSerially(this);
			}
	}

}
