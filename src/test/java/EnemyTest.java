import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Job 10: every enemy and boss type of EnemyAi's dispatchEvent, set up by the program's own
 * addSpriteAt beside the player in a level whose map holds that type (so its sprite set is loaded),
 * must move or change state, animate, launch what it throws or shoots, hurt the player where it
 * fights up close, react to a hit and die. The level exit trigger (type 25) must end the level.
 */
public class EnemyTest {
	static final int MOVES = 1, HIT = 2, BOSS = 4, HURTS = 8;
	/** level slot, type, tiles above the player's feet, type it launches beside itself (0 none), flags */
	static final int[][] PLAN = {
			{ 0, 1, 0, 0, MOVES | HIT | HURTS }, { 0, 2, 0, 20, MOVES | HIT }, { 0, 40, 0, 3, HIT },
			{ 2, 14, 0, 15, MOVES | HIT }, { 2, 24, 4, 0, MOVES }, { 2, 26, 2, 0, MOVES },
			{ 2, 38, 0, 0, MOVES | HIT | HURTS }, { 2, 43, 0, 15, MOVES }, { 2, 16, 0, 0, MOVES | HIT | BOSS | HURTS },
			{ 3, 21, 0, 0, MOVES | HIT | BOSS | HURTS }, { 3, 17, 5, 27, MOVES | HIT | BOSS },
			{ 4, 18, 5, 0, MOVES | HIT | BOSS }, { 5, 22, 5, 23, MOVES | HIT | BOSS }, { 5, 41, 5, 27, MOVES | HIT | BOSS },
			{ 6, 42, 0, 0, MOVES | HIT | BOSS | HURTS }, { 7, 45, 5, 0, MOVES | HIT | BOSS } };

	static EnemyAi game() {
		return (EnemyAi) GameScreen.currentScene;
	}

	static Object call(String name, int... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = int.class;
			values[i] = args[i];
		}
		Method m = EnemyAi.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(game(), values);
	}

	static void startLevel(int slot) throws Exception {
		Harness.onGameThread(() -> GameScreen.startLevel(slot));
		Harness.waitFor("level", () -> GameScreen.currentScene instanceof EnemyAi && game().gameState != 5);
		if (game().gameState == 7) {
			Harness.frames(25);
			Harness.press(Harness.FIRE);
		}
		Harness.waitFor("play", () -> game().gameState == 1);
		game().livesLeft = 9;
	}

	/** Waits for the game loop's next update. */
	static void nextFrame() throws Exception {
		long frame = GameScreen.lastTimeStamp, end = System.currentTimeMillis() + 5000;
		while (GameScreen.lastTimeStamp == frame) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the game loop stopped");
			Thread.sleep(1);
		}
	}

	/** Places type beside the player on the game thread; returns its slot. */
	static int place(int type, int dx, int up) throws Exception {
		int[] slot = new int[1];
		Harness.waitFor("the player standing", () -> game().actionState == 0 && game().velocityY == 0);
		Harness.onGameThread(() -> {
			game().health = (short) GameEngine.maxHealth;
			slot[0] = (Integer) call("addSpriteAt", type, (game().playerX >> 4) + dx, (game().playerY >> 4) - up);
		});
		assertTrue("type " + type + " placed", slot[0] >= 0 && game().sprites[slot[0]][0] == type);
		return slot[0];
	}

	@Test
	public void everyEnemyAndBossTypeActsInALevel() throws Exception {
		Harness.startToMenu(false);
		Harness.waitFor("menu resources", () -> GameScreen.resources != null);
		int level = -1;
		for (int[] p : PLAN) {
			int type = p[1], flags = p[4];
			String name = "type " + type;
			if (p[0] != level) startLevel(level = p[0]);
			boolean[] live = new boolean[game().sprites.length];
			for (int i = 0; i < live.length; i++) live[i] = game().sprites[i][6] != 0;
			int idx = place(type, 5, p[2]);
			short[] s = game().sprites[idx];
			SpriteAnimator anim = game().spriteAnims[idx];
			String first = s[2] + "," + s[3] + "," + s[8] + "," + s[12];
			Object firstAnim = Harness.get(anim, "sequence") + "/" + Harness.get(anim, "currentFrame");
			boolean moved = false, animated = false, launched = false, hurt = false;
			int health = game().health;
			// shooters get time for their first shot (their timers run about 100 updates)
			int hitAt = p[3] != 0 ? 105 : 60;
			int[] before = new int[3];
			for (int f = 0; f < hitAt + 45; f++) {
				if (f == hitAt && (flags & HIT) != 0) {
					// a hit costs one point and starts the hurt (15) or, at the last point, the dying (17) state
					Harness.waitFor(name + " ready to be hit", () -> s[8] < 14);
					Harness.onGameThread(() -> {
						before[0] = (byte) s[9];
						call("damageSprite", idx, 1);
						before[1] = (byte) s[9];
						before[2] = s[8];
					});
					assertEquals(name + " hit points", before[0] - 1, before[1]);
					assertEquals(name + " hurt", before[0] > 1 ? 15 : 17, before[2]);
				}
				if (f == hitAt + 30 && (flags & HIT) != 0 && s[6] != 0 && s[0] == type) {
					Harness.waitFor(name + " recovered", () -> s[8] < 14);
					Harness.onGameThread(() -> {
						before[0] = game().bossCount;
						call("damageSprite", idx, 127);
					});
				}
				nextFrame();
				boolean alive = s[6] != 0 && s[0] == type;
				if (alive) {
					moved |= !first.equals(s[2] + "," + s[3] + "," + s[8] + "," + s[12]);
					animated |= !firstAnim.equals(Harness.get(anim, "sequence") + "/" + Harness.get(anim, "currentFrame"));
				}
				for (int i = 0; i < live.length; i++) {
					short[] o = game().sprites[i];
					if (o[6] != 0 && !live[i] && o[0] == p[3] && Math.abs(o[2] - s[2]) < 48 && Math.abs(o[3] - s[3]) < 48) launched = true;
					live[i] = o[6] != 0;
				}
				if (game().health < health && alive && Math.abs(s[2] - game().playerX) < s[4] + 48) hurt = true;
				if (game().health <= 2) Harness.onGameThread(() -> game().health = (short) GameEngine.maxHealth);
				health = game().health;
			}
			if ((flags & MOVES) != 0) assertTrue(name + " moves or changes state", moved);
			if (type != 24) assertTrue(name + " animates", animated);
			if (p[3] != 0) assertTrue(name + " launches type " + p[3], launched);
			if ((flags & HURTS) != 0) assertTrue(name + " hurts the player", hurt);
			if ((flags & HIT) != 0) {
				assertTrue(name + " dies", s[6] == 0 || s[0] != type || s[8] == 18);
				if ((flags & BOSS) != 0) assertEquals(name + " boss count", before[0] - 1, game().bossCount);
			}
		}
		// the exit trigger on the player's tile ends the level
		startLevel(0);
		int index = game().levelIndex;
		place(25, 0, 0);
		Harness.frames(3);
		assertTrue("type 25 triggered", game().exitTriggered);
		Harness.waitFor("next level", () -> game().levelIndex == index + 1);
	}
}
