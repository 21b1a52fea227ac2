import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One line of the intro or ending text, shown letter by letter as time passes.
 */
public class Banner {

	/** Milliseconds before the next letter appears. */
	private static final int LETTER_TIME = 60;

	private Font font;
	private String text = "";
	private int elapsed;
	private int shown;

	public Banner(Font font) {
		this.font = font;
	}

	public void setText(String text) {
		this.text = text;
		elapsed = 0;
		shown = 0;
	}

	public void update(int ms) {
		elapsed += ms;
		// Whole letters only: at 60 ms each, 239 ms shows 3 letters and 240 ms shows 4. The clamp
		// keeps substring within the text.
		shown = elapsed / LETTER_TIME;
		if (shown > text.length()) {
			shown = text.length();
		}
	}

	public boolean isDone() {
		// An empty text counts as done at once.
		return shown == text.length();
	}

	public void skip() {
		shown = text.length();
		// Without this, the next update would work out shown from the old elapsed and hide letters
		// again.
		elapsed = shown * LETTER_TIME;
	}

	/**
	 * Draws the letters shown so far, in white, with their bottom left corner at (x, y).
	 */
	public void draw(Graphics g, int x, int y) {
		g.setFont(font);
		g.setColor(255, 255, 255);
		g.drawString(text.substring(0, shown), x, y, Graphics.BOTTOM | Graphics.LEFT);
	}
}
