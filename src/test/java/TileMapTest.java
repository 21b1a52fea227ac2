import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class TileMapTest {

	/**
	 * Each picture has its own colour, so every pixel tells which tile drew it.
	 */
	private static final int[] COLOURS = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00};
	private static final int COLS = 12;
	private static final int ROWS = 8;

	/** Ids from 4 on reuse the first four pictures, so id 130 looks like id 2. */
	private Image[] tiles = new Image[256];
	private byte[] cells = new byte[COLS * ROWS];
	private TileMap map = new TileMap();

	@Before
	public void setUp() {
		Phone.boot();
		for (int i = 0; i < COLOURS.length; i++) {
			tiles[i] = Image.createImage(4, 3);
			Graphics g = tiles[i].getGraphics();
			g.setColor(COLOURS[i]);
			g.fillRect(0, 0, 4, 3);
		}
		for (int i = COLOURS.length; i < tiles.length; i++) {
			tiles[i] = tiles[i % COLOURS.length];
		}
		for (int i = 0; i < cells.length; i++) {
			int x = i % COLS;
			int y = i / COLS;
			// Gives values 0 to 3 that change from cell to cell: (0,0) is 0, (1,0) is 3, (0,1) is
			// 1.
			cells[i] = (byte) ((x * 3 + y * 5 + x * y) % 4);
		}
	}

	/**
	 * Header of columns and rows as shorts and a bits byte, then cells packed first-highest into
	 * ints, the last int padded with zeros; 96 cells at 4 bits make 12 ints, at 8 bits 24.
	 */
	private static byte[] mapFile(byte[] cells, int bits) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(COLS);
		out.writeShort(ROWS);
		out.writeByte(bits);
		int perInt = 32 / bits;
		for (int i = 0; i < cells.length; i += perInt) {
			int packed = 0;
			for (int j = 0; j < perInt; j++) {
				// The mask keeps ids of 128 and more, stored as negative bytes, from setting the
				// bits above them.
				packed = packed << bits | (i + j < cells.length ? cells[i + j] & 0xff : 0);
			}
			out.writeInt(packed);
		}
		return bytes.toByteArray();
	}

	/**
	 * Draws the 16x9 view at the camera and compares every pixel with the tile it shows; on a
	 * repeating map the map goes on from its start past each edge.
	 */
	private void assertView(int camX, int camY) {
		Image screen = Image.createImage(16, 9);
		map.draw(screen.getGraphics(), 0, 0, 16, 9, camX, camY);
		int[] rgb = new int[16 * 9];
		screen.getRGB(rgb, 0, 16, 0, 0, 16, 9);
		byte[] now = map.getTiles();
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 16; x++) {
				// floorMod keeps negative cameras on the map: tiles are 4x3, so the map is 48x24
				// pixels and camX -48 reads column 0.
				int cell = now[Math.floorMod(camX + x, COLS * 4) / 4 + Math.floorMod(camY + y, ROWS * 3) / 3 * COLS];
				// cell & 3 picks the picture as the tiles array does: id 130 (byte -126) gives 2.
				assertEquals("pixel " + x + "," + y + " at " + camX + "," + camY, COLOURS[cell & 3],
						rgb[x + y * 16] & 0xffffff);
			}
		}
	}

	@Test
	public void aLoadedMapDrawsScrolledByStepsAndJumps() throws Exception {
		// Ids of 128 and more, which a byte holds as negative numbers, have tiles of their own.
		for (int i = 0; i < cells.length; i += 2) {
			// Values 0 to 3 become bytes -128 to -125, ids 128 to 131.
			cells[i] += 128;
		}
		map.init(tiles, 5, 4);
		map.load(new DataInputStream(new ByteArrayInputStream(mapFile(cells, 8))));
		assertEquals(COLS, map.getColumns());
		assertEquals(ROWS, map.getRows());
		assertArrayEquals(cells, map.getTiles());
		// Moves of less and more than a tile, one back, and views reaching the far edges: 31 + 16
		// = 47 and 15 + 9 = 24.
		int[][] path = {{0, 0}, {4, 0}, {5, 1}, {9, 4}, {13, 7}, {2, 0}, {30, 15}, {31, 14},
				{27, 12}, {23, 9}, {26, 10}};
		for (int i = 0; i < path.length; i++) {
			assertView(path[i][0], path[i][1]);
		}
		// A changed cell shows at once where it is in view.
		map.setTile(7, 4, (byte) ((cells[7 + 4 * COLS] + 1) % 4));
		assertView(26, 10);
	}

	@Test
	public void aRepeatingMapGoesOnPastItsEdges() throws Exception {
		map.setWrapX(false);
		map.setWrapY(false);
		map.init(tiles, 5, 4);
		map.load(new DataInputStream(new ByteArrayInputStream(mapFile(cells, 8))));
		// The first draw at the origin, a jump across both edges, a whole map width to the left,
		// then a step down from there.
		int[][] path = {{0, 0}, {40, 20}, {-48, 0}, {-48, 4}};
		for (int i = 0; i < path.length; i++) {
			assertView(path[i][0], path[i][1]);
		}
	}

	@Test
	public void aFrameOfSeveralAndAPackedMapLoadTheirCells() throws Exception {
		byte[] other = new byte[cells.length];
		for (int i = 0; i < other.length; i++) {
			other[i] = (byte) (3 - cells[i]);
		}
		byte[] first = mapFile(cells, 4);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Frame: map count, then the first map's length and bytes, then the second map.
		out.writeByte(2);
		out.writeShort(first.length);
		out.write(first);
		out.write(mapFile(other, 8));
		map.readFrame(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 1);
		assertArrayEquals(other, map.getTiles());
		map.readFrame(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 0);
		assertArrayEquals(cells, map.getTiles());

		// Skips the five header bytes, two shorts and the bits byte, to reach the packed ints.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(first, 5, first.length - 5));
		// (96 + 7) / 8 = 12 ints of eight 4-bit cells each.
		int[] packed = new int[(cells.length + 7) / 8];
		for (int i = 0; i < packed.length; i++) {
			packed[i] = in.readInt();
		}
		TileMap fresh = new TileMap();
		fresh.loadPackedMap(tiles, packed, TileMap.FORMAT_4BIT, COLS, ROWS, 5, 4);
		assertArrayEquals(cells, fresh.getTiles());
		map = fresh;
		assertView(6, 5);
	}

	@Test
	public void aViewBufferMadeAnewIsTheOneDrawnInto() throws Exception {
		map.ensureViewBuffer(tiles, cells, TileMap.FORMAT_8BIT, COLS, ROWS, 5, 4);
		assertView(3, 2);
		map.init(tiles, 3, 2);
		// After init with another size this must make a new buffer, and that new one must be drawn
		// into.
		map.ensureViewBuffer(tiles, cells, TileMap.FORMAT_8BIT, COLS, ROWS, 5, 4);
		assertView(9, 4);
		map.init(tiles, 3, 2);
		map.init(tiles, 5, 4);
		map.load(new DataInputStream(new ByteArrayInputStream(mapFile(cells, 8))));
		assertView(14, 7);
	}

	@Test
	public void setMapDataKeepsTheCallersArray() {
		Image[] buffer = {Image.createImage(20, 12)};
		// A buffer handed in replaces the one the map made, and is the one drawn into.
		map.init(tiles, 3, 2);
		map.setMapData(tiles, buffer, cells, TileMap.FORMAT_8BIT, COLS, ROWS);
		// The map keeps the very array, so a change to cells is a change to the map.
		assertSame(cells, map.getTiles());
		assertView(8, 6);
		cells[3 + 3 * COLS] = (byte) ((cells[3 + 3 * COLS] + 2) % 4);
		// The cell changed through the shared array; setTile still has to be called for the view
		// to show it.
		map.setTile(3, 3, cells[3 + 3 * COLS]);
		assertView(8, 6);
	}
}
