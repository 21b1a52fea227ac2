/**
 * Tile collision for boxes that move through the map. Positions and sizes are in sixteenths of a
 * pixel. A tile's flag decides what it stops: 0 nothing, 1 every side, and any other value only a
 * downward move of a box whose bottom starts at or above the tile's top, so that it can be dropped
 * through. Nothing blocks outside the map.
 */
public class CollisionMap {

	private byte[] tiles;
	private byte[] flags;
	private int columns;
	private int rows;
	private int tileWidth;
	private int tileHeight;

	/**
	 * The height in pixels of a corner or step that a sideways move rides over instead of
	 * stopping.
	 */
	private int tolerance;

	private int allowedDx;
	private int allowedDy;
	private boolean wall;

	/**
	 * The tile array is kept, not copied, so later changes to the map count. Tile sizes are in
	 * pixels.
	 */
	public void init(byte[] tiles, int columns, int rows, int tileWidth, int tileHeight, byte[] flags) {
		this.tiles = tiles;
		this.columns = columns;
		this.rows = rows;
		// Sizes are kept in sixteenths from here on: an 11 pixel tile is 176 units wide.
		this.tileWidth = tileWidth << 4;
		this.tileHeight = tileHeight << 4;
		this.flags = flags;
	}

	public void clear() {
		tiles = null;
		flags = null;
	}

	public void setTolerance(int pixels) {
		tolerance = pixels;
	}

	public byte[] getFlags() {
		return flags;
	}

	public int getDx() {
		return allowedDx;
	}

	public int getDy() {
		return allowedDy;
	}

	/**
	 * Whether the sideways part of the last move was stopped by a tile.
	 */
	public boolean touchedWall() {
		return wall;
	}

	public boolean checkMove(int x, int y, int w, int h, int dx, int dy) {
		return checkMoveFiltered(x, y, w, h, dx, dy, flags);
	}

	/**
	 * Moves the box sideways first, then up or down. Returns true when a tile stops any part of
	 * the move; getDx and getDy then give the move allowed, which ends touching the tile.
	 */
	public boolean checkMoveFiltered(int x, int y, int w, int h, int dx, int dy, byte[] flags) {
		int moveX = clipX(x, y, w, h, dx, flags);
		int lift = 0;
		wall = moveX != dx;
		// A sideways move stopped by a step no higher than the tolerance rides up over it.
		for (int step = 16; wall && step <= tolerance << 4; step += 16) {
			// A lift is taken only if there is room overhead and the sideways move then goes its
			// full length.
			if (clipY(x, y, w, h, -step, flags) == -step && clipX(x, y - step, w, h, dx, flags) == dx) {
				lift = step;
				moveX = dx;
				wall = false;
			}
		}
		allowedDx = moveX;
		// The vertical move starts from the lifted spot and has the lift taken off again. With a
		// lift of 48 and dy 0, landing back on the step gives 0 - 48 = -48.
		allowedDy = clipY(x + moveX, y - lift, w, h, dy + lift, flags) - lift;
		return allowedDx != dx || allowedDy != dy;
	}

	private int clipX(int x, int y, int w, int h, int dx, byte[] flags) {
		// The rows the box covers. The bottom edge is exclusive, hence h - 1.
		int top = floorDiv(y, tileHeight);
		int bottom = floorDiv(y + h - 1, tileHeight);
		if (dx > 0) {
			int right = x + w;
			int last = floorDiv(right + dx - 1, tileWidth);
			// Starts at the first column at or right of the box's right edge, so a column the box
			// already overlaps never stops it.
			for (int col = floorDiv(right + tileWidth - 1, tileWidth); col <= last; col++) {
				if (solidColumn(col, top, bottom, flags)) {
					// The distance to the tile's left edge, which is 0 when the box already
					// touches it.
					return col * tileWidth - right;
				}
			}
		} else if (dx < 0) {
			int last = floorDiv(x + dx, tileWidth);
			// Starts left of the column holding x, so a tile the box overlaps does not stop it.
			for (int col = floorDiv(x, tileWidth) - 1; col >= last; col--) {
				if (solidColumn(col, top, bottom, flags)) {
					return (col + 1) * tileWidth - x;
				}
			}
		}
		return dx;
	}

	private int clipY(int x, int y, int w, int h, int dy, byte[] flags) {
		int left = floorDiv(x, tileWidth);
		int right = floorDiv(x + w - 1, tileWidth);
		if (dy > 0) {
			int bottom = y + h;
			int last = floorDiv(bottom + dy - 1, tileHeight);
			// Rounding up skips a row the box's bottom is already inside, which lets a box pressed
			// into a platform drop through.
			for (int row = floorDiv(bottom + tileHeight - 1, tileHeight); row <= last; row++) {
				for (int col = left; col <= right; col++) {
					// Rows entered here all start at or below the box's bottom, so a platform
					// stops the box as well.
					if (flagAt(col, row, flags) != 0) {
						return row * tileHeight - bottom;
					}
				}
			}
		} else if (dy < 0) {
			int last = floorDiv(y + dy, tileHeight);
			// Starts above the row holding the box's top.
			for (int row = floorDiv(y, tileHeight) - 1; row >= last; row--) {
				for (int col = left; col <= right; col++) {
					// Only a solid tile stops an upward move, so a jump passes up through a
					// platform.
					if (flagAt(col, row, flags) == 1) {
						return (row + 1) * tileHeight - y;
					}
				}
			}
		}
		return dy;
	}

	private boolean solidColumn(int col, int top, int bottom, byte[] flags) {
		for (int row = top; row <= bottom; row++) {
			if (flagAt(col, row, flags) == 1) {
				return true;
			}
		}
		return false;
	}

	private int flagAt(int col, int row, byte[] flags) {
		if (col < 0 || row < 0 || col >= columns || row >= rows) {
			return 0;
		}
		// Each tile value indexes the flag table, so the table must have an entry for every value
		// used in the map.
		return flags[tiles[col + row * columns]];
	}

	private static int floorDiv(int a, int b) {
		// Rounds toward negative infinity, so positions left of or above the map get negative
		// indexes: floorDiv(-1, 176) is -1, not 0. b must be positive.
		return a >= 0 ? a / b : -((b - 1 - a) / b);
	}
}
