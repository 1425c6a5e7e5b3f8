/*
 * Checks engine rules directly on one EnemyAi scene built outside the game loop, after
 * Harness.start has set up the emulator's device that the scene's canvas needs. The shared scene
 * gets a 30 by 20 tile map with four empty layers and scroll limits taken from its view size. Each
 * test reads or writes that one map and sets back to zero any tile it fills. Level records are
 * checked through GameEngine's static array, which the record test clears before and after use.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the levels rest on: record packing and the unlocked count, tile collision, camera clamping, effects, rope. */
public class EngineRulesTest {
	/**
	 * Shared by every test in the class, so fields one test sets, such as entities or spawnPoints,
	 * stay set for the tests that follow.
	 */
	static EnemyAi g;

	@BeforeClass
	public static void setUp() throws Exception {
		Harness.start(); // the emulator's device, which the scene's canvas needs
		g = new EnemyAi(0);
		g.mapWidth = 30;
		g.mapHeight = 20;
		g.tileLayers = new byte[4][20][30];
		// The map is 30 * 16 = 480 pixels wide, so the camera may scroll up to 480 minus the view
		// width; the camera test expects that to be 480 - 240.
		g.maxScrollX = 30 * 16 - g.viewWidth;
		g.maxScrollY = 20 * 16 - g.viewHeight;
	}

	@Test
	public void recordsAndUnlockedCount() {
		java.util.Arrays.fill(GameEngine.levelRecords, 0);
		assertEquals(0, GameEngine.getUnlockedLevelCount());
		// 0x8000 marks a slot as reached, so only slot 2 counts here; slot 5 holds coins and items
		// in its upper bits but lacks that bit and is ignored.
		GameEngine.levelRecords[2] = 0x8000 | 7;
		GameEngine.levelRecords[5] = 9 << 24 | 3 << 16 | 0x7FFF; // played figures, but not reached
		assertEquals(2, GameEngine.getUnlockedLevelCount());
		GameEngine.levelRecords[7] = 0x8000;
		assertEquals("highest reached, gaps allowed", 7, GameEngine.getUnlockedLevelCount());
		assertEquals(-1, GameEngine.findLevelIndex(0)); // "bc0", a chapter screen
		assertEquals(3, GameEngine.findLevelIndex(5)); // "lv4"
		java.util.Arrays.fill(GameEngine.levelRecords, 0);
	}

	@Test
	public void tileLookupAndRay() {
		g.tileLayers[1][5][10] = 3;
		g.tileLayers[1][5][12] = 4;
		assertEquals(3, g.tileIdAt(10, 5));
		// Outside the map, tileIdAt reports code 2 (solid), while getTile on the object layer
		// reports 0 there.
		assertEquals("off the map is solid", 2, g.tileIdAt(-1, 5));
		assertEquals(2, g.tileIdAt(30, 0));
		assertEquals("objects: off the map is empty", 0, g.getTile((byte) 3, 0, 20));
		// Pixel row 88 is tile row 5 (88 >> 4), so the ray runs along the row holding the two
		// tiles set above and meets column 10 (pixels 160 to 175) before column 12.
		assertTrue(g.castRay(8, 88, 300, 88, 1, 2, 27));
		assertEquals("first solid tile on the way", 10, g.rayHitTileX);
		assertEquals(5, g.rayHitTileY);
		assertTrue(g.rayHitX >= 160 && g.rayHitX < 176);
		assertFalse("codes outside the range pass", g.castRay(8, 88, 300, 88, 1, 5, 27));
		assertFalse("leaving the map ends the ray", g.castRay(8, 40, -50, 40, 1, 2, 27));
		g.tileLayers[1][5][10] = 0;
		g.tileLayers[1][5][12] = 0;
	}

	@Test
	public void cameraClampsToTheMap() {
		// Values past either end are clamped: -50 gives 0, and 1000 gives 480 - 240 = 240.
		g.scrollHorizontal(-50);
		assertEquals(0, g.cameraX);
		g.scrollHorizontal(100);
		assertEquals(100, g.cameraX);
		g.scrollHorizontal(1000);
		assertEquals(30 * 16 - 240, g.cameraX);
		g.scrollVertical(1000);
		assertEquals(g.maxScrollY, g.cameraY);
		g.scrollVertical(-1000);
		assertEquals(0, g.cameraY);
	}

	@Test
	public void effectListMovesAndExpires() {
		// A pool of three effect slots; entityHead -1 means the list is empty, and the head
		// afterwards is the last effect spawned.
		g.entities = new int[3][16];
		g.entityHead = -1;
		// Speeds are 16.16 fixed point: 65536 moves one pixel right and -131072 two pixels up per
		// update, so one update takes (10, 20) to (11, 18).
		g.spawnEffect(10, 20, 1, 65536, -131072);
		g.spawnEffect(0, 0, 2, 0, 0);
		g.spawnEffect(0, 0, 3, 0, 0);
		g.spawnEffect(0, 0, 4, 0, 0); // list full: dropped
		assertEquals(3, g.entities[g.entityHead][0]);
		g.removeEntity(1, 2); // the middle one
		assertEquals(0, g.entities[1][0]);
		assertEquals(0, g.entities[2][15]);
		g.updateEffects();
		assertEquals(11, g.entities[0][1] >> 16);
		assertEquals(18, g.entities[0][2] >> 16);
		for (int i = 1; i < 20; i++) g.updateEffects();
		assertEquals("expired after 20 frames", -1, g.entityHead);
		assertEquals(0, g.entities[0][0]);
	}

	@Test
	public void ropeHangsFromItsAnchor() {
		// Three header ints, then 8 points of 4 ints each; rope[1] holds the point count, and
		// point k starts at index 3 + 4k.
		int[] rope = new int[3 + 8 * 4];
		rope[1] = 8;
		// From (100, 50) to (170, 50) the 8 points are 10 pixels apart, so point 1 lies at x 110.
		g.initRope(rope, 100, 50, 170, 50);
		assertEquals(110, rope[3 + 4] >> 16);
		assertEquals(100, (rope[2] >> 16));
		int[] p = new int[4];
		// 3 << 15 is 1.5 in 16.16, so the point sits halfway between x 110 and x 120, which gives
		// 115.
		g.ropePointAt(rope, 3 << 15, p); // halfway between points 1 and 2
		assertEquals(115, p[0]);
		int lowest = 0;
		for (int i = 0; i < 100; i++) {
			g.stepRope(rope, 10, true);
			// Indices 31 and 32 are the x and y of point 7, the free end (3 + 7 * 4 = 31).
			int dx = (rope[31] >> 16) - 100, dy = (rope[32] >> 16) - 50;
			lowest = Math.max(lowest, dy);
			assertTrue("holds together", dx * dx + dy * dy < 80 * 80);
		}
		assertEquals("anchor held", 100, rope[3] >> 16);
		assertEquals(50, rope[4] >> 16);
		assertTrue("falls and swings below the anchor", lowest > 60);
		int tipX = rope[31] >> 16;
		g.shiftRope(rope, 65536 * 8, 65536, 7 << 16);
		assertTrue("pushed sideways", (rope[31] >> 16) > tipX + 4);
	}

	@Test
	public void steeringMovesOnOnlyNearTheWaypoint() throws Exception {
		g.spawnPoints = new short[8][2];
		// A tile position of 10 gives a centre at 10 * 16 + 8 = 168 pixels.
		for (short[] p : g.spawnPoints) p[0] = p[1] = 10; // every waypoint's centre is (168, 168)
		short[] npc = new short[14];
		npc[2] = 168 + 40;
		npc[3] = 168 - 40; // up and right of it: the offsets have opposite signs
		java.lang.reflect.Method steer = EnemyAi.class.getDeclaredMethod("steerToward", short[].class, int.class);
		steer.setAccessible(true);
		steer.invoke(g, npc, 1);
		assertEquals("still far away", 0, npc[12]);
		// At most 60 more steps, ending as soon as npc[12] turns to 1, which marks the waypoint as
		// reached.
		for (int i = 0; i < 60 && npc[12] == 0; i++) steer.invoke(g, npc, 1);
		assertEquals(1, npc[12]);
		assertTrue("reached", Math.abs(npc[2] - 168) < 8 && Math.abs(npc[3] - 168) < 8);
	}
}
