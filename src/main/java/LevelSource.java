import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelSource  {
	
	/**
	 * Tile i comes from offset i*w in a row-major sheet, drawn at a negative position so that
	 * region lands at the origin. With w=11, h=13 and a 66-pixel sheet, tile 6 is drawn at (0,
	 * -13), its second row. Tiles align only if the sheet width is a multiple of w.
	 */
	private Image[] splitTiles(Image src, int x, int n, int w, int h) {
		Image[]  tiles = new Image[n];

		for (int i = 0; i < n; i++, x -= w) {
			tiles[i] = Image.createImage(w, h);			 
			tiles[i].getGraphics().drawImage(src, x % src.getWidth(), h*(x/src.getWidth()), Graphics.TOP|Graphics.LEFT);
		}
		
		return tiles;		
	}
	
	public Image[] loadTiles() throws Exception {

		// 56 tiles of 11 by 13 from the start of the sheet.
		return splitTiles(Image.createImage("/tiles.png"), 0, 56, getTileWidth(), getTileHeight()); 
	}
	

	public Font		getLargeFont() {
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public Font		getSmallFont() {
		return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);	
	}

	public int getSpacing() {
		return 1;
	}

	public int getTimeLimit() {
		return 60;
	}

	public int getRowHeight() {
		return 11;
	}

	public int getColumnCount() {
		return 7;
	}

	public int getPanelHeight() {
		return 9;
	}

	public int getTileWidth() {
		return 11;
	}

	public int getTileHeight() {
		return 13;
	}

	public int getMenuSpacing() {
		return 10;
	}

	public int getRowOffset() {
		return 6;
	}

	public int getBannerHeight() {
		return 16;
	}

	public int getCursorOffset() {
		return 18;
	}

	public int getScoreX() {
		return 23;
	}

	public int getBoardHeight() {
		return 38;
	}

	public int getBoardWidth() {
		return 23;
	}

	public int getFrameDelay() {
		return 19;
	}

	public int getButtonY() {
		return 15;
	}

	public int getTextY() {
		return 12;
	}

	public int getFooterY() {
		return 10;
	}

	public int getHeaderY() {
		return 10;
	}

	public int getIconSize() {
		return 14;
	}

	public int getLineHeight() {
		return 13;
	}

	public int getHudY() {
		return 19;
	}

	public int getHudHeight() {
		return 19;
	}

	public int getPlayAreaHeight() {
		return 96;
	}

	public int getPlayAreaWidth() {
		return 65;
	}

}
