/*
 * Drives the whole MIDlet through the Phone helper: it starts the game, reads and writes private
 * fields by name, and waits until a condition holds. Each test first reaches a point through the
 * helpers here (menu, intro, play), then changes fields and waits for the game's own frames to
 * react. Writes that the game thread could overwrite in the same frame are made between pauseGame
 * and resumeGame. The tests write into the arrays they get back, such as juniors, turrets and
 * rockets, and read them again later, so they rely on getting the game's own arrays.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Plays the MIDlet in the emulator as a player would: keys, menu choices and the frames its own
 * thread runs. Where getting there by hand would take long, the test moves the player or sets a
 * count, and the game's code does the rest.
 */
public class GameTest {

	/**
	 * Reassigned on each start, so a test that starts twice works with the newest MIDlet and its
	 * screens.
	 */
	private GameMIDlet midlet;
	private TitleScreen title;
	private GameScreen game;

	/**
	 * Takes both screens from the MIDlet's private fields, then presses 0 on the title screen once
	 * it is current and waits for the menu List.
	 */
	private void startAndOpenMenu() throws Exception {
		midlet = Phone.start();
		title = (TitleScreen) Phone.get(midlet, "titleScreen");
		game = (GameScreen) Phone.get(midlet, "gameplayScreen");
		Phone.waitFor("the title screen", () -> Phone.current(midlet) == title);
		title.keyPressed('0');
		Phone.waitFor("the menu", () -> Phone.current(midlet) instanceof List);
	}

	/**
	 * The state numbers used below: 4 intro, 7 landing, 1 play, 3 take-off, 5 ending and 2 game
	 * over; one test also sets 0 together with nextState to have a level loaded.
	 */
	private int state() throws Exception {
		return ((Integer) Phone.get(game, "state")).intValue();
	}

	private void newGameToPlay() throws Exception {
		startAndOpenMenu();
		Phone.choose(midlet, title, "Nowa gra");
		Phone.waitFor("the intro", () -> Phone.current(midlet) == game && state() == 4);
		// Each key shows the line at once or ends its pause. Keys go in while the game is held
		// still, so none lands in the tick that drops the banner.
		Phone.waitFor("play", () -> {
			// The 20 ms sleep gives the game thread time to stop before the state is read and a
			// key is sent.
			game.pauseGame();
			Thread.sleep(20);
			if (state() == 4) {
				game.keyPressed('0');
				game.keyReleased('0');
			}
			// The game is resumed on every round, so its frames can move the text on between
			// presses.
			game.resumeGame();
			return state() == 1;
		});
	}

	private int get(String field) throws Exception {
		return ((Integer) Phone.get(game, field)).intValue();
	}

	private int[] array(String field) throws Exception {
		return (int[]) Phone.get(game, field);
	}

	/**
	 * The map is 40 tiles wide and stored row by row, the same layout CollisionMap reads with col
	 * + row * columns.
	 */
	private byte tile(int col, int row) throws Exception {
		return ((TileMap) Phone.get(game, "tileMap")).getTiles()[col + row * 40];
	}

	/** Puts the player's feet at this pixel, with the game held still meanwhile. */
	private void teleport(int x, int y) throws Exception {
		game.pauseGame();
		Thread.sleep(30);
		// Positions are kept in sixteenths of a pixel, so a foot at y 104 is stored as 1664.
		Phone.set(game, "playerX", Integer.valueOf(x << 4));
		Phone.set(game, "playerY", Integer.valueOf(y << 4));
		game.resumeGame();
	}

	/** The pixel left of the player that puts its centre in the middle of this column. */
	private static int atColumn(int col) {
		// Tiles are 11 pixels wide, so the middle of column 12 is pixel 137; taking 8, half of a
		// 16-pixel body, gives 129.
		return col * 11 + 5 - 8;
	}

	private String formText() throws Exception {
		// The title and the first item's text are joined with a colon, the shape the assertions
		// match by prefix.
		Phone.waitFor("a form", () -> Phone.current(midlet) instanceof Form);
		Form form = (Form) Phone.current(midlet);
		return form.getTitle() + ":" + ((StringItem) form.get(0)).getText();
	}

	@Test
	public void startShowsTheSplashAndTitleThenTheMenuAndBackReturns() throws Exception {
		midlet = Phone.start();
		title = (TitleScreen) Phone.current(midlet);
		// The splash image is held at first; the field becomes null once the title picture
		// replaces it.
		assertNotNull(Phone.get(title, "splashImage"));
		// Five seconds after the splash the menu opens by itself.
		Phone.waitFor("the title picture", () -> Phone.get(title, "splashImage") == null);
		Phone.waitFor("the menu", () -> Phone.current(midlet) instanceof List);
		List menu = (List) Phone.current(midlet);
		// The sound and vibration rows carry their current setting in the label.
		String[] rows = {"Nowa gra", "Pomoc", "Wyniki", "Dźwięk: wł.", "Wibracje: wł.", "O grze", "Wyjście"};
		assertEquals(rows.length, menu.size());
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i], menu.getString(i));
		}
		title.commandAction((javax.microedition.lcdui.Command) Phone.get(title, "returnCommand"), menu);
		Phone.waitFor("the title again", () -> Phone.current(midlet) == title);
	}

	@Test
	public void helpAndAboutShowTheirTextAndBackReturns() throws Exception {
		startAndOpenMenu();
		Phone.choose(midlet, title, "Pomoc");
		assertTrue(formText().startsWith("Pomoc:Cel: odnajdź"));
		// Back from either form is handled by the title screen's commandAction, which returns to
		// the menu.
		title.commandAction(MenuCanvas.backCommand, Phone.current(midlet));
		Phone.choose(midlet, title, "O grze");
		assertTrue(formText().startsWith("O grze:Zoy's Rescue Mission v1.0.8"));
		title.commandAction(MenuCanvas.backCommand, Phone.current(midlet));
		Phone.waitFor("the menu again", () -> Phone.current(midlet) instanceof List);
	}

	@Test
	public void soundAndVibrationFlipInBothMenusAndAreKeptAcrossStarts() throws Exception {
		startAndOpenMenu();
		Phone.choose(midlet, title, "Dźwięk: wł.");
		Phone.choose(midlet, title, "Wibracje: wł.");
		// Both choices are written to record 1 at once, so the store can be read back while the
		// menu is still open.
		RecordStore rs = RecordStore.openRecordStore("AppData", false);
		assertArrayEquals(new byte[] {1, 0, 0}, rs.getRecord(1));
		rs.closeRecordStore();
		// The in-game menu reads the same settings, so its rows 3 and 4 show both turned off.
		game.showMenu();
		List gameMenu = (List) Phone.current(midlet);
		assertEquals("Dźwięk: wył.", gameMenu.getString(3));
		assertEquals("Wibracje: wył.", gameMenu.getString(4));

		// A second start reads the stored settings back; choosing both rows again turns them on,
		// and the label changes in the same List.
		startAndOpenMenu();
		List menu = (List) Phone.current(midlet);
		assertEquals("Dźwięk: wył.", menu.getString(3));
		Phone.choose(midlet, title, "Dźwięk: wył.");
		Phone.choose(midlet, title, "Wibracje: wył.");
		assertEquals("Dźwięk: wł.", menu.getString(3));
	}

	@Test
	public void newGameShowsTheIntroLandsAndTheViewScrollsWithThePlayer() throws Exception {
		startAndOpenMenu();
		Phone.choose(midlet, title, "Nowa gra");
		Phone.waitFor("the intro", () -> Phone.current(midlet) == game && state() == 4);
		Banner banner = (Banner) Phone.get(game, "banner");
		assertEquals("Planeta Kroks.", Phone.get(banner, "text"));
		game.keyPressed('0');
		// isDone holds straight after the key, before any frame has run, so the key handler
		// completes the banner itself.
		assertTrue(banner.isDone());
		Phone.waitFor("the second intro line", () -> "Dzieci zabłądziły.".equals(Phone.get(banner, "text")));
		// The ship lands (state 7) before play begins.
		Phone.waitFor("the landing", () -> state() == 7);
		Phone.waitFor("play", () -> state() == 1);

		int startX = ((Integer) Phone.get(game, "playerX")).intValue();
		assertEquals(0, ((Integer) Phone.get(game, "camX")).intValue());
		game.keyPressed('6');
		Thread.sleep(300);
		game.keyReleased('6');
		// Holding 6 for 300 ms must move the player more than 50 pixels (800 sixteenths) and
		// scroll camX, which starts at 0, past 40.
		assertTrue(((Integer) Phone.get(game, "playerX")).intValue() > startX + 50 * 16);
		assertTrue(((Integer) Phone.get(game, "camX")).intValue() > 40);
	}

	@Test
	public void theSoftKeyPausesIntoTheGameMenuAndContinueOrNewGameGoOn() throws Exception {
		newGameToPlay();
		// The phone pausing and resuming the MIDlet, as for a call, starts no second game loop.
		Thread loop = (Thread) Phone.get(midlet, "gameThread");
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertSame(loop, Phone.get(midlet, "gameThread"));
		// The soft key -6 pauses the game and opens the game menu; -7 further down also opens it.
		game.keyPressed(-6);
		Phone.waitFor("the paused game", () -> game.isPaused());
		List menu = (List) Phone.current(midlet);
		assertEquals("Kontynuuj", menu.getString(0));
		Phone.choose(midlet, game, "Kontynuuj");
		Phone.waitFor("the game again", () -> Phone.current(midlet) == game && !game.isPaused());
		assertEquals(1, state());

		game.keyPressed(-7);
		Phone.choose(midlet, game, "Nowa gra");
		// Choosing a new game from that menu starts again at the intro, no longer paused.
		Phone.waitFor("the intro again", () -> state() == 4 && !game.isPaused());
	}

	@Test
	public void boardingTheShipWithTheBonusLeadsToTheBonusStageThenTheEndingAndAHighScore() throws Exception {
		newGameToPlay();
		// At the ship with everyone rescued and the bonus taken, 5 takes off.
		Phone.set(game, "rescueCount", Phone.get(game, "targetCount"));
		Phone.set(game, "bonusPending", Boolean.TRUE);
		Phone.set(game, "score", Integer.valueOf(42));
		// 64 sixteenths, or 4 pixels, past shipX puts the player at the ship.
		Phone.set(game, "playerX", Integer.valueOf(((Integer) Phone.get(game, "shipX")).intValue() + 64));
		game.keyPressed('5');
		Phone.waitFor("the take-off", () -> state() == 3);
		game.keyReleased('5');
		// With bonusPending the take-off leads to the bonus stage, where stage reads 1.
		Phone.waitFor("the bonus stage", () -> Boolean.TRUE.equals(Phone.get(game, "bonusMode")) && state() == 1);
		assertEquals(1, ((Integer) Phone.get(game, "stage")).intValue());
		// Waiting for the clock to move first shows the stage is counting down before timeLeft is
		// cut to 100 ms.
		Phone.waitFor("the clock", () -> ((Integer) Phone.get(game, "timeLeft")).intValue() < 29000);
		Phone.set(game, "timeLeft", Integer.valueOf(100));
		Phone.waitFor("the ending", () -> state() == 5);
		Banner banner = (Banner) Phone.get(game, "banner");
		assertEquals("Brawo!", Phone.get(banner, "text"));
		Phone.waitFor("the name box", () -> Phone.current(midlet) instanceof TextBox);

		TextBox name = (TextBox) Phone.current(midlet);
		assertEquals(8, name.getMaxSize());
		name.setString("ACE");
		// OK goes to the title screen's commandAction; the new entry then heads the table above a
		// default aaa with 0.
		title.commandAction(MenuCanvas.okCommand, name);
		assertTrue(formText().startsWith("Wyniki:1. ACE - 42\n2. aaa - 0"));

		// The table is still there after the phone starts the game again.
		startAndOpenMenu();
		Phone.choose(midlet, title, "Wyniki");
		assertTrue(formText().startsWith("Wyniki:1. ACE - 42\n"));
	}

	@Test
	public void losingTheLastLifeEndsTheGameWithoutAskingANameForNoScore() throws Exception {
		newGameToPlay();
		Phone.set(game, "lives", Integer.valueOf(1));
		// Onto the spikes at column 20.
		Phone.set(game, "playerX", Integer.valueOf(215 * 16));
		Phone.waitFor("game over", () -> state() == 2);
		// The 100 ms wait checks that the title stays current, with no name box for a game that
		// scored nothing.
		Phone.waitFor("the title", () -> Phone.current(midlet) == title);
		assertTrue(game.isFinished());
		Thread.sleep(100);
		assertSame(title, Phone.current(midlet));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		startAndOpenMenu();
		Phone.choose(midlet, title, "Wyjście");
		// Exit counts as done once the game loop thread is no longer alive.
		Phone.waitFor("the end", () -> !((Thread) Phone.get(midlet, "gameThread")).isAlive());
	}

	@Test
	public void lifeAndBonusTilesArePickedUp() throws Exception {
		newGameToPlay();
		Phone.set(game, "lives", Integer.valueOf(2));
		teleport(atColumn(15), 77);
		// The pickup adds a life and 2 points and turns tile (15, 5) into 35.
		Phone.waitFor("the life", () -> get("lives") == 3);
		assertEquals(2, get("score"));
		assertEquals(35, tile(15, 5));

		teleport(atColumn(23), 104);
		Phone.waitFor("the bonus", () -> Boolean.TRUE.equals(Phone.get(game, "bonusPending")));
		// The bonus adds 5 more points, to 7, and starts message 5 with a running timer.
		assertEquals(7, get("score"));
		assertEquals(5, get("messageId"));
		assertTrue(get("messageTimer") > 0);
	}

	@Test
	public void spikesCostOneLifeThenSpareThePlayerForAWhile() throws Exception {
		newGameToPlay();
		teleport(atColumn(20), 104);
		// One life goes; 500 ms more at the same place costs nothing and play goes on.
		Phone.waitFor("the hurt", () -> get("lives") == 2);
		Thread.sleep(500);
		assertEquals(2, get("lives"));
		assertEquals(1, state());
	}

	@Test
	public void theSwitchRevealsTheHiddenTilesAndItsMessageShowsOnce() throws Exception {
		newGameToPlay();
		// Stepping on column 12 changes tile (12, 6) from 41 to 10 and tile (15, 6) from 10 to 16,
		// and sets message 8.
		assertEquals(41, tile(12, 6));
		assertEquals(10, tile(15, 6));
		teleport(atColumn(12), 104);
		Phone.waitFor("the reveal", () -> tile(12, 6) == 10);
		assertEquals(16, tile(15, 6));
		assertEquals(8, get("messageId"));

		// With the timer cleared, leaving for column 8 and coming back must not start the message
		// again.
		Phone.set(game, "messageTimer", Integer.valueOf(0));
		teleport(atColumn(8), 104);
		teleport(atColumn(12), 104);
		Thread.sleep(200);
		assertTrue(get("messageTimer") <= 0);
	}

	@Test
	public void juniorsFollowTheNearPlayerAndBoardTheRocketWhichThenLaunches() throws Exception {
		newGameToPlay();
		teleport(atColumn(11), 104);
		// Standing at column 11, near the first junior, sets its first entry to 1.
		Phone.waitFor("the first junior to follow", () -> array("juniors")[0] == 1);
		// Both juniors arrive at the rocket with the player.
		game.pauseGame();
		Thread.sleep(30);
		int[] juniors = array("juniors");
		int[] rocket = array("rockets");
		// Each junior takes ten ints; the first three get 1 and the rocket's x and y, rocket
		// entries 1 and 2.
		for (int e = 0; e < juniors.length; e += 10) {
			juniors[e] = 1;
			juniors[e + 1] = rocket[1];
			juniors[e + 2] = rocket[2];
		}
		Phone.set(game, "activeJuniors", Integer.valueOf(2));
		Phone.set(game, "playerX", Integer.valueOf(rocket[1]));
		// No walker comes by to knock them off.
		Phone.set(game, "turrets", new int[0]);
		game.resumeGame();
		Phone.waitFor("the rescues", () -> get("rescueCount") == 2);
		// A rescued junior's first entry reads 4, and the score reaches 5.
		assertEquals(4, juniors[0]);
		assertEquals(1 + 2 + 1 + 1, get("score"));
		// At launch rocket[0] becomes 2, and then its y in rocket[2] falls, which moves it up the
		// screen.
		Phone.waitFor("the launch", () -> rocket[0] == 2);
		int y = rocket[2];
		Phone.waitFor("the climb", () -> rocket[2] < y);
	}

	@Test
	public void anAlertWalkerKnocksAFollowerOff() throws Exception {
		newGameToPlay();
		game.pauseGame();
		Thread.sleep(30);
		int[] juniors = array("juniors");
		int[] walkers = array("turrets");
		juniors[0] = 1;
		juniors[1] = walkers[1];
		juniors[2] = walkers[2];
		// The walker's entries 0 and 4 get 3 and 100000, and the follower is put on the walker's
		// position.
		walkers[0] = 3;
		walkers[4] = 100000;
		Phone.set(game, "activeJuniors", Integer.valueOf(1));
		// With the player beside the walker, the follower stays in reach until its next test.
		Phone.set(game, "playerX", Integer.valueOf(walkers[1]));
		game.resumeGame();
		// The knocked junior's entry reads 3 and it stops counting as a follower; once it has
		// landed the entry is 0.
		Phone.waitFor("the knock", () -> juniors[0] == 3);
		assertEquals(0, get("activeJuniors"));
		Phone.waitFor("the landing", () -> juniors[0] == 0);
	}

	@Test
	public void downDropsThroughAPlatformAndAWallIsHungOnAndClimbed() throws Exception {
		newGameToPlay();
		teleport(33 * 11, 65);
		// playerState 0 with the feet still at y 65 shows the player standing on the platform.
		Phone.waitFor("standing on the platform", () -> get("playerState") == 0);
		assertEquals(65 << 4, get("playerY"));
		game.keyPressed('8');
		// Holding 8 drops through to the floor at y 104; the wait does not end while playerState
		// is still 6.
		Phone.waitFor("the floor below", () -> get("playerY") == 104 << 4 && get("playerState") != 6);
		game.keyReleased('8');

		// The 16-pixel body ends 4 pixels left of column 27, so holding 6 reaches the wall.
		teleport(27 * 11 - 16 - 4, 104);
		game.keyPressed('6');
		// Either playerState 13 or 11 is taken as hanging on the wall.
		Phone.waitFor("hanging on the wall", () -> get("playerState") == 13 || get("playerState") == 11);
		game.keyPressed('2');
		Phone.waitFor("the climb off the top", () -> get("playerY") < 78 << 4);
		game.keyReleased('2');
	}

	@Test
	public void withoutTheBonusTheEndingFollowsTheFirstStage() throws Exception {
		newGameToPlay();
		Phone.set(game, "rescueCount", Phone.get(game, "targetCount"));
		// shipX is in sixteenths, so shifting by 4 turns it into pixels, and 4 more puts the
		// player at the ship.
		teleport((get("shipX") >> 4) + 4, 104);
		game.keyPressed('5');
		Phone.waitFor("the take-off", () -> state() == 3);
		game.keyReleased('5');
		Phone.waitFor("the ending", () -> state() == 5);
		// Without bonusPending the take-off goes straight to the ending, with stage at 2.
		assertEquals(2, get("stage"));
	}

	@Test
	public void inTheBonusStageRescuedJuniorsComeBack() throws Exception {
		newGameToPlay();
		// bonusMode with levelIndex 1, then state 0 with nextState 1, has the game build the bonus
		// stage and go into play.
		Phone.set(game, "bonusMode", Boolean.TRUE);
		Phone.set(game, "levelIndex", Integer.valueOf(1));
		Phone.set(game, "nextState", Integer.valueOf(1));
		Phone.set(game, "state", Integer.valueOf(0));
		// Three juniors of ten ints each make the length 30.
		Phone.waitFor("the bonus stage", () -> state() == 1 && array("juniors").length == 30);
		game.pauseGame();
		Thread.sleep(30);
		int[] juniors = array("juniors");
		int[] rocket = array("rockets");
		int spawnX = juniors[1];
		juniors[0] = 1;
		juniors[1] = rocket[1];
		juniors[2] = rocket[2];
		Phone.set(game, "activeJuniors", Integer.valueOf(1));
		Phone.set(game, "playerX", Integer.valueOf(rocket[1]));
		game.resumeGame();
		Phone.waitFor("the rescue", () -> get("rescueCount") == 1);
		// In the bonus stage a rescue sets the junior to 5 and rocket[3] to 3; the junior then
		// returns to 0 at its first x.
		assertEquals(5, juniors[0]);
		assertEquals(3, rocket[3]);
		Phone.waitFor("the junior back", () -> juniors[0] == 0);
		assertEquals(spawnX, juniors[1]);
	}

	@Test
	public void theTextFallsBackToPolishForAnotherLocale() throws Exception {
		// The MIDlet's getString and the static getStringAt both give the Polish strings for this
		// locale.
		System.setProperty("microedition.locale", "de-DE");
		try {
			startAndOpenMenu();
			assertEquals("Nowa gra", midlet.getString(10));
			assertEquals("Koniec gry", GameMIDlet.getStringAt(1));
		} finally {
			// Cleared in finally so the tests after this one start without the locale set.
			System.clearProperty("microedition.locale");
		}
	}
}
