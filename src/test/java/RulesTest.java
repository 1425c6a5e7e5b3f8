/*
 * Starts the program once on a 320-wide screen and keeps it suspended, then calls its static
 * helpers and classes directly. The tests cover fixed-point maths and angles, line-rectangle hits,
 * text lookup and splitting, multi-tap name input driven by tap, rank insertion reached through
 * reflection, sprite animation timing, named boxes and bounds, and word wrapping in the bitmap
 * font. The multi-tap and rank tests share the text input and score statics, and the multi-tap
 * test switches text input off again when it ends.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program started on a 320-wide screen: it shows the NoEntry picture and its loop updates
 * nothing, so the rules below run on the loaded program without the loop reading keys meanwhile.
 */
public class RulesTest {
	@BeforeClass
	public static void startWide() throws Exception {
		// No record-store setup, so the program starts with its default records.
		Harness.start(320, 240, null);
		Harness.waitFor("sound question", () -> (Boolean) Harness.getStatic(SplashScreen.class, "showingMenu"));
		Harness.press(Harness.RIGHT_SOFT);
		// A loadingDepth of 0 means the menu has finished loading, so no loading step is still
		// running while the tests use the menu's data.
		Harness.waitFor("menu loaded", () -> GameScreen.currentScene instanceof MenuScreen && Harness.menuState() == 16
				&& GameScreen.loadingDepth == 0);
	}

	@Test
	public void wideScreenShowsNoEntryInsteadOfTheGame() throws Exception {
		assertTrue(GameCanvasView.suspended);
		Thread.sleep(200);
		int[] sign = new int[1];
		// The screen pixel checked below is the picture's pixel at (70, 70) drawn with its corner
		// at (90, 50), so the picture must appear at that offset on a white background.
		Image.createImage("/NoEntry.png").getRGB(sign, 0, 1, 70, 70, 1, 1);
		assertEquals(0xffffff, Harness.pixel(5, 5));
		assertEquals(sign[0] & 0xffffff, Harness.pixel(90 + 70, 50 + 70));
		// The timestamp is still 0 because no game update has run since start.
		assertEquals("no game updates", 0, GameScreen.lastTimeStamp);
	}

	@Test
	public void splashEndsWithSoundOnAndNoTune() throws Exception {
		java.lang.reflect.Constructor<SplashScreen> make = SplashScreen.class.getDeclaredConstructor(GameCanvasView.class);
		make.setAccessible(true);
		// A fresh splash over the running view, built through its non-public constructor.
		SplashScreen splash = make.newInstance(GameScreen.gameView);
		java.lang.reflect.Field player = Harness.field(SplashScreen.class, "midiPlayer");
		((javax.microedition.media.Player) player.get(splash)).close();
		player.set(splash, null); // as when the tune cannot be loaded
		SplashScreen.soundEnabled = true;
		try {
			splash.run(); // the splash has played already, so this goes on to release its resources
		} finally {
			// Restored in finally so later tests still see sound off.
			SplashScreen.soundEnabled = false;
		}
	}

	@Test
	public void fixedPointAndAngles() {
		int one = 1 << 16;
		// Values are 16.16 fixed point, with one = 65536; for example 3 × −0.5 gives −1.5, that is
		// −98304.
		assertEquals(-3 * one / 2, GameScreen.fixedMultiply(3 * one, -one / 2));
		assertEquals(5 * one, GameScreen.fixedMultiply(-5 * one / 2, -2 * one));
		assertEquals(one / 3, GameScreen.fixedDivide(one, 3 * one));
		assertEquals(-3 * one / 2, GameScreen.fixedDivide(-6 * one, 4 * one));
		assertEquals(one, GameScreen.cosFixed(0)); // cos 0
		assertEquals(-one, GameScreen.cosFixed(180));
		assertEquals(0, GameScreen.sinFixed(0)); // sin 0
		// Angles are in degrees: sin 30 comes out exactly as one / 2 = 32768.
		assertEquals(one / 2, GameScreen.sinFixed(30));
		assertEquals(one, GameScreen.sinFixed(90));
		assertEquals(-one, GameScreen.sinFixed(270));
		// The angle is measured from the second argument's axis: (one, 0) gives 90, (0, 8·one)
		// gives about 0 within one / 1000, and negative first arguments give negative angles.
		assertEquals(45 * one, GameScreen.angleFixed(one, one));
		assertEquals(90 * one, GameScreen.angleFixed(one, 0));
		assertEquals(135 * one, GameScreen.angleFixed(one, -one));
		assertEquals(-135 * one, GameScreen.angleFixed(-one, -one));
		assertEquals(0, GameScreen.angleFixed(0, 8 * one), one / 1000);
	}

	@Test
	public void lineAgainstRectangle() throws Exception {
		// A horizontal line at y = 5 from x = −10 first meets the box at its left edge, so the hit
		// point is (0, 5).
		assertTrue(GameScreen.lineIntersectsRect(-10, 5, 30, 5, 0, 0, 10, 10));
		assertEquals(0, Harness.getStatic("hitX"));
		assertEquals(5, Harness.getStatic("hitY"));
		// Running upward from y = 20, the line first meets the bottom edge, y = 10.
		assertTrue(GameScreen.lineIntersectsRect(5, 20, 5, 5, 0, 0, 10, 10));
		assertEquals(10, Harness.getStatic("hitY"));
		// The line y = −x − 5 crosses x = 0 at y = −5, above the box, so it misses even though the
		// two bounding boxes overlap.
		assertFalse("boxes overlap, the line passes the corner", GameScreen.lineIntersectsRect(-10, 5, 5, -10, 0, 0, 10, 10));
		assertFalse(GameScreen.lineIntersectsRect(20, 0, 30, 10, 0, 0, 10, 10));
	}

	@Test
	public void textLookupAndSplitting() {
		// Entry 1 of the file, split into parts; part 0 is "Play" and part 11 is "Yes".
		StringBuffer[] items = GameScreen.getTextParts("m.cxt", 1);
		assertTrue(items.length >= 32);
		assertEquals("Yes", items[11].toString());
		assertEquals("Play", items[0].toString());
		StringBuffer[] stages = GameScreen.getTextParts("t.cxt", 1);
		assertTrue(stages[1].toString().startsWith("Stage 2"));
		assertTrue("line breaks inside a part stay", stages[1].toString().indexOf('\n') > 0);
		StringBuffer[] rogues = GameScreen.getTextParts("m.cxt", 4);
		assertEquals(6, rogues.length);
		assertEquals('T', rogues[1].charAt(0)); // no leading line break after '|'
		assertEquals(GameScreen.getText("h.cxt", 1).toString(), GameScreen.getTextParts("h.cxt", 1)[0].toString());
		// A missing entry gives blank text and a single part, and a missing file gives empty text.
		assertEquals("", GameScreen.getText("m.cxt", 99).toString().trim());
		assertEquals(1, GameScreen.getTextParts("m.cxt", 99).length);
		assertEquals(0, GameScreen.getText("none.cxt", 1).length());
	}

	/** A key press and release, each followed by one key poll and one text input step. */
	static void tap(int keyCode) throws Exception {
		// The game action is recorded in MicroEmulator's key state as well as sent as a key event,
		// so that updateKeys sees both the action and the key code; each edge is followed by one
		// key poll and one text step.
		GameCanvasView view = GameScreen.gameView;
		int action = view.getGameAction(keyCode);
		org.microemu.GameCanvasKeyAccess access = org.microemu.MIDletBridge.getGameCanvasKeyAccess(view);
		if (action != 0) access.recordKeyPressed(view, action);
		view.keyPressed(keyCode);
		GameScreen.updateKeys();
		GameScreen.updateTextInput();
		if (action != 0) access.recordKeyReleased(view, action);
		view.keyReleased(keyCode);
		GameScreen.updateKeys();
		GameScreen.updateTextInput();
	}

	@Test
	public void multiTapTextInput() throws Exception {
		byte[] name = new byte[3];
		GameScreen.setTextBuffer(name);
		// The first tap of key 2 types A and the second turns it into B.
		tap('2');
		tap('2');
		assertEquals("B", new String(name, 0, 1));
		tap('2');
		tap('2');
		// Four taps go A, B, C and back to A.
		assertEquals("cycles back", "A", new String(name, 0, 1));
		tap('4'); // another key starts the next letter; 4 types, it does not delete
		assertEquals("AG", new String(name, 0, 2));
		// The cursor is on the G that was just typed, at position 1.
		assertEquals(1, GameScreen.getTextPos());
		// Thirty idle text steps with no key press move the cursor on from 1 to 2.
		for (int i = 0; i < 30; i++) GameScreen.updateTextInput();
		assertEquals("idle advances", 2, GameScreen.getTextPos());
		// Five taps of 7 go P, Q, R, S and back to P.
		for (int i = 0; i < 5; i++) tap('7');
		assertEquals("AGP", new String(name));
		tap('9');
		// In the last slot a different key replaces the letter instead of moving on.
		assertEquals("last slot is replaced", "AGW", new String(name));
		// The first LEFT clears the current slot in place, and the second steps back to position 1
		// and clears that slot too.
		tap(Harness.LEFT);
		assertEquals(0, name[2]);
		tap(Harness.LEFT);
		assertEquals(1, GameScreen.getTextPos());
		assertArrayEquals(new byte[] { 'A', 0, 0 }, name);
		// Switching text input off keeps the later tests from typing into this buffer.
		GameScreen.textInputActive = false;
	}

	@Test
	public void rankInsertionPutsATieBelow() throws Exception {
		int[] shown = (int[]) Harness.getStatic(MenuScreen.class, "currentScores");
		byte[][] names = (byte[][]) Harness.getStatic(MenuScreen.class, "rankInitials");
		// The default table is 500, 400, 300, 200, 100, as the asserts show. A score of 300 goes
		// below the existing 300, at row 3, so 200 moves down and 100 drops off; the old row 3
		// name moves to row 4 and row 3 is left blank for entry.
		assertEquals(3, enterNameEntry(300));
		assertArrayEquals(new int[] { 500, 400, 300, 300, 200 }, shown);
		assertArrayEquals(new byte[3], names[3]);
		assertEquals("PEN", new String(names[4]));
		// Each call starts again from rankScores, which these entries never change, so 501 takes
		// row 0 over the unchanged table.
		assertEquals(0, enterNameEntry(501));
		assertArrayEquals(new int[] { 501, 500, 400, 300, 200 }, shown);
		// A score of 100 ties the last row, goes below it and falls off the table, so there is no
		// rank (−1) and the menu stays in state 10.
		assertEquals(-1, enterNameEntry(100));
		assertArrayEquals(MenuScreen.rankScores, shown);
	}

	/** Enters name entry (state 11) on a fresh menu with the given score; returns the new rank's row. */
	static int enterNameEntry(int score) throws Exception {
		// A fresh menu for each call; setState then does the rank check for state 11.
		MenuScreen m = new MenuScreen((byte) 11);
		GameEngine.score = score;
		java.lang.reflect.Method setState = MenuScreen.class.getDeclaredMethod("setState", byte.class);
		setState.setAccessible(true);
		setState.invoke(m, (byte) 11);
		assertEquals(score > 100 ? 11 : 10, ((Byte) Harness.get(m, "state")).intValue());
		return (Integer) Harness.get(m, "newRankIndex");
	}

	@Test
	public void animatorLoopOnceAndReverse() throws Exception {
		SpriteSet set = SpriteSet.load("rogues.csa3");
		SpriteAnimator a = new SpriteAnimator(set);
		int seq = 1, frames = set.getFrameCount(seq);
		assertTrue(frames > 1);
		// Starting forward puts the animation on frame 0 and it stops on the last frame; a second
		// argument of 2 doubles the number of updates, and a third argument of −1 starts on the
		// last frame and runs back to 0.
		a.start(seq, 1, 1);
		assertEquals(0, frame(a));
		int updates = run(a);
		assertEquals(frames - 1, frame(a));
		a.start(seq, 2, 1);
		assertEquals("twice as long", 2 * updates, run(a));
		a.start(seq, 1, -1);
		assertEquals(frames - 1, frame(a));
		run(a);
		assertEquals(0, frame(a));
		// With −1 as the second argument the animation never finishes, and starting the same loop
		// again keeps its current frame.
		a.start(seq, -1, 1);
		for (int i = 0; i < 3 * updates; i++) a.update();
		assertFalse("loops", a.isFinished());
		int at = frame(a);
		a.start(seq, -1, 1);
		assertEquals("a running loop is not restarted", at, frame(a));
		// frames with delays 1, 2, 3, ... show for that many updates each
		java.lang.reflect.Method op = SpriteSet.class.getDeclaredMethod("resolveOffset", int.class, int.class);
		op.setAccessible(true);
		byte[] data = (byte[]) Harness.get(set, "data");
		// The byte after each frame's offset is that frame's delay, and it is set to f + 1; the
		// total is then 1 + 2 + … + frames, for example 10 updates for 4 frames.
		for (int f = 0; f < frames; f++) data[(Integer) op.invoke(set, seq, f) + 1] = (byte) (f + 1);
		a.start(seq, 1, 1);
		assertEquals(frames * (frames + 1) / 2, run(a));
	}

	static int frame(SpriteAnimator a) throws Exception {
		return ((Number) Harness.get(a, "currentFrame")).intValue();
	}

	/** Updates until the animation stops; returns the number of updates. */
	static int run(SpriteAnimator a) {
		int n = 0;
		while (!a.isFinished() && n < 10000) {
			a.update();
			n++;
		}
		assertTrue(a.isFinished());
		return n;
	}

	@Test
	public void namedBoxLookup() throws Exception {
		SpriteSet set = SpriteSet.load("rogues.csa3");
		short[] text = set.getBoxNamed(0, 0, "text", new short[4]);
		short[] bounds = set.getBoxNamed(0, 0, "bounds", new short[4]);
		assertTrue(text[2] > 0 && text[3] > 0);
		assertTrue("text inside bounds", text[0] >= bounds[0] && text[1] >= bounds[1]
				&& text[0] + text[2] <= bounds[0] + bounds[2] && text[1] + text[3] <= bounds[1] + bounds[3]);
		assertFalse(text[2] == bounds[2] && text[3] == bounds[3]);
		// "tex" finds nothing, so a box name must match in full, not as a prefix.
		assertNull(set.getBoxNamed(0, 0, "tex", new short[4]));
		assertNull(set.getBoxNamed(0, 0, "nothing", new short[4]));
		// one line op drawn from (10, 10) back to (2, 4)
		Harness.field(SpriteSet.class, "offsets").set(set, new short[] { 0 });
		// The bounds of a single line from (10, 10) to (2, 4) are x 2, y 4, width 10 − 2 = 8 and
		// height 10 − 4 = 6.
		Harness.field(SpriteSet.class, "data").set(set, new byte[] { 1, 0, 4, 0, 1, 1, 8, 10, 10, 2, 4, 0, 0, 0 });
		assertArrayEquals(new short[] { 2, 4, 8, 6 }, set.getBounds(0, 0, new short[4]));
	}

	@Test
	public void fontWrapsWordsAtTheWidth() throws Exception {
		BitmapFont font = GameScreen.fontRenderer;
		int w = font.measureWidth("a");
		assertTrue(w > 0);
		StringBuffer out = new StringBuffer();
		assertEquals(1, font.wrapWords(out, new StringBuffer("aaa bbb ccc"), 100));
		assertEquals("aaa bbb ccc", out.toString());
		// The double space still counts as one break, and the width fits two words on a line but
		// not three.
		assertEquals(3, font.wrapWords(out, new StringBuffer("aaa  bbb ccc"), 3 * w + 10 + 3 * w));
		assertEquals("aaa\nbbb\nccc", out.toString());
		// A word can break right after its hyphen.
		assertEquals(2, font.wrapWords(out, new StringBuffer("ab-cd"), 4 * w));
		assertEquals("ab-\ncd", out.toString());
		// Each line holds its start index, end index and width: "aaa bbb" is indices 0 to 6 at six
		// letters plus 8.
		short[][] lines = font.layoutLines(Image.createImage(240, 60).getGraphics(), "aaa bbb ccc", 0, 0, 14 + 7 * w + 8, 60, 0);
		assertEquals(2, lines.length);
		assertArrayEquals(new short[] { 0, 6, (short) (6 * w + 8) }, lines[0]);
		// The second line starts at index 8, after the space at 7 where the line broke.
		assertEquals("break space skipped", 8, lines[1][0]);
		// The 200 width fits the whole text, so the only break is at the newline and the second
		// line starts after it at index 8.
		lines = font.layoutLines(Image.createImage(240, 60).getGraphics(), "aaa bbb\nccc", 0, 0, 200, 60, 0);
		assertEquals("a line ended by its newline is not broken at its space", 2, lines.length);
		assertEquals(8, lines[1][0]);
	}
}
