/*
 * Checks that Vibrator and SoundPlayer stay silent while disabled: vibration shows as the
 * DeviceControl calls printed to standard output, and music as a live thread named "title music".
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SoundAndVibrationTest {

	private static boolean musicPlaying() {
		// Ten spare slots, because enumerate drops any thread beyond the array's length and
		// threads may start after activeCount.
		Thread[] threads = new Thread[Thread.activeCount() + 10];
		for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
			if (threads[i].getName().equals("title music")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void nothingPlaysOrVibratesWhileDisabled() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Vibrator.setEnabled(false);
			Vibrator.vibrate(100, 50);
			assertFalse(printed.toString().contains("startVibra"));
			Vibrator.setEnabled(true);
			Vibrator.vibrate(100, 50);
			assertTrue(printed.toString().contains("startVibra(100, 50)"));
		} finally {
			// Restored in finally, so a failed assertion still gets output back.
			System.setOut(out);
		}

		SoundPlayer.init(null);
		SoundPlayer.setEnabled(false);
		SoundPlayer.startMusic();
		assertFalse(musicPlaying());
		SoundPlayer.setEnabled(true);
		// The startMusic asked for while disabled is kept, so enabling starts it.
		assertTrue(musicPlaying());
		SoundPlayer.setEnabled(false);
		// The thread ends on its own time, so this polls instead of asserting at once.
		Phone.waitFor("the music to stop", () -> !musicPlaying());
		SoundPlayer.setEnabled(true);
		SoundPlayer.stopMusic();
		Phone.waitFor("the music to stop", () -> !musicPlaying());
	}
}
