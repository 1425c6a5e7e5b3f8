/*
 * Boots the emulator with the Cheat attribute set, steps from the sound prompt through the intro
 * to the main menu, then checks that the level select reaches slot 7 and that starting it loads
 * the last map.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 15: the "Cheat" application property unlocks every level in the level select. */
public class CheatTest {
	@Test
	public void cheatPropertyUnlocksEveryLevel() throws Exception {
		Harness.start(240, 320, () -> {
			Object emulator = org.microemu.MIDletBridge.getMicroEmulator();
			((java.util.jar.Manifest) Harness.get(emulator, "jad")).getMainAttributes().putValue("Cheat", "TRUE");
		});
		Harness.waitFor("sound prompt", () -> (Boolean) Harness.getStatic(SplashScreen.class, "showingMenu"));
		Harness.press(Harness.RIGHT_SOFT);
		Harness.waitFor("intro", () -> GameScreen.currentScene instanceof MenuScreen && Harness.menuState() == 16);
		Harness.waitFor("main menu", () -> Harness.menuState() == 2);
		assertTrue(MenuScreen.allUnlocked);
		// Gives slot 1 only the reached bit (0x8000), with no item or coin counts.
		GameEngine.levelRecords[1] = 0x8000;
		Harness.press(Harness.FIRE);
		assertEquals("level select", 8, Harness.menuState());
		assertEquals(7, ((Number) Harness.get(GameScreen.currentScene, "maxLevelIndex")).intValue());
		// Slot 7 maps through levelStartIndex[7] = 11 to levelNames[11], "lv8", the final entry.
		EnemyAi game = Levels.startSlot(7);
		assertEquals("the last level", "lv8", GameEngine.levelNames[game.levelIndex]);
		assertTrue(game.isLastLevel);
	}
}
