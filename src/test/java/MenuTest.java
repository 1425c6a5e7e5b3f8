/*
 * Walks through the menus in one run of the program with sound on. JUnit runs the methods in name
 * order, and each test starts from the main menu and selection that the one before it left. The
 * static menu, set in the first test, is read by the field helper. The requests list gathers the
 * emulator's reports of URLs asked to open, so tests can count platform requests. The last test
 * deletes the record store and checks that leaving through the exit prompt saves again.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus with sound on, in one run of the program: start, main menu, options, help and about,
 * high scores, rogues gallery, pause and resume, and the exit prompt's portal entry last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * Set in the first test; field() reads this one instance for every later test.
	 */
	static MenuScreen menu;
	/** URLs the emulator was asked to open (its headless runner reports each as a message). */
	static final List<String> requests = new ArrayList<String>();

	static boolean musicPlaying() throws Exception {
		// Music counts as playing only while the music player's inner Player is in the STARTED
		// state.
		Player p = (Player) Harness.get(Harness.getStatic("musicPlayer"), "player");
		return p != null && p.getState() == Player.STARTED;
	}

	/** A key press and release, then one more full update, so a following press is a new one. */
	static void press(int key) throws Exception {
		Harness.press(key);
		Harness.frames(1);
	}

	static int field(String name) throws Exception {
		return ((Number) Harness.get(menu, name)).intValue();
	}

	/** Selects item i of the main menu with up/down and opens it with fire. */
	static void open(int item) throws Exception {
		// Up to three right-soft presses return to the main menu (state 2) if an earlier test
		// stopped inside a submenu.
		for (int n = 0; n < 3 && Harness.menuState() != 2; n++) press(Harness.RIGHT_SOFT); // after a failed test
		assertEquals(2, Harness.menuState());
		// At most seven steps, each moving one item toward the target.
		for (int n = 0; n < 7 && field("selectedIndex") != item; n++)
			press(field("selectedIndex") < item ? Harness.DOWN : Harness.UP);
		press(Harness.FIRE);
	}

	static void back() throws Exception {
		press(Harness.RIGHT_SOFT);
		assertEquals(2, Harness.menuState());
	}

	@Test
	public void a_startWithSoundShowsLogoIntroAndMenu() throws Exception {
		// Keeps only the message texts that mention a URL; the waits below read the list under the
		// same lock.
		org.microemu.app.ui.Message.addListener((level, title, text, t) -> {
			synchronized (requests) { if (text.contains("URL")) requests.add(text); }
		});
		Harness.start();
		Harness.waitFor("sound question", () -> (Boolean) Harness.getStatic(SplashScreen.class, "showingMenu"));
		assertEquals(1, Harness.getStatic(SplashScreen.class, "screenState"));
		assertNotNull(GameScreen.gameView.stage);
		assertFalse(GameScreen.isMusicEnabled());
		press(Harness.LEFT_SOFT);
		Harness.waitFor("splash tune", () -> {
			SplashScreen s = GameScreen.gameView.stage;
			Player p = s == null ? null : (Player) Harness.get(s, "midiPlayer");
			return p != null && p.getState() == Player.STARTED;
		});
		assertTrue(SplashScreen.soundEnabled);
		assertTrue(GameScreen.isMusicEnabled());
		Harness.waitFor("intro", () -> GameScreen.currentScene instanceof MenuScreen && Harness.menuState() == 16);
		assertNull(GameScreen.gameView.stage);
		// The splash has finished by the time the intro runs.
		assertEquals(34, Harness.getStatic(SplashScreen.class, "stepIndex"));
		menu = (MenuScreen) GameScreen.currentScene;
		BitSet phases = new BitSet();
		Harness.waitFor("main menu", () -> {
			// Records each cgPhase seen while waiting, so the count below is the number of
			// distinct intro phases shown.
			phases.set(field("cgPhase"));
			return Harness.menuState() == 2;
		});
		assertEquals("intro phases", 7, phases.cardinality());
		assertEquals(0, field("selectedIndex"));
		assertTrue(musicPlaying());
	}

	@Test
	public void b_mainMenuMovesOverSevenItemsAndOpensEach() throws Exception {
		// Seven downs from item 0: the index stops at 6 rather than wrapping.
		for (int i = 1; i <= 7; i++) {
			press(Harness.DOWN);
			assertEquals(Math.min(i, 6), field("selectedIndex"));
		}
		// Maps each item to the menu state it opens; item 0 is not opened here, and item 1 is
		// tested apart because it opens no state.
		int[] opens = { -1, 2, 3, 10, 12, 5, 4 };
		for (int i = 6; i >= 2; i--) {
			open(i);
			assertEquals(opens[i], Harness.menuState());
			back();
		}
		open(1);
		// Opening item 1 issues a platform request, which the listener records, and leaves the
		// menu in state 2.
		Harness.waitFor("platform request", () -> { synchronized (requests) { return requests.size() == 1; } });
		assertTrue(requests.get(0).contains("http://portal.example/"));
		assertEquals(2, Harness.menuState());
		press(Harness.UP);
		press(Harness.UP);
		assertEquals(0, field("selectedIndex"));
	}

	@Test
	public void c_optionsToggleSoundAndResetRecords() throws Exception {
		// Fire on the first option toggles music off and then on, stopping and restarting the
		// player.
		open(2);
		press(Harness.FIRE);
		assertFalse(GameScreen.isMusicEnabled());
		assertFalse(musicPlaying());
		press(Harness.FIRE);
		assertTrue(GameScreen.isMusicEnabled());
		assertTrue(musicPlaying());

		// Values that only the reset can clear, so the checks below show whether it ran.
		GameEngine.levelRecords[2] = 0x8000 | 77;
		MenuScreen.rankScores[0] = 999;
		MenuScreen.rankTags[0][0] = 'Q';
		press(Harness.DOWN);
		press(Harness.FIRE);
		assertEquals(6, Harness.menuState());
		press(Harness.FIRE); // the top row, "No", goes back
		assertEquals(3, Harness.menuState());
		assertEquals(999, MenuScreen.rankScores[0]);
		// Down to the reset item, fire, then down to the second row of the prompt and fire to
		// confirm.
		press(Harness.DOWN);
		press(Harness.FIRE);
		press(Harness.DOWN);
		press(Harness.FIRE);
		Harness.waitFor("options again", () -> Harness.menuState() == 3);
		assertArrayEquals(new int[8], GameEngine.levelRecords);
		assertArrayEquals(new int[] { 500, 400, 300, 200, 100 }, MenuScreen.rankScores);
		assertEquals("BAT", new String(MenuScreen.rankTags[0]));
		// Record layout: the language byte, eight slot ints, then rank 0's 3-byte tag and its
		// score.
		DataInputStream in = Harness.savedRecord();
		assertEquals(GameScreen.languageIndex, in.readByte());
		for (int i = 0; i < 8; i++) assertEquals(0, in.readInt());
		byte[] tag = new byte[3];
		in.readFully(tag);
		assertEquals("BAT", new String(tag));
		assertEquals(500, in.readInt());
		back();
	}

	/** Holds a key n frames and returns the scroll field afterwards. */
	static int scroll(int key, int n, String name) throws Exception {
		Harness.hold(key, n);
		return field(name);
	}

	@Test
	public void d_helpAndAboutScroll() throws Exception {
		open(5);
		Harness.frames(2);
		// Holding a key for more frames than the scroll range shows that scrolling stops at each
		// end.
		int max = field("totalLines") - field("visibleRows");
		assertTrue("help is longer than the screen", max > 0);
		assertEquals(max, scroll(Harness.DOWN, max + 5, "scrollPosition"));
		assertEquals(0, scroll(Harness.UP, max + 5, "scrollPosition"));
		back();
		open(6);
		Harness.frames(2);
		// The about text may fit on screen, so its range is held at zero or above.
		int maxAbout = Math.max(0, field("lineCount") - field("visibleRows"));
		assertEquals(maxAbout, scroll(Harness.DOWN, maxAbout + 5, "scrollIndex"));
		assertEquals(0, scroll(Harness.UP, maxAbout + 5, "scrollIndex"));
		back();
	}

	@Test
	public void e_highScoreTableShowsSavedRanks() throws Exception {
		MenuScreen.rankScores[1] = 450;
		MenuScreen.rankTags[1] = "ACE".getBytes();
		// Set so the check below shows that opening the table clears it.
		GameEngine.newHighScore = true;
		open(3);
		Harness.frames(2);
		int[] shown = (int[]) Harness.getStatic(MenuScreen.class, "currentScores");
		byte[][] names = (byte[][]) Harness.getStatic(MenuScreen.class, "rankInitials");
		assertArrayEquals(new int[] { 500, 450, 300, 200, 100 }, shown);
		assertEquals("ACE", new String(names[1]));
		assertFalse("shown", GameEngine.newHighScore);
		// A key press on this screen leaves the shown name unchanged.
		press(50); // no name entry here
		assertEquals("ACE", new String(names[1]));
		back();
	}

	@Test
	public void f_roguesGalleryTurnsPagesAndScrolls() throws Exception {
		open(4);
		assertEquals(0, field("pageIndex"));
		SpriteAnimator sprite = (SpriteAnimator) Harness.get(menu, "rogueSprite");
		// Left on the first page does nothing.
		press(Harness.LEFT);
		assertEquals(0, field("pageIndex"));
		// Six rights but the index stops at 5; each waits for the page animation to finish and the
		// scroll direction to return to 0.
		for (int page = 1; page <= 6; page++) {
			press(Harness.RIGHT);
			Harness.waitFor("page turned", () -> sprite.isFinished() && field("scrollDirection") == 0);
			assertEquals(Math.min(page, 5), field("pageIndex"));
		}
		press(Harness.LEFT);
		assertEquals(-1, field("scrollDirection"));
		// A second left during the turn is dropped, so the page goes from 5 to 4 only.
		press(Harness.LEFT); // ignored while the page turns
		Harness.waitFor("page turned back", () -> sprite.isFinished() && field("scrollDirection") == 0);
		assertEquals(4, field("pageIndex"));
		int max = Math.max(0, field("totalTextLines") - field("visibleRows"));
		assertEquals(max, scroll(Harness.DOWN, max + 5, "lineScroll"));
		assertEquals(0, scroll(Harness.UP, max + 5, "lineScroll"));
		press(Harness.RIGHT);
		assertEquals(5, field("pageIndex"));
		back();
	}

	@Test
	public void g_hiddenCanvasPausesAndLeftSoftKeyResumes() throws Exception {
		assertTrue(musicPlaying());
		// Hiding the canvas pauses the game and stops the music, and showing it again only marks a
		// scene as pending until the player resumes.
		GameScreen.gameView.hideNotify();
		assertTrue(GameScreen.paused);
		assertFalse(musicPlaying());
		GameScreen.gameView.showNotify();
		assertTrue(GameScreen.pendingScene);
		Harness.frames(2);
		assertTrue(GameScreen.gameStarted);
		// Both sampled pixels are black on the resume screen.
		assertEquals("resume screen", 0, Harness.pixel(120, 200) | Harness.pixel(10, 10));
		assertFalse(musicPlaying());
		press(Harness.LEFT_SOFT);
		assertFalse(GameScreen.paused);
		assertFalse(GameScreen.pendingScene);
		assertTrue(musicPlaying());
		assertEquals(2, Harness.menuState());
		// The selection made by open(4) in the gallery test is still there after resuming.
		assertEquals(4, field("selectedIndex"));
	}

	@Test
	public void h_exitPromptPortalEntrySavesAndExits() throws Exception {
		// Right soft on the main menu opens the exit prompt (state 17), and left soft cancels it.
		press(Harness.RIGHT_SOFT);
		assertEquals(17, Harness.menuState());
		press(Harness.LEFT_SOFT);
		assertEquals(2, Harness.menuState());
		press(Harness.RIGHT_SOFT);
		press(Harness.RIGHT_SOFT);
		assertTrue((Boolean) Harness.get(menu, "exitPrompted"));
		// Deleting the store means the record read below can only come from the save made on the
		// way out.
		javax.microedition.rms.RecordStore.deleteRecordStore("");
		GameEngine.levelRecords[5] = 0x8000 | 1234;
		// Sent straight to the view, since Harness.press would wait for frames of a loop that
		// stops here.
		GameScreen.gameView.keyPressed(Harness.LEFT_SOFT); // the loop ends with it, so no frames are waited
		Harness.waitFor("portal request", () -> { synchronized (requests) { return requests.size() == 2; } });
		Harness.waitFor("loop stopped", () -> !(Boolean) Harness.get(GameScreen.gameView, "running"));
		DataInputStream in = Harness.savedRecord();
		in.readByte();
		// Skips the language byte and slots 0 to 4 to reach slot 5.
		for (int i = 0; i < 5; i++) in.readInt();
		assertEquals(0x8000 | 1234, in.readInt());
	}
}
