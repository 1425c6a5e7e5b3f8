/*
 * Bridges MIDlet lifecycle calls to GameScreen: the first startApp creates the screen and starts
 * its thread, later ones go through resumeGame, which calls GameScreen.startGame once per instance
 * and then clears the paused state that pauseApp sets.
 */
import javax.microedition.midlet.MIDlet;

public class MID extends MIDlet {
    private boolean started;
    public static int launchCount = 0;

    protected void startApp() {
        if (launchCount == 0) {
            new GameScreen(this).startThread();
            launchCount++;
        } else {
            resumeGame();
        }
    }

    protected void pauseApp() {
        GameScreen.setPausedState(true);
        notifyPaused();
        System.gc();
        Thread.yield();
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.shutdown();
    }

    public void onResumeHook() {
    }

    public void resumeGame() {
        // startGame runs once per instance.
        if (!started) {
            started = true;
            GameScreen.startGame(this);
        }
        GameScreen.setPausedState(false);
    }

    public void pauseHook() {
        onResumeHook();
    }

    public void resumeAgain() {
        resumeGame();
    }
}
