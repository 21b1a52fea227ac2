import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * The game's sounds, played on the phone's tone generator: a tone or two for each event, and a
 * tune that repeats on the title screen until it is stopped. Nothing plays while sound is off, or
 * before init.
 */
public class SoundPlayer implements Runnable {

	private static final int VOLUME = 80;

	/** The title tune as pairs of note and milliseconds. */
	private static final int[] TUNE = {
		72, 150, 76, 150, 79, 150, 84, 300, 79, 150, 76, 150, 72, 300, 74, 150, 77, 150, 81, 300,
		79, 600
	};

	private static boolean ready;
	private static boolean enabled;
	private static boolean musicOn;
	private static Thread music;

	public static void init(MIDlet midlet) {
		ready = true;
		startMusicThread();
	}

	public static synchronized void setEnabled(boolean on) {
		enabled = on;
		startMusicThread();
	}

	public static synchronized void startMusic() {
		musicOn = true;
		startMusicThread();
	}

	public static synchronized void stopMusic() {
		// No interrupt is sent. The thread stops at its next keepPlaying check, after the current
		// note.
		musicOn = false;
	}

	private static synchronized void startMusicThread() {
		// music stays set while a tune thread runs, so there is at most one such thread.
		if (ready && enabled && musicOn && music == null) {
			music = new Thread(new SoundPlayer(), "title music");
			music.start();
		}
	}

	/**
	 * Whether the tune goes on; the thread that asks is done with when it does not.
	 */
	private static synchronized boolean keepPlaying() {
		if (enabled && musicOn) {
			return true;
		}
		// Cleared under the same lock startMusicThread takes. A start that comes right after this
		// makes a new thread and does not count on the one that is ending.
		music = null;
		return false;
	}

	public void run() {
		try {
			// With 22 entries, i runs 0, 2, …, 20 and then back to 0.
			for (int i = 0; keepPlaying(); i = (i + 2) % TUNE.length) {
				tone(TUNE[i], TUNE[i + 1]);
				// Sleeping for the note's length paces the tune.
				Thread.sleep(TUNE[i + 1]);
			}
		} catch (InterruptedException e) {
		}
	}

	private static void tone(int note, int ms) {
		// Checked on every tone, so turning sound off silences effects at once.
		if (!ready || !enabled) {
			return;
		}
		try {
			Manager.playTone(note, ms, VOLUME);
		} catch (Throwable e) {
			// A phone without sound, or one that is busy, plays nothing.
		}
	}

	public static void playLaunch() {
		tone(55, 400);
	}

	public static void playAlert() {
		tone(88, 80);
	}

	public static void playRescue() {
		tone(84, 100);
		tone(91, 150);
	}

	public static void playHurt() {
		tone(40, 250);
	}

	public static void playSwitch() {
		tone(67, 60);
	}

	public static void playLife() {
		tone(79, 100);
		tone(86, 100);
	}

	public static void playBonus() {
		tone(96, 300);
	}

	public static void playTakeoff() {
		tone(48, 600);
	}

	public static void playGameOver() {
		tone(36, 900);
	}

	public static void playLevelStart() {
		tone(72, 200);
	}
}
