/*
 * Checks that a banner reveals its text over time and that skip finishes it at once.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BannerTest {

	@Test
	public void theTextAppearsLetterByLetterAndSkipShowsItAll() {
		Banner banner = new Banner(null);
		banner.setText("abcd");
		assertFalse(banner.isDone());
		banner.update(200);
		// At 60 ms a letter, 239 ms shows three of the four letters; the 240th millisecond shows
		// the last.
		banner.update(39);
		assertFalse(banner.isDone());
		banner.update(1);
		assertTrue(banner.isDone());

		banner.setText("next line");
		assertFalse(banner.isDone());
		banner.skip();
		assertTrue(banner.isDone());
		banner.update(10);
		assertTrue(banner.isDone());
	}
}
