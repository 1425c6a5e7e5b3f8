/** Helpers for the level tests: the running level scene and the menu path into a level. */
final class Levels {
	private Levels() {
	}

	static EnemyAi game() {
		return (EnemyAi) GameScreen.currentScene;
	}

	/** A press that can follow another of the same key: GameCanvas latches a key for one read after release. */
	static void tap(int keyCode) throws Exception {
		Harness.press(keyCode);
		Harness.frames(1);
	}

	/** Starts the program with sound off and waits through the intro for the main menu. */
	static void toMainMenu() throws Exception {
		Harness.startToMenu(false);
		Harness.waitFor("intro", () -> Harness.menuState() == 16);
		Harness.waitFor("main menu", () -> Harness.menuState() == 2);
	}

	/** From a fresh start: slot 1 marked reached, then the level select into lv2 and play. */
	static EnemyAi playSecondLevel() throws Exception {
		toMainMenu();
		GameEngine.levelRecords[1] = 0x8000;
		Harness.press(Harness.FIRE);
		startSlot(1);
		return play();
	}

	/** In the level select: the slot chosen with right, started with fire. */
	static EnemyAi startSlot(int slot) throws Exception {
		for (int i = 0; i < slot; i++) tap(Harness.RIGHT);
		Harness.press(Harness.FIRE);
		Harness.waitFor("level", () -> GameScreen.currentScene instanceof EnemyAi && game().gameState != 5);
		return game();
	}

	/** Waits for play in the current level, leaving a chapter screen with fire. */
	static EnemyAi play() throws Exception {
		Harness.waitFor("level", () -> GameScreen.currentScene instanceof EnemyAi && game().gameState != 5);
		if (game().gameState == 7) {
			Harness.frames(25);
			Harness.press(Harness.FIRE);
		}
		Harness.waitFor("play", () -> game().gameState == 1);
		return game();
	}

	/** Runs right (jumping where a wall stops the run) until the condition holds. */
	static void runRightUntil(String what, Harness.Condition c) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out running to " + what);
			int x = game().playerX;
			Harness.hold(Harness.RIGHT, 6);
			if (game().playerX == x && game().velocityY == 0) {
				Harness.press(Harness.LEFT);
				Harness.press(Harness.UP);
				Harness.hold(Harness.RIGHT, 20);
			}
		}
	}
}
