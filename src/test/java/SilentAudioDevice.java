/*
 * Offers javax.sound a single mixer through MixerProvider. Every mixer and line request gets a new
 * Output, which accepts audio, sleeps for as long as the bytes would play, and drops them. Its
 * frame and time positions are computed from the bytes written so far, so a player that polls them
 * sees playback move forward.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for the tests only: a mixer with one output line that takes the
 * audio at its real pace and drops it. The test machines have no sound device, and without one
 * MicroEmulator's MIDI players cannot open. Registered in META-INF/services.
 */
public class SilentAudioDevice extends MixerProvider {
	/**
	 * An empty anonymous subclass, because the Mixer.Info constructor is protected.
	 */
	static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "no sound card", "1") {
	};

	public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] { INFO }; }
	/**
	 * The info argument is ignored; each request gets a new Output.
	 */
	public Mixer getMixer(Mixer.Info info) { return new Output(); }
}

/** The mixer and its output line in one. */
class Output implements Mixer, SourceDataLine {
	private static final Line.Info LINE = new Line.Info(SourceDataLine.class);
	private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
	private boolean open, running;
	private long written;

	public Mixer.Info getMixerInfo() { return SilentAudioDevice.INFO; }
	public Line.Info[] getSourceLineInfo() { return new Line.Info[] { LINE }; }
	public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
	/**
	 * Returns the single line info only for a supported request, and an empty array otherwise.
	 */
	public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
	public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
	/**
	 * A request is supported when it asks for SourceDataLine or one of its supertypes, such as
	 * Line or DataLine.
	 */
	public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(SourceDataLine.class); }
	public Line getLine(Line.Info info) { return new Output(); }
	/**
	 * −1 is AudioSystem.NOT_SPECIFIED, so no line limit is given.
	 */
	public int getMaxLines(Line.Info info) { return -1; }
	public Line[] getSourceLines() { return new Line[0]; }
	public Line[] getTargetLines() { return new Line[0]; }
	public void synchronize(Line[] lines, boolean maintainSync) { }
	public void unsynchronize(Line[] lines) { }
	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

	public void open(AudioFormat f, int bufferSize) { open(f); }
	public void open(AudioFormat f) { format = f; open = true; }
	public void open() { open = true; }
	/** Takes the bytes at the pace the format plays them. */
	public int write(byte[] b, int off, int len) {
		written += len;
		try {
			// At the default 44100 Hz with 4-byte stereo 16-bit frames, 4096 bytes sleeps 4096 ×
			// 1000 / 176400, which is 23 ms after truncation.
			Thread.sleep((long) (len * 1000L / (format.getFrameRate() * format.getFrameSize())));
		} catch (InterruptedException e) {
			// Setting the interrupt flag again lets the caller still see the interrupt.
			Thread.currentThread().interrupt();
		}
		return len;
	}
	public void drain() { }
	public void flush() { }
	public void start() { running = true; }
	public void stop() { running = false; }
	public boolean isRunning() { return running; }
	public boolean isActive() { return running; }
	public AudioFormat getFormat() { return format; }
	/**
	 * A fixed buffer that always reports 4096 bytes free, so writers never wait for space.
	 */
	public int getBufferSize() { return 4096; }
	public int available() { return 4096; }
	public int getFramePosition() { return (int) getLongFramePosition(); }
	/**
	 * For example, 176400 bytes written at the default format is 44100 frames, which is 1,000,000
	 * µs.
	 */
	public long getLongFramePosition() { return written / format.getFrameSize(); }
	public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
	public float getLevel() { return -1; }
	public Line.Info getLineInfo() { return LINE; }
	public void close() { open = false; }
	public boolean isOpen() { return open; }
	public Control[] getControls() { return new Control[0]; }
	public boolean isControlSupported(Control.Type control) { return false; }
	/**
	 * No controls are offered, so any control request throws.
	 */
	public Control getControl(Control.Type control) { throw new IllegalArgumentException(control.toString()); }
	public void addLineListener(LineListener listener) { }
	public void removeLineListener(LineListener listener) { }
}
