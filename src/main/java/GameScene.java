import javax.microedition.lcdui.Graphics;

/**
 * Abstract base class for game scenes (screens).
 * Manages the scene lifecycle (enter/exit) and lock depth.
 */

public abstract class GameScene extends GameScreen {
	protected boolean pauseOnHide = true;
	protected boolean started = false;
	public int pendingId = -1;

	/// run one frame of scene logic
	public final void update() {
		onUpdate();
	}

	/// scene-specific per-frame update logic
	protected abstract void onUpdate();

	/// draw scene frame
	public abstract void render( Graphics g);

	/// enter the scene, starting it from an idle state (calls onEnter)
	public final void enter() {
		// The started flag guards both enter and exit, so repeated calls do nothing and onEnter
		// runs once per entry.
		if (started) return;
		started = true;
		stopMusic();
		onEnter();
	}

	/// called when the scene is entered
	protected void onEnter() {
	}

	/// exit the scene, returning it to an idle state
	public final void exit() {
		if (!started) return;
		started = false;
		sceneChanging = false;
		// A pendingId of -1 means none; only a set id restarts the music on exit.
		if (pendingId != -1) { playMusic(); }
	}

	/// run loadAssets(), the scene's loader, between pushLock() and popLock()
	public final void runProtected() {
		// Every pushLock must pair with a popLock, because loadingDepth is a depth counter.
		pushLock();
		loadAssets();
		popLock();
	}

        protected abstract void releaseAssets();

        public abstract void loadAssets();

	/// advance the work counter and repaint
	public static void pushStage() {
		doneWork++;
		paintFrame();
	}

	/// push depth lock
	protected static void pushLock() {
		loadingDepth++;
                stopMusic();
	}

	/// pop depth lock
	protected static void popLock() {
		loadingDepth--;
             playMusic();
	}

	public void onIdle() { }

}
