import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Tables of names and scores, best first, kept as record 1 of a record store. With higherFirst a
 * higher score is better, otherwise a lower one.
 */
public class HighScoreTable {

	private String storeName;
	private boolean higherFirst;
	private String[][] names;
	private int[][] scores;

	/**
	 * Reads the tables from the record store when it holds them; otherwise every place gets the
	 * default name and score.
	 */
	public HighScoreTable(String storeName, String defaultName, int defaultScore, int tables,
			int places, boolean higherFirst) throws Exception {
		this.storeName = storeName;
		this.higherFirst = higherFirst;
		names = new String[tables][places];
		scores = new int[tables][places];

		// Passing true creates the store if it does not exist.
		RecordStore rs = RecordStore.openRecordStore(storeName, true);
		try {
			if (rs.getNumRecords() > 0) {
				// The layout is a UTF name and then an int score for each place, table by table.
				// It must match save, and the counts must match the ones saved; otherwise the read
				// runs off the end and throws.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				for (int t = 0; t < tables; t++) {
					for (int i = 0; i < places; i++) {
						names[t][i] = in.readUTF();
						scores[t][i] = in.readInt();
					}
				}
				// Skips the defaults; the finally block still closes the store.
				return;
			}
		} finally {
			rs.closeRecordStore();
		}

		for (int t = 0; t < tables; t++) {
			for (int i = 0; i < places; i++) {
				names[t][i] = defaultName;
				scores[t][i] = defaultScore;
			}
		}
	}

	public int getCount() {
		// Every table has the same number of places. Zero places would make isHighScore read index
		// -1.
		return scores[0].length;
	}

	public String getName(int table, int i) {
		return names[table][i];
	}

	public int getScore(int table, int i) {
		return scores[table][i];
	}

	private boolean beats(int score, int other) {
		return higherFirst ? score > other : score < other;
	}

	/**
	 * Whether the score would take a place, that is, beats the last one.
	 */
	public boolean isHighScore(int table, int score) {
		// Strictly better only: a score equal to the last place takes no place.
		return beats(score, scores[table][getCount() - 1]);
	}

	/**
	 * Puts the entry before the first one it beats, so an equal score goes after the older one,
	 * and drops the last place.
	 */
	public void addScore(int table, String name, int score) {
		int place = 0;
		while (place < getCount() && !beats(score, scores[table][place])) {
			place++;
		}
		// Shifting down from the end overwrites the last place.
		for (int i = getCount() - 1; i > place; i--) {
			names[table][i] = names[table][i - 1];
			scores[table][i] = scores[table][i - 1];
		}
		// place equals the count when nothing is beaten. The table is then left unchanged.
		if (place < getCount()) {
			names[table][place] = name;
			scores[table][place] = score;
		}
	}

	public void save() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int t = 0; t < scores.length; t++) {
			for (int i = 0; i < getCount(); i++) {
				out.writeUTF(names[t][i]);
				out.writeInt(scores[t][i]);
			}
		}
		byte[] data = bytes.toByteArray();

		RecordStore rs = RecordStore.openRecordStore(storeName, true);
		try {
			// A fresh store gives its first record the id 1, which is the id the constructor
			// reads.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} finally {
			rs.closeRecordStore();
		}
	}
}
