import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class CollisionMapTest {

	// 0 empty, 1 solid, 2 a platform; tiles of 11x13 pixels, that is 176x208 units.
	private static final byte[] FLAGS = {0, 1, 2};
	private static final int W = 176;
	private static final int H = 208;

	private byte[] tiles = {
		0, 0, 0, 0, 0, 0,
		0, 0, 1, 0, 0, 0,
		0, 0, 0, 0, 2, 0,
		0, 0, 0, 0, 0, 1,
		1, 1, 1, 1, 1, 1,
	};
	private CollisionMap map = new CollisionMap();

	@Before
	public void setUp() {
		map.init(tiles, 6, 5, 11, 13, FLAGS);
	}

	@Test
	public void aFallLandsTouchingTheFloor() {
		// The box is 128 by 160 units, and its bottom starts 100 units above the floor row's top.
		// Of the 200 unit fall, only 100 is allowed.
		assertTrue(map.checkMove(0, 4 * H - 160 - 100, 128, 160, 30, 200));
		assertEquals(30, map.getDx());
		assertEquals(100, map.getDy());
		assertFalse(map.touchedWall());
		// Standing on it, the next fall is stopped at once.
		assertTrue(map.checkMove(0, 4 * H - 160, 128, 160, 0, 50));
		assertEquals(0, map.getDy());
	}

	@Test
	public void aJumpStopsUnderTheCeiling() {
		// Tile (2, 1) is solid and its bottom is at 2 × H. A top at 2 × H + 50 can therefore rise
		// only 50.
		assertTrue(map.checkMove(2 * W, 2 * H + 50, 128, 160, 0, -100));
		assertEquals(-50, map.getDy());
		// Column 3 has nothing above, so the full jump is allowed.
		assertFalse(map.checkMove(3 * W, 2 * H + 50, 128, 160, 0, -100));
	}

	@Test
	public void aWallStopsTheSidewaysPartAndIsReported() {
		// The box's right edge is 30 units short of the solid tile (5, 3).
		assertTrue(map.checkMove(5 * W - 128 - 30, 3 * H, 128, 160, 100, 0));
		assertEquals(30, map.getDx());
		assertTrue(map.touchedWall());
		// The box's left edge is 20 units right of the solid tile (2, 1).
		assertTrue(map.checkMove(3 * W + 20, H, 128, 160, -100, 0));
		assertEquals(-20, map.getDx());
		// Before the wall, nothing stops the move.
		assertFalse(map.checkMove(2 * W, 3 * H, 128, 160, 100, 0));
		assertFalse(map.touchedWall());
	}

	@Test
	public void aPlatformHoldsFromAboveOnly() {
		int top = 2 * H;
		assertTrue(map.checkMove(4 * W, top - 160 - 20, 128, 160, 0, 100));
		assertEquals(20, map.getDy());
		// Pressed 16 units into it, the box drops through.
		assertFalse(map.checkMove(4 * W, top - 160 + 16, 128, 160, 0, 100));
		// It stops no jump from below, and no sideways move.
		assertFalse(map.checkMove(4 * W, top + H, 128, 160, 0, -150));
		assertFalse(map.checkMove(3 * W, top, 128, 160, 100, 0));
	}

	@Test
	public void theFilteredTableLeavesOnlySolidTiles() {
		byte[] solidOnly = {0, 1, 0};
		// Flag 2 maps to 0 here, so the platform is treated as empty.
		assertFalse(map.checkMoveFiltered(4 * W, 2 * H - 160 - 20, 128, 160, 0, 100, solidOnly));
		assertTrue(map.checkMoveFiltered(5 * W - 128 - 30, 3 * H, 128, 160, 100, 0, solidOnly));
		assertEquals(30, map.getDx());
	}

	@Test
	public void aStepWithinTheToleranceIsRiddenOver() {
		// The box's bottom is 3 pixels below the top of the solid tile at (5, 3).
		int y = 3 * H + 48 - 160;
		// With a tolerance of 0 no lift is tried. At 4 pixels, a lift of 48 units puts the bottom
		// on the step's top.
		assertTrue(map.checkMove(5 * W - 128 - 10, y, 128, 160, 40, 0));
		assertTrue(map.touchedWall());
		map.setTolerance(4);
		assertTrue(map.checkMove(5 * W - 128 - 10, y, 128, 160, 40, 0));
		assertFalse(map.touchedWall());
		assertEquals(40, map.getDx());
		assertEquals(-48, map.getDy());
	}

	@Test
	public void nothingBlocksOutsideTheMapAndSetTileCounts() {
		// Every position here lies left of or below the map, where flagAt returns 0.
		assertFalse(map.checkMove(-300, 0, 128, 160, -500, 0));
		assertFalse(map.checkMove(0, 6 * H, 128, 160, 0, 500));
		// The map's own array is kept, so a changed tile blocks at once.
		tiles[2 * 6 + 1] = 1;
		assertTrue(map.checkMove(0, 2 * H, 128, 160, 100, 0));
		assertEquals(W - 128, map.getDx());
	}
}
