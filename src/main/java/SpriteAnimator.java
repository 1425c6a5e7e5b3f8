import javax.microedition.lcdui.Graphics;

/**
 * SpriteAnimator — sprite animation player
 *
 * Plays frame sequences of a SpriteSet with configurable direction and repeat count.
 */
public final class SpriteAnimator {    
	SpriteSet sheet;
	private boolean playing;
	private short frameTimer;
	private short frameDelay;
	private short frameCount;
	private short currentFrame;
	private short sequence;
	/**
	 * A negative value loops forever. A positive n plays the sequence n times and then stops on
	 * its end frame.
	 */
	private short repeatsLeft;
	private byte direction;

	/// default constructor (empty)
	SpriteAnimator() {
	}

	/// constructor: set sheet reference
	public SpriteAnimator(SpriteSet  sheet ) {
            this.sheet = sheet;
		playing = false;
	}

	/// replace the sprite set and stop playback
	public  void setSheet( SpriteSet  s ) {
		sheet = s;
		playing = false;
	}

	/// update frame animation state (call once per game frame)
	public  void update() {
		// frameTimer is incremented before the compare, so a delay of d shows each frame for d
		// updates, and any d of 0 or less acts as 1.
		if (playing && ++frameTimer >= frameDelay) {
			frameTimer = 0;
			if (direction > 0) {
				if (++currentFrame >= frameCount) {
					// For example, times 2 decrements to 1 and replays; the next pass reaches 0
					// and stops on the last frame.
					if (repeatsLeft < 0 || --repeatsLeft > 0) {
						currentFrame = 0;
					} else {
						playing = false;
						currentFrame = (short)(frameCount - 1);
					}
				}
			} else if (--currentFrame < 0) {
				if (repeatsLeft < 0 || --repeatsLeft > 0) {
					currentFrame = (short)(frameCount - 1);
				} else {
					playing = false;
					currentFrame = 0;
				}
			}
			// Each frame's delay comes from that frame of the sequence.
			frameDelay = (short)sheet.getFrameDelay(sequence, currentFrame);
		}
	}

	/// draw the current frame at (x, y)
	public void draw(Graphics g, int x, int y) {
		sheet.drawAnimation(g, sequence, currentFrame, x, y);
	}

	/// play animation by name once (forward)
	public void play( String name) {
		start(sheet.findIndex(name), 1, 1);
	}

	/// play animation by index once (forward)
	public void playById(int id) {
		start(id, 1, 1);
	}

	/// play animation by name, looping without end
	public void playLoop( String name) {
		start(sheet.findIndex(name), -1, 1);
	}

	/// play animation by index, looping without end
	public void playLoopById(int id) {
		start(id, -1, 1);
	}

	/// start animation with custom loop count (negative loops forever) and playback direction
	public void start(int seq, int times, int dir) {
		// Requesting the same looping sequence while it plays leaves it running, but a single play
		// (times 1) always restarts.
		if (times != 1 && seq == sequence && playing) return;
		direction = (byte)dir;
		playing = true;
		repeatsLeft = (short)times;
		frameTimer = 0;
		sequence = (short)seq;
		frameCount = (short)sheet.getFrameCount(seq);
		currentFrame = (short)(dir > 0 ? 0 : frameCount - 1);
		frameDelay = (short)sheet.getFrameDelay(seq, currentFrame);
	}

	/// check if animation has finished playing
	public boolean isFinished() {
		if (!playing) return true;
		return false;
	}

	/// jump to the first frame of a sequence without playing
	public  void setFrame(int seq) {
		playing = false;
		sequence = (short)seq;
		currentFrame = 0;
	}

}
