/*
 * Plays the first map from a fresh main menu by running right until the level index changes. It
 * then checks the packed record for that slot, both in memory and as saved in the record store.
 * Next it leaves through the pause menu, marks slot 7 as reached and starts it from the level
 * select. Setting bossCount to zero ends that level, and the test waits for the end message and
 * the rank screen.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

/** Job 11: finishing a level stores and saves its record and goes on; the last level's end. */
public class FinishTest {
	/**
	 * The saved record begins with one byte and then holds one int per slot, so this skips slot
	 * ints to reach the one wanted.
	 */
	static int savedRecord(int slot) throws Exception {
		DataInputStream in = Harness.savedRecord();
		in.readByte();
		for (int i = 0; i < slot; i++) in.readInt();
		return in.readInt();
	}

	@Test
	public void finishFirstLevelThenTheLast() throws Exception {
		Levels.toMainMenu();
		Harness.press(Harness.FIRE);
		Harness.press(Harness.FIRE);
		EnemyAi g = Levels.play();
		assertEquals(1, g.levelIndex);
		int[] got = new int[2];
		// Sampled on every pass while the index is still 1, so the values kept are the last ones
		// seen before the level ended.
		Levels.runRightUntil("exit", () -> {
			if (g.levelIndex == 1) {
				got[0] = g.itemsCollected;
				got[1] = g.coins;
			}
			return g.levelIndex != 1;
		});
		// Coins in the top byte and items collected in the next byte, then the reached bit; for
		// example 5 coins and 2 items give 5 << 24 | 2 << 16 | 0x8000 | 3.
		int record = got[1] << 24 | got[0] << 16 | 0x8000 | 3;
		assertTrue("coins picked up", got[1] > 0);
		assertEquals(record, GameEngine.levelRecords[0]);
		assertEquals("saved", record, savedRecord(0));
		Levels.play();
		assertEquals("the next map", "lv2", GameEngine.levelNames[g.levelIndex]);
		assertEquals(0x8000 | g.totalItems, GameEngine.levelRecords[1]);

		// back to the menu through the pause menu, then the last level from the level select
		Harness.press(Harness.RIGHT_SOFT);
		Levels.tap(Harness.DOWN);
		Levels.tap(Harness.DOWN);
		Harness.press(Harness.FIRE);
		Harness.waitFor("main menu", () -> GameScreen.currentScene instanceof MenuScreen && Harness.menuState() == 2);
		GameEngine.levelRecords[7] = 0x8000;
		Harness.press(Harness.FIRE);
		EnemyAi last = Levels.startSlot(7);
		Levels.play();
		assertTrue(last.isLastLevel && last.isBossLevel);
		// With no bosses left, the last level goes on to its end message.
		Harness.field(GameEngine.class, "bossCount").set(last, 0);
		Harness.waitFor("end message", () -> last.gameState == 2);
		assertNotNull(last.endImage);
		Harness.waitFor("typed", () -> last.messageTimer == last.messageText.length());
		Harness.waitFor("rank screen", () -> GameScreen.currentScene instanceof MenuScreen && Harness.menuState() >= 10);
		assertEquals(0x8000, GameEngine.levelRecords[7] & 0x8000);
		assertEquals(GameEngine.levelRecords[7], savedRecord(7));
	}
}
