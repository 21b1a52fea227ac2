/*
 * Supplies fixed layout metrics, fonts and the tile images for the game screen: every size getter
 * returns a constant, and getTileImages cuts "/tiles.png" into 56 tiles of getTileWidth by
 * getTileHeight.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelSource  {
	
	/**
	 * Each tile is made by drawing the sheet at a negative offset so the wanted cell lands at
	 * (0,0). x drops by w per tile and wraps to the next row of height h through Java's truncating
	 * % and /. With an 88-pixel sheet and w 11, tile 1 uses x -11, drawn at (-11, 0), and tile
	 * index 8 uses x -88, drawn at (0, -13).
	 */
	private Image[] splitTiles(Image src, int x, int n, int w, int h) {
		Image[]  tiles = new Image[n];

		for (int i = 0; i < n; i++, x -= w) {
			tiles[i] = Image.createImage(w, h);			 
			tiles[i].getGraphics().drawImage(src, x % src.getWidth(), h*(x/src.getWidth()), Graphics.TOP|Graphics.LEFT);
		}
		
		return tiles;		
	}
	
	public Image[] getTileImages() throws Exception {

		return splitTiles(Image.createImage("/tiles.png"), 0, 56, getTileWidth(), getTileHeight()); 
	}
	

	public Font		getBannerFont() {
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public Font		getFont() {
		return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);	
	}

	public int getBannerX() {
		return 1;
	}

	public int getBannerY() {
		return 60;
	}

	public int getTimeDigitWidth() {
		return 11;
	}

	public int getDigitWidth() {
		return 7;
	}

	public int getLifeWidth() {
		return 9;
	}

	public int getTileWidth() {
		return 11;
	}

	public int getTileHeight() {
		return 13;
	}

	public int getTileImageWidth() {
		return 10;
	}

	public int getTileImageHeight() {
		return 6;
	}

	public int getPlayerWidth() {
		return 16;
	}

	public int getPlayerHeight() {
		return 18;
	}

	public int getShipWidth() {
		return 23;
	}

	public int getShipHeight() {
		return 38;
	}

	public int getEnemyWidth() {
		return 23;
	}

	public int getEnemyHeight() {
		return 19;
	}

	public int getSmallEnemyWidth() {
		return 15;
	}

	public int getSmallEnemyHeight() {
		return 12;
	}

	public int getFlameWidth() {
		return 10;
	}

	public int getFlameHeight() {
		return 10;
	}

	public int getJuniorWidth() {
		return 14;
	}

	public int getJuniorHeight() {
		return 13;
	}

	public int getRocketWidth() {
		return 19;
	}

	public int getRocketHeight() {
		return 19;
	}

	public int getViewWidth() {
		return 96;
	}

	public int getViewHeight() {
		return 65;
	}

}
