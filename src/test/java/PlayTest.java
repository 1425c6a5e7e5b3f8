import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 9, in the second level: shooting without and with ammo, crouch, jump, pickups, checkpoint,
 * the punch/kick combo on a guard, hook and rope swing, damage on spikes, death, respawn, lives
 * and game over.
 */
public class PlayTest {
	static final int KEY1 = 49;

	/** Lit pixels of the screen in the rectangle. */
	static int ink(int x0, int y0, int x1, int y1) throws Exception {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (Harness.pixel(x, y) != 0) n++;
		return n;
	}

	/** The lives count as the HUD picture holds it, right of the icon and left of the health bar. */
	static int[] livesShown(EnemyAi g) throws Exception {
		int[] rgb = new int[38 * 16];
		Harness.onGameThread(() -> ((javax.microedition.lcdui.Image) g.hudImage).getRGB(rgb, 0, 38, 22, 0, 38, 16));
		return rgb;
	}

	@Test
	public void playSecondLevel() throws Exception {
		EnemyAi g = Levels.playSecondLevel();
		assertEquals(32, g.playerX);


		// the guard on the left: three quick hits, the third a kick
		int score = GameEngine.score;
		long end = System.currentTimeMillis() + 30000;
		boolean kicked = false;
		while (!(kicked && GameEngine.score >= score + 100) && System.currentTimeMillis() < end) {
			Harness.hold(Harness.LEFT, 1);
			Harness.frames(1);
			kicked |= g.comboCount == 3;
		}
		assertTrue("combo ended in a kick", kicked);
		assertTrue("guard beaten", GameEngine.score >= score + 100);

		Harness.waitFor("combo over", () -> g.actionState == 0);
		// no ammo: the weak shot (id 32) and nothing used up
		Harness.press(KEY1);
		assertEquals(15, g.actionState);
		assertEquals(32, g.playerAttack[0]);
		assertEquals(0, g.ammo);
		Harness.waitFor("shot gone", () -> g.playerAttack == null && g.actionState == 0);

		Harness.hold(Harness.DOWN, 5);
		assertTrue("crouching", g.crouching);
		Harness.waitFor("stand", () -> g.actionState == 0);
		Levels.tap(Harness.UP);
		assertTrue("jumping up", g.actionState == 1 && g.velocityY < 0 && g.playerY < 399);
		Harness.waitFor("landed", () -> g.actionState == 0 && g.playerY == 399);

		// pickups: a life, two ammo packs (capped at 9); health is full, so that one stays
		Levels.runRightUntil("pickups", () -> g.playerX >= 124);
		Harness.waitFor("pickups", () -> g.ammo == 9);
		assertEquals(4, g.livesLeft);
		assertEquals(39, g.weaponType);
		assertEquals("checkpoint", 3, g.respawnTileX);
		assertTrue("HUD: lives and score", ink(22, 0, 50, 14) > 0 && ink(190, 0, 240, 14) > 0);
		assertTrue("HUD: health and ammo", ink(60, 6, 100, 14) > 0 && ink(22, 16, 50, 30) > 0);

		// a shot with ammo
		Harness.waitFor("ready", () -> g.playerAttack == null && g.actionState == 0);
		Levels.tap(KEY1);
		assertEquals(8, g.ammo);
		assertEquals(39, g.playerAttack[0]);
		Harness.waitFor("ready", () -> g.actionState == 0 && g.velocityX == 0);

		// the hook catches the anchor above the spikes; the player swings, then lets go
		Levels.tap(Harness.FIRE);
		Harness.waitFor("hooked", () -> g.actionState == 8);
		assertTrue(g.ropeAttached && g.ropeVisible);
		int low = g.playerX, high = g.playerX;
		for (int i = 0; i < 40; i++) {
			Harness.hold(i < 20 ? Harness.RIGHT : Harness.LEFT, 2);
			low = Math.min(low, g.playerX);
			high = Math.max(high, g.playerX);
		}
		assertTrue("swings " + low + ".." + high, high - low > 16);
		assertTrue("hangs below the hook", g.playerY - 48 > g.hookY);
		Levels.tap(Harness.FIRE);
		assertTrue("let go", g.actionState != 8 && !g.ropeVisible);

		// spikes: hurt until dead, a life lost, back at the checkpoint
		for (long end3 = System.currentTimeMillis() + 60000; g.actionState < 10; Harness.hold(g.playerX < 256 ? Harness.RIGHT : Harness.LEFT, 5))
			assertTrue("dead on the spikes", System.currentTimeMillis() < end3);
		assertTrue("hurt", g.health < 5);
		Harness.waitFor("dead", () -> g.actionState == 11);
		Harness.waitFor("respawned", () -> g.gameState == 1 && g.actionState == 0);
		assertEquals(3, g.livesLeft);
		assertEquals(5, g.health);
		assertTrue("a checkpoint reached", g.respawnTileX == 3 || g.respawnTileX == 23);
		assertEquals("back at it", g.respawnTileX << 4, g.playerX);
		assertTrue(g.invulnerableTimer > 0);

		// the last life: game over, then the rank screen
		Harness.field(GameEngine.class, "livesLeft").set(g, 0);
		GameEngine.hudDirty = 1;
		Harness.frames(2);
		int[] noLives = livesShown(g);
		for (long end2 = System.currentTimeMillis() + 60000; g.actionState < 10; Harness.hold(g.playerX < 256 ? Harness.RIGHT : Harness.LEFT, 5))
				assertTrue("death", System.currentTimeMillis() < end2);
		Harness.waitFor("game over", () -> g.gameState == 3);
		assertEquals(-1, g.livesLeft);
		assertArrayEquals("the HUD shows x0", noLives, livesShown(g));
		Harness.waitFor("name entry", () -> GameScreen.currentScene instanceof MenuScreen && Harness.menuState() == 11);
	}
}
