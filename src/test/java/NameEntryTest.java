import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

/** Job 12: a game over with a high score leads to the name entry; multi-tap input; the rank saved and shown. */
public class NameEntryTest {
	static final int KEY2 = 50, KEY3 = 51, KEY7 = 55;

	static String row(int i) throws Exception {
		return new String(((byte[][]) Harness.getStatic(MenuScreen.class, "rankInitials"))[i], "US-ASCII");
	}

	@Test
	public void gameOverNameEntrySavesAndShowsRank() throws Exception {
		EnemyAi g = Levels.playSecondLevel();
		Levels.runRightUntil("past the pickups", () -> g.playerX >= 144);
		GameEngine.score = 1000;
		Harness.field(GameEngine.class, "livesLeft").set(g, 0);
		Harness.waitFor("death on the spikes", () -> {
			Harness.hold(Harness.RIGHT, 5);
			return g.actionState >= 10;
		});
		Harness.waitFor("game over", () -> g.gameState == 3);
		int score = GameEngine.score; // 1000 and what was picked up or beaten on the way
		assertTrue("score " + score, score >= 1000);
		Harness.waitFor("name entry", () -> GameScreen.currentScene instanceof MenuScreen && Harness.menuState() == 11);
		Harness.frames(3);

		Levels.tap(KEY2);
		Levels.tap(KEY2);
		Harness.frames(35); // idle: the cursor moves on
		Levels.tap(KEY3);
		Levels.tap(KEY3);
		Levels.tap(KEY2); // another key moves on at once
		Levels.tap(Harness.LEFT); // deletes it
		Levels.tap(KEY7);
		assertEquals("BEP", row(0));
		Harness.press(Harness.LEFT_SOFT);
		Harness.waitFor("main menu", () -> Harness.menuState() == 2);

		assertEquals(score, MenuScreen.rankScores[0]);
		assertEquals(500, MenuScreen.rankScores[1]);
		DataInputStream in = Harness.savedRecord();
		in.skipBytes(1 + 8 * 4);
		byte[] tag = new byte[3];
		in.readFully(tag);
		assertEquals("BEP", new String(tag, "US-ASCII"));
		assertEquals(score, in.readInt());

		// shown in the high-score table
		for (int i = 0; i < 3; i++) Levels.tap(Harness.DOWN);
		Harness.press(Harness.FIRE);
		assertEquals(10, Harness.menuState());
		assertEquals("BEP", row(0));
		assertEquals(score, ((int[]) Harness.getStatic(MenuScreen.class, "currentScores"))[0]);
	}
}
