import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: the start prompt and stage picker on a first play, the pause menu, the level select with records. */
public class LevelSelectTest {
	static int menuField(String name) throws Exception {
		return ((Number) Harness.get(GameScreen.currentScene, name)).intValue();
	}

	/** The pause box's three rows (26 px apart from y 117): each holds a label, the highlight only the selected one. */
	static void assertPauseItems(int selected) throws Exception {
		int[] highlight = new int[3], ink = new int[3];
		Harness.onGameThread(() -> {
			for (int row = 0, y = 117; row < 3; row++, y += 26) {
				highlight[row] = Harness.pixel(32, y + 2);
				for (int py = y; py < y + 22; py++)
					for (int px = 100; px < 140; px++)
						if ((Harness.pixel(px, py) | 0x941018) != 0x941018) ink[row]++;
			}
		});
		for (int row = 0; row < 3; row++) {
			assertEquals("highlight, row " + row, row == selected ? 0x941018 : 0, highlight[row]);
			assertTrue("label on row " + row, ink[row] > 0);
		}
	}

	@Test
	public void firstPlayPromptStagePickerAndLevelSelectWithRecords() throws Exception {
		Levels.toMainMenu();
		// no level reached yet: the first item opens the start prompt
		Harness.press(Harness.FIRE);
		assertEquals(14, Harness.menuState());
		Harness.press(Harness.DOWN);
		assertEquals(1, menuField("menuCursor"));
		Harness.press(Harness.FIRE);
		assertEquals("stage picker", 15, Harness.menuState());
		Harness.press(Harness.RIGHT);
		assertEquals(1, menuField("stageIndex"));
		Levels.tap(Harness.LEFT);
		Levels.tap(Harness.LEFT);
		assertEquals("wraps round", 7, menuField("stageIndex"));
		Harness.press(Harness.LEFT_SOFT);
		EnemyAi game = Levels.play();
		assertEquals("first map after the first chapter screen", 1, game.levelIndex);
		assertEquals(48, game.mapWidth);
		assertEquals(0x8000 | game.totalItems, GameEngine.levelRecords[0]);

		// the pause menu: right soft key stops the game, fire on its third item quits to the menu
		Harness.press(Harness.RIGHT_SOFT);
		assertTrue((Boolean) Harness.get(game, "started"));
		int x = game.playerX;
		Harness.hold(Harness.RIGHT, 10);
		assertEquals("stopped while paused", x, game.playerX);
		assertPauseItems(0);
		Levels.tap(Harness.DOWN);
		assertPauseItems(1);
		Levels.tap(Harness.DOWN);
		Harness.press(Harness.FIRE);
		Harness.waitFor("main menu", () -> GameScreen.currentScene instanceof MenuScreen && Harness.menuState() == 2);

		// records: slots 0 and 2 reached, slot 2 with 4 of 6 items and 9 coins
		GameEngine.levelRecords[2] = 9 << 24 | 4 << 16 | 0x8000 | 6;
		Harness.press(Harness.FIRE);
		assertEquals("level select", 8, Harness.menuState());
		assertEquals("highest reached slot", 2, menuField("maxLevelIndex"));
		for (int i = 0; i < 4; i++) Levels.tap(Harness.RIGHT);
		assertEquals("stops at the highest reached slot", 2, menuField("selectedLevel"));
		Harness.waitFor("the coins line", () -> "Coins  :  9".equals(GameScreen.textBuilder.toString()));
		Harness.press(Harness.LEFT);
		Harness.press(Harness.FIRE);
		game = Levels.play();
		assertEquals("slot 1 starts its map directly", "lv2", GameEngine.levelNames[game.levelIndex]);
		assertEquals(30, game.mapWidth);
		assertEquals("record of slot 2 kept", 9 << 24 | 4 << 16 | 0x8000 | 6, GameEngine.levelRecords[2]);
	}
}
