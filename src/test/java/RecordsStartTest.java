/*
 * Each test method continues from the state the previous one left, so the tests run in name order
 * against one started program. The first writes a saved record before start-up and checks it was
 * read. The next ones answer the sound question with sound off, open and leave the level select,
 * and resize the screen to 320 wide and back. The last exits through the two-step prompt and reads
 * the rank rows back from the record the exit saved.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One run of the program with saved records and sound off: the records read at start, the silent
 * start, Play opening the level select, a screen resized to 320 wide and back, and the two-step exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordsStartTest {
	/**
	 * Three nonzero entries here, which the level select later turns into a maxLevelIndex of 2.
	 */
	static final int[] LEVELS = { 0x8000 | 5, 0x8000 | 7, 0x8000 | 9, 0, 0, 0, 0, 0 };
	static final String[] TAGS = { "ZED", "YAK", "XEN", "WOO", "VIC" };
	static final int[] SCORES = { 900, 800, 700, 600, 550 };

	/**
	 * The extra frame lets the game loop handle the key before the caller asserts on the menu
	 * state.
	 */
	static void press(int key) throws Exception {
		Harness.press(key);
		Harness.frames(1);
	}

	@Test
	public void a_recordsInTheStoreAreLoadedAtStart() throws Exception {
		// The setup runs before the program starts, so the record is already in the store when the
		// program first reads it.
		Harness.start(240, 320, () -> {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The record layout is one language byte, the eight level ints, then five rows of a
			// three-byte tag and an int score.
			out.writeByte(3);
			for (int r : LEVELS) out.writeInt(r);
			for (int i = 0; i < 5; i++) {
				out.write(TAGS[i].getBytes());
				out.writeInt(SCORES[i]);
			}
			RecordStore rs = RecordStore.openRecordStore("", true);
			rs.addRecord(bytes.toByteArray(), 0, bytes.size());
			rs.closeRecordStore();
		});
		Harness.waitFor("sound question", () -> (Boolean) Harness.getStatic(SplashScreen.class, "showingMenu"));
		assertEquals(3, GameScreen.languageIndex);
		assertArrayEquals(LEVELS, GameEngine.levelRecords);
		assertArrayEquals(SCORES, MenuScreen.rankScores);
		for (int i = 0; i < 5; i++) assertEquals(TAGS[i], new String(MenuScreen.rankTags[i]));
	}

	@Test
	public void b_soundOffStartsSilently() throws Exception {
		// At the sound question the right soft key answers with sound off.
		press(Harness.RIGHT_SOFT);
		Harness.waitFor("logo animation", () -> (Integer) Harness.getStatic(SplashScreen.class, "stepIndex") >= 2);
		SplashScreen splash = GameScreen.gameView.stage;
		// The splash may already be gone by now, which counts the same as a closed tune.
		assertNull("splash tune closed", splash == null ? null : Harness.get(splash, "midiPlayer"));
		Harness.waitFor("intro", () -> GameScreen.currentScene instanceof MenuScreen && Harness.menuState() == 16);
		Harness.waitFor("main menu", () -> Harness.menuState() == 2);
		assertFalse(SplashScreen.soundEnabled);
		assertFalse(GameScreen.isMusicEnabled());
		assertNull(Harness.get(Harness.getStatic("musicPlayer"), "player"));
	}

	@Test
	public void c_playOpensTheLevelSelectOfTheLoadedRecords() throws Exception {
		// The state is checked right after the frame in press, with no waiting.
		press(Harness.FIRE);
		assertEquals(8, Harness.menuState());
		assertEquals(2, ((Number) Harness.get(GameScreen.currentScene, "maxLevelIndex")).intValue());
		press(Harness.RIGHT_SOFT);
		assertEquals(2, Harness.menuState());
	}

	@Test
	public void d_screen320WideShowsNoEntryAndHoldsTheGame() throws Exception {
		// A 320-wide screen suspends the view and pauses the game; lastTimeStamp must then stay
		// frozen for the 300 ms sleep.
		Harness.resize(320, 240);
		assertTrue(GameCanvasView.suspended);
		assertTrue(GameScreen.paused);
		long frame = GameScreen.lastTimeStamp;
		Harness.waitFor("NoEntry picture", () -> Harness.getStatic("noEntryImage") != null);
		Thread.sleep(300);
		assertEquals("no updates", frame, GameScreen.lastTimeStamp);
		Harness.resize(240, 320);
		assertFalse(GameCanvasView.suspended);
		Harness.frames(2);
		// After returning to 240 wide, a resume screen is pending, and the left soft key leaves it
		// and unpauses.
		assertTrue("resume screen", GameScreen.pendingScene);
		press(Harness.LEFT_SOFT);
		assertFalse(GameScreen.paused);
		assertEquals(2, Harness.menuState());
	}

	@Test
	public void e_twoStepExitSavesRecords() throws Exception {
		press(Harness.RIGHT_SOFT);
		assertEquals(17, Harness.menuState());
		press(Harness.RIGHT_SOFT);
		assertTrue((Boolean) Harness.get(GameScreen.currentScene, "exitPrompted"));
		// The store is deleted so that whatever is read back can only come from the save at exit,
		// and the changed bottom score shows that the saved ranks are the ones in memory.
		RecordStore.deleteRecordStore("");
		MenuScreen.rankScores[4] = 555;
		Throwable[] thrown = new Throwable[1];
		// The handler catches an exception thrown on any thread after the loop stops.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
		GameScreen.gameView.keyPressed(Harness.RIGHT_SOFT); // the loop ends with it, so no frames are waited
		Harness.waitFor("loop stopped", () -> !(Boolean) Harness.get(GameScreen.gameView, "running"));
		Thread.sleep(500);
		assertNull("the stopped loop is not handed on to run again", thrown[0]);
		DataInputStream in = Harness.savedRecord();
		// Skips 1 + 32 bytes of language and levels, then four full rank rows of 7 bytes (28),
		// then the fifth row's 3-byte tag, which lands on the fifth score.
		in.skipBytes(1 + 8 * 4 + 4 * 7 + 3);
		assertEquals(555, in.readInt());
	}
}
