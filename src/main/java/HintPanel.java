import javax.microedition.lcdui.Font;

/**
 * The hint box that the game screen pages through in state 6, one page a key press. It is drawn
 * with the given font at (x, y) on the view.
 */
public class HintPanel {

	private Font font;
	private int x;
	private int y;
	private String[] pages = new String[0];
	private int page;

	public HintPanel(Font font, int x, int y) {
		this.font = font;
		this.x = x;
		this.y = y;
	}

	/**
	 * Turns to the next page and says whether there is one.
	 */
	public boolean next() {
		// Never moves past the end, so once it has returned false it keeps returning false. With
		// no pages it returns false at once.
		if (page < pages.length) {
			page++;
		}
		return page < pages.length;
	}
}
