/*
 * Draws a scrolling map of equal-sized tiles through an off-screen image used as a ring of
 * viewCols by viewRows tiles. The map is a row-major array of byte tile indexes, filled from
 * packed ints (setMapPacked, loadPackedMap), taken as given (setMapData, ensureViewBuffer) or read
 * from a stream (load, readFrame); each of these ends with resetView. draw turns a map pixel
 * position into a tile position and refills the whole ring on the first call or after a jump.
 * After a one-tile step it redraws only the newly exposed column or row, then copies the ring to
 * the screen four times so its seam falls in place. With wrapX or wrapY set the position is
 * clamped to the map edge; cleared, negative positions are folded into range and drawing wraps
 * past the map edge.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	public static final int FORMAT_4BIT = 4;
	public static final int FORMAT_8BIT = 8;

	/**
	 * One tile index per cell at x + y * mapWidth, read unsigned through & 0xFF, so up to 256 tile
	 * images can be addressed.
	 */
	private byte[] cells;

	private int mapWidth;
	private int mapHeight;

	/**
	 * A one-element array holding the ring image; map tile column t lands at ring column t %
	 * viewCols.
	 */
	private Image[] viewBuffer;

	private Image[] tiles;
	private int tileWidth;
	private int tileHeight;

	private int viewCols;
	private int viewRows;

	/**
	 * -1 means nothing has been drawn yet; draw compares these against the new tile
	 * position to choose how much to redraw.
	 */
	private int lastTileX;
	private int lastTileY;

	/**
	 * Graphics of the ring image, replaced whenever the image is.
	 */
	private Graphics viewGraphics;

	private boolean wrapX = true;
	private boolean wrapY = true;

	public TileMap() {
	}

	/**
	 * The ring image is kept, so a later init of the same size reuses it.
	 */
	public void clear() {
		cells = null;
		tiles = null;
	}

	/**
	 * width and height count tiles, and the ring is rebuilt only when its pixel size differs: 16
	 * px tiles at 11 by 11 need a 176 by 176 image. Map data and the last drawn position are left
	 * alone.
	 */
	public void init(Image[] tiles, int width, int height) {
		final int viewWidth = tiles[0].getWidth() * width;
		final int viewHeight = tiles[0].getHeight() * height;
		if (viewBuffer == null
				|| viewBuffer[0].getWidth() != viewWidth
				|| viewBuffer[0].getHeight() != viewHeight) {
			viewBuffer = new Image[1];
			viewBuffer[0] = Image.createImage(viewWidth, viewHeight);
			viewGraphics = viewBuffer[0].getGraphics();
		}
		this.tiles = tiles;
		this.tileWidth = tiles[0].getWidth();
		this.tileHeight = tiles[0].getHeight();
		this.viewCols = width;
		this.viewRows = height;
	}

	public void loadPackedMap(Image[] tiles, int[] src, int type, int mapWidth, int mapHeight, int viewWidth, int viewHeight) {
		init(tiles, viewWidth, viewHeight);
		setMapPacked(tiles, viewBuffer, src, type, mapWidth, mapHeight);
	}

	public void setMapPacked(Image[] tiles, Image[] viewBuffer, int[] src, int type, int mapWidth, int mapHeight) {
		this.viewBuffer = viewBuffer;
		this.tiles = tiles;
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
		this.tileWidth = tiles[0].getWidth();
		this.tileHeight = tiles[0].getHeight();
		// A ring that is not a whole number of tiles wide drops the partial tile, e.g. 180 px of
		// 16 px tiles gives 11 columns.
		this.viewCols = viewBuffer[0].getWidth() / this.tileWidth;
		this.viewRows = viewBuffer[0].getHeight() / this.tileHeight;
		viewGraphics = this.viewBuffer[0].getGraphics();
		// The cell array is reused when the cell count is unchanged.
		if (cells == null || cells.length != (this.mapWidth * this.mapHeight)) {
			cells = new byte[this.mapWidth * this.mapHeight];
		}
		unpackPixels(cells, src, type, this.mapWidth, this.mapHeight);
		resetView();
	}

	public void ensureViewBuffer(Image[] tiles, byte[] src, int type, int mapWidth, int mapHeight, int viewWidth, int viewHeight) {
		// init makes a buffer of the asked size when the one held differs, as for loadPackedMap.
		init(tiles, viewWidth, viewHeight);
		setMapData(tiles, this.viewBuffer, src, type, mapWidth, mapHeight);
	}

	public void setMapData(Image[] tiles, Image[] viewBuffer, byte[] src, int type, int mapWidth, int mapHeight) {
		this.viewBuffer = viewBuffer;
		this.tiles = tiles;
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
		this.tileWidth = tiles[0].getWidth();
		this.tileHeight = tiles[0].getHeight();
		this.viewCols = viewBuffer[0].getWidth() / this.tileWidth;
		this.viewRows = viewBuffer[0].getHeight() / this.tileHeight;
		// The caller's array is kept, not copied, so setTile writes into it and getTiles returns
		// it.
		cells = src;
		viewGraphics = this.viewBuffer[0].getGraphics();
		resetView();
	}

	/**
	 * Returns the live cell array; changes made through it reach the ring only when draw next
	 * repaints those cells.
	 */
	public byte[] getTiles() {
		return cells;
	}

	public int getColumns() {
		return mapWidth;
	}

	public int getRows() {
		return mapHeight;
	}

	public void resetView() {
		lastTileX = -1;
		lastTileY = -1;
	}

	public void setWrapX(boolean wrapX) {
		this.wrapX = wrapX;
	}

	public void setWrapY(boolean wrapY) {
		this.wrapY = wrapY;
	}

	/**
	 * With wrapX set, mapPixelX is clamped to 0..mapWidth*tileWidth - viewportWidth (320 - 176 =
	 * 144 for 20 tiles of 16 px). Otherwise a negative value is folded into range: -10 becomes -10
	 * % 320 + 320 = 310, and -320 becomes 0.
	 */
	public void draw(Graphics g, int viewportX, int viewportY, int viewportWidth, int viewportHeight, int mapPixelX, int mapPixelY) {
		if (wrapX) {
			if (mapPixelX < 0) {
				mapPixelX = 0;
			} else if (mapPixelX >= mapWidth * tileWidth - viewportWidth) {
				mapPixelX = mapWidth * tileWidth - viewportWidth;
			}
		} else if (mapPixelX < 0) {
			// Use MOD for the repeating map, but it can't be trusted for negative values,
			// so we adjust with a positive value from the opposite end
			mapPixelX = (mapPixelX % (mapWidth * tileWidth) + (mapWidth * tileWidth)) % (mapWidth * tileWidth);
		}

		if (wrapY) {
			if (mapPixelY < 0) {
				mapPixelY = 0;
			} else if (mapPixelY >= mapHeight * tileHeight - viewportHeight) {
				mapPixelY = mapHeight * tileHeight - viewportHeight;
			}
		} else if (mapPixelY < 0) {
			// As above...
			mapPixelY = (mapPixelY % (mapHeight * tileHeight) + (mapHeight * tileHeight)) % (mapHeight * tileHeight);
		}

		// For example, mapPixelX 37 with 16 px tiles gives tileX 2 and oddX 5.
		int tileX = mapPixelX / tileWidth;
		int tileY = mapPixelY / tileHeight;

		int oddX = mapPixelX % tileWidth;
		int oddY = mapPixelY % tileHeight;

		int tileDiffX = tileX - lastTileX;
		int tileDiffY = tileY - lastTileY;

		// The first draw after resetView, or a move of two or more tiles on either axis, refills
		// the whole ring; a one-tile move on either or both axes redraws only the edges; no tile
		// change redraws nothing.
		if (lastTileX == -1
				|| tileDiffX > 1
				|| tileDiffX < -1
				|| tileDiffY > 1
				|| tileDiffY < -1) {
			// Jumped around, redraw everything
			final Graphics bufferGraphics = viewGraphics;

			final int startDrawX = mapPixelX - oddX; // align the pixel position with the tile border
			final int startDrawY = mapPixelY - oddY;
			final int viewX = startDrawX % viewBuffer[0].getWidth();
			final int viewY = startDrawY % viewBuffer[0].getHeight();

			// The ring splits where map column tileX lands: with viewCols 11 and tileX 13, draw_n
			// is 2 and draw_m 9, so map columns 13 to 21 fill ring columns 2 to 10, and columns 22
			// and 23 fill ring columns 0 and 1. Rows split the same way, giving the four regions
			// below.
			final int draw_n = tileX % viewCols;
			final int draw_o = tileY % viewRows;
			final int draw_m = viewCols - draw_n;
			final int draw_p = viewRows - draw_o;

			drawTileRegion(bufferGraphics, viewX, viewY, tileX, tileY, draw_m, draw_p);
			drawTileRegion(bufferGraphics, viewX, viewY - draw_o * tileHeight, tileX, tileY + draw_p, draw_m, draw_o);
			drawTileRegion(bufferGraphics, viewX - draw_n * tileWidth, viewY, tileX + draw_m, tileY, draw_n, draw_p);
			drawTileRegion(bufferGraphics, viewX - draw_n * tileWidth, viewY - draw_o * tileHeight, tileX + draw_m, tileY + draw_p, draw_n, draw_o);
		} else if (tileDiffX != 0 || tileDiffY != 0) {
			// Moved by one tile, redraw only the newly exposed column and/or row

			final Graphics bufferGraphics = viewGraphics;

			int horizontalTileY = -1;
			int verticalTileX = -1;

			// Moving left exposes the leftmost view column, moving right the rightmost; a -1 left
			// above means that axis did not change.
			if (tileX < lastTileX) {
				verticalTileX = 0;
			} else if (tileX > lastTileX) {
				verticalTileX = viewCols - 1;
			}

			if (tileY < lastTileY) {
				horizontalTileY = 0;
			} else if (tileY > lastTileY) {
				horizontalTileY = viewRows - 1;
			}

			if (verticalTileX != -1) {
				final int horizontalDrawX = (tileX + verticalTileX) % mapWidth;
				final int startDrawX = mapPixelX - oddX + verticalTileX * tileWidth;
				final int startDrawY = mapPixelY - oddY;
				final int viewX = startDrawX % viewBuffer[0].getWidth();
				final int viewY = startDrawY % viewBuffer[0].getHeight();

				// toDraw_n counts the rows left before the bottom of the map.
				int cell_i = horizontalDrawX + tileY * mapWidth;
				int toDraw_n = viewRows;
				if (tileY + toDraw_n > mapHeight) {
					toDraw_n = mapHeight - tileY;
				}

				int dy = viewY;
				for (int i = 0; i < viewRows; i++) {
					// On a repeating map the index is folded back into the array, so running past
					// the last row continues at the first.
					if (!wrapY) {
						cell_i %= cells.length;
					}
					final byte id = cells[cell_i];
					final Image tile = tiles[id & 0xFF];
					bufferGraphics.drawImage(tile, viewX, dy, Graphics.TOP | Graphics.LEFT);
					cell_i += mapWidth;
					dy += tileHeight;
					// dy steps through the ring and wraps to its top, matching where each row was
					// placed.
					if (dy >= viewBuffer[0].getHeight()) {
						dy = 0;
					}
					// After the last row above the map bottom, the index falls back to row 0 of
					// the same column: mapHeight 20, tileY 15 and viewRows 11 give toDraw_n 5, and
					// after five rows cell_i % mapWidth is just the column.
					if (i == toDraw_n - 1) {
						cell_i %= mapWidth;
					}
				}
			}

			if (horizontalTileY != -1) {
				final int verticalDrawY = (tileY + horizontalTileY) % mapHeight;
				final int startDrawX = mapPixelX - oddX;
				final int startDrawY = mapPixelY - oddY + horizontalTileY * tileHeight;
				final int viewX = startDrawX % viewBuffer[0].getWidth();
				final int viewY = startDrawY % viewBuffer[0].getHeight();

				int cell_i = tileX + verticalDrawY * mapWidth;
				int toDraw_n = viewCols;

				if (tileX + toDraw_n > mapWidth) {
					toDraw_n = mapWidth - tileX;
				}

				int dx = viewX;
				for (int i = 0; i < viewCols; i++) {
					if (!wrapX) {
						cell_i %= cells.length;
					}
					final byte id = cells[cell_i];
					final Image tile = tiles[id & 0xFF];
					bufferGraphics.drawImage(tile, dx, viewY, Graphics.TOP | Graphics.LEFT);
					cell_i++;
					dx += tileWidth;
					if (dx >= viewBuffer[0].getWidth()) {
						dx = 0; 
					}
					// After the last column before the right edge, subtracting mapWidth returns to
					// column 0 of the same row: with mapWidth 20 and tileX 15, five cells put the
					// index one row on, and minus 20 brings it back.
					if (i == toDraw_n - 1) {
						cell_i -= mapWidth;
					}
				}
			}
		}

		// Stored only after any redraw, so the next call compares against this frame.
		lastTileX = tileX;
		lastTileY = tileY;

		final int startDrawX = mapPixelX - oddX;
		final int startDrawY = mapPixelY - oddY;
		// For example, 16 px tiles, mapPixelX 37 and a 176 px ring give startDrawX 32 and viewX
		// 32, so the first copy goes to viewportX - 37, putting ring x 37 at viewportX; the copies
		// one ring width or height further on cover the part past the seam.
		final int viewX = startDrawX % viewBuffer[0].getWidth();
		final int viewY = startDrawY % viewBuffer[0].getHeight();

		// Four draws, because the view buffer is used as a wrapping ring
		// and isn't cleared every frame
		g.drawImage(viewBuffer[0], viewportX - oddX - viewX, viewportY - oddY - viewY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(viewBuffer[0], viewportX - oddX - viewX, viewportY - oddY - viewY + viewBuffer[0].getHeight(), Graphics.TOP | Graphics.LEFT);
		g.drawImage(viewBuffer[0], viewportX - oddX - viewX + viewBuffer[0].getWidth(), viewportY - oddY - viewY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(viewBuffer[0], viewportX - oddX - viewX + viewBuffer[0].getWidth(), viewportY - oddY - viewY + viewBuffer[0].getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws tileCols x tileRows tiles from map position tileX, tileY. When the region runs past
	 * the edge of a clamped map, it is trimmed by one column or row only; on a repeating map it
	 * goes on from the first column or row, as draw's one-tile steps do.
	 */
	private void drawTileRegion(Graphics g, int startX, int startY, int tileX, int tileY, int tileCols, int tileRows) {
		if (wrapX && tileX + tileCols > mapWidth) {
			tileCols--;
		}
		if (wrapY && tileY + tileRows > mapHeight) {
			tileRows--;
		}
		int x, y, mi;
		y = startY;
		// mi is the index of the row's first cell; rows past the bottom wrap, so tileY 22 on a
		// 20-row map reads row 2.
		mi = tileY % mapHeight * mapWidth;
		// A region with no columns or rows draws nothing, as happens when tileX is a multiple of
		// viewCols.
		for (int n = 0; n < tileRows; n++) {
			x = startX;
			int j = tileX;
			for (int m = 0; m < tileCols; m++) {
				final byte id = cells[mi + j % mapWidth];
				final Image tile = tiles[id & 0xFF];
				g.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
				x += tileWidth;
				j++;
			}
			y += tileHeight;
			// Moves to the next row, wrapping to row 0 after the last.
			mi = (mi + mapWidth) % (mapWidth * mapHeight);
		}
	}

	/**
	 * The cell changes at once but is redrawn into the ring only when it lies in the view last
	 * drawn, at ring column x % viewCols and row y % viewRows; x 13 with viewCols 11 goes to ring
	 * column 2.
	 */
	public void setTile(int x, int y, byte id) {
		cells[x + y * mapWidth] = id;
		if (x >= lastTileX && x < lastTileX + viewCols && y >= lastTileY && y < lastTileY + viewRows) {
			final Graphics g = viewGraphics;
			final int viewX = (x % viewCols) * tileWidth;
			final int viewY = (y % viewRows) * tileHeight;
			final Image tile = tiles[id & 0xFF];
			g.drawImage(tile, viewX, viewY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Each int holds eight 4-bit or four 8-bit cells, most significant first, so 0x12345678
	 * unpacks to 1 through 8 as 4-bit cells. src needs mapWidth * mapHeight / split ints rounded
	 * up, e.g. 38 for a 20 by 15 map at 4 bits, and unused low bits of the last int are ignored.
	 */
	public static void unpackPixels(
			final byte[] dest,
			final int[] src,
			final int bits,
			final int mapWidth,
			final int mapHeight) {
		// 4-bit cells unless the 8-bit format is given
		int split = 8;
		int shift = 4;
		int mask = 0x000F;
		if (bits == FORMAT_8BIT) {
			split = 4;
			shift = 8;
			mask = 0x00FF;
		}
		int unpacked = 0;
		int loc = 0;
		while (unpacked < mapWidth * mapHeight) {
			final int num = src[loc];
			for (int j = 0; j < split && unpacked < dest.length; j++, unpacked++) {
				dest[unpacked] = (byte) ((num >> (32 - (j + 1) * shift)) & mask);
			}
			loc++;
		}
	}

	/**
	 * The stream starts with a count byte n and n - 1 big-endian shorts, then frame 0's data. For
	 * frame k above 0, the k-th short gives the bytes from just after that short to frame k's
	 * data.
	 */
	public void readFrame(DataInputStream dis, int frame) throws Exception {
		final byte n = dis.readByte();
		if (frame != 0) {
			dis.skip((frame - 1) * 2);
			dis.skip(dis.readShort());
		} else {
			dis.skip((n - 1) * 2);
		}
		load(dis);
	}

	/**
	 * Layout: width and height as shorts, a format byte, then big-endian ints packed as in
	 * unpackPixels; any format byte other than 8 is read as 4-bit.
	 */
	public void load(DataInputStream dis) throws Exception {
		mapWidth = dis.readShort();
		mapHeight = dis.readShort();
		byte bits = dis.readByte();
		if (cells == null || cells.length != (mapWidth * mapHeight)) {
			cells = new byte[mapWidth * mapHeight];
		}

		// 4-bit cells unless the 8-bit format is given
		int split = 8;
		int shift = 4;
		int mask = 0x000F;
		if (bits == FORMAT_8BIT) {
			split = 4;
			shift = 8;
			mask = 0x00FF;
		}
		int i = 0;
		while (i < mapWidth * mapHeight) {
			int num = dis.readInt();
			for (int m = 0; m < split && i < cells.length; m++, i++) {
				cells[i] = (byte) ((num >> (32 - (m + 1) * shift)) & mask);
			}
		}

		resetView();
	}
}
