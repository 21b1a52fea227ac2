/**
 * Formats scores as decimal text and reopens the menu when hidden during an unpaused started game.
 */
public class BaseCanvas extends MenuCanvas {
    public void setScore(int score) {
	}

	public String formatScore(int score) {
	    return ""+score;
	}
	
	public void hideNotify() {
	    boolean showMenu = started && !isPaused();
	    super.hideNotify();
	    if (showMenu)
	        showMenu();
	}
}
