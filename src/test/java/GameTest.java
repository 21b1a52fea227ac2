import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class GameTest {

	@Test
	public void startShowsTheTitleAndAKeyOpensTheMenu() throws Exception {
		final GameMIDlet midlet = Phone.start();
		final TitleScreen title = (TitleScreen) Phone.current(midlet);
		Phone.waitFor("the title picture", () -> Phone.get(title, "splashImage") == null);
		title.keyPressed('0');
		Phone.waitFor("the menu", () -> Phone.current(midlet) instanceof List);
		List menu = (List) Phone.current(midlet);
		assertEquals("Nowa gra", menu.getString(0));
		midlet.requestStop();
		Phone.waitFor("the end", () -> !((Thread) Phone.get(midlet, "gameThread")).isAlive());
	}
}
