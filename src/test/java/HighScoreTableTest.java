/*
 * Checks score ordering in both directions, which scores take a place, and that a saved table is
 * what a new table reads back.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoreTableTest {

	@BeforeClass
	public static void boot() {
		// Runs once, before any table opens a record store.
		Phone.boot();
	}

	private String row(HighScoreTable table, int i) {
		return table.getName(0, i) + " " + table.getScore(0, i);
	}

	@Test
	public void higherScoresComeFirstAndOnlyABetterScoreEnters() throws Exception {
		HighScoreTable table = new HighScoreTable("Order", "aaa", 0, 1, 3, true);
		assertEquals(3, table.getCount());
		// All three places start at 0, so 0 only ties the last place and does not enter, while 1
		// beats it.
		assertFalse(table.isHighScore(0, 0));
		assertTrue(table.isHighScore(0, 1));
		table.addScore(0, "A", 5);
		table.addScore(0, "B", 9);
		// C ties A and goes after it, taking the last default place.
		table.addScore(0, "C", 5);
		assertEquals("B 9", row(table, 0));
		assertEquals("A 5", row(table, 1));
		assertEquals("C 5", row(table, 2));
		assertFalse(table.isHighScore(0, 5));
		// D beats A but not B, so it takes place 1, A moves down and C drops out.
		table.addScore(0, "D", 7);
		assertEquals("D 7", row(table, 1));
		assertEquals("A 5", row(table, 2));
	}

	@Test
	public void withoutTheFlagLowerScoresComeFirst() throws Exception {
		HighScoreTable table = new HighScoreTable("Times", "zzz", 999, 1, 2, false);
		assertFalse(table.isHighScore(0, 999));
		table.addScore(0, "A", 30);
		table.addScore(0, "B", 10);
		assertEquals("B 10", row(table, 0));
		assertEquals("A 30", row(table, 1));
		assertFalse(table.isHighScore(0, 40));
	}

	@Test
	public void saveWritesWhatTheNextTableReadsBack() throws Exception {
		HighScoreTable table = new HighScoreTable("Saved", "aaa", 0, 2, 2, true);
		table.addScore(1, "B", 4);
		table.save();
		table.addScore(0, "A", 8);
		table.save();
		// Other defaults show that the stored record fills both tables; B survives the second save
		// because every table is written each time.
		HighScoreTable again = new HighScoreTable("Saved", "new", 1, 2, 2, true);
		assertEquals("A 8", row(again, 0));
		assertEquals("aaa 0", row(again, 1));
		assertEquals("B", again.getName(1, 0));
		assertEquals(4, again.getScore(1, 0));
	}
}
