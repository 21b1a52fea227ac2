/*
 * Full-screen canvas that times a game's frames and replaces the platform's command softkeys with
 * its own menu, shown as an implicit List. After setMidlet, initialize loads the sound and
 * vibration flags from record 1 of the "AppData" store, creating it on first run. It builds the
 * static commands once and files them by priority in a private Vector. Softkey presses call
 * showMenu, which refreshes the on/off and continue entries and copies their labels into the list;
 * a chosen row goes to the listener from setCommandListener. Each gameLoop call times the frame,
 * passes an averaged delta to onFrame and repaints while this canvas is on screen; drawGame,
 * onKeyDown, onKeyUp, onKeyRepeat, onFrame and onMenuClosed are empty hooks called from paint, the
 * key handlers, gameLoop and commandAction.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class MenuCanvas extends FullCanvas implements CommandListener {

	/**
	 * Starts true, so gameLoop does no frame work until startGame clears it.
	 */
	private boolean paused = true;

	protected GameMIDlet midlet;
	/**
	 * Chooses in paint between drawGame and a blank fill, and gates the pause and resume done by
	 * hideNotify and showNotify.
	 */
	boolean started = false;

	/**
	 * Running sums: every frame time is added to all slots, and the slot read is then cut to its
	 * remainder, so each slot spans up to five frames.
	 */
	private int[] samples = new int[5];
	private int avgFrameTime = 20;
	private int sampleIndex;
	private int baseTime = 20;

	private int maxFrameTime = 500;

	/**
	 * Sum of capped frame times since startGame, passed to onFrame as its second argument.
	 */
	private int elapsedTotal;

	static Command newGameCommand;
	static Command continueCommand;
	static Command helpCommand;
	static Command exitCommand;
	static Command backCommand;
	static Command aboutCommand;
	static Command soundOnCommand;
	static Command soundOffCommand;
	static Command vibrationOnCommand;
	static Command vibrationOffCommand;
	static Command highScoresCommand;
	static Command okCommand;

	/**
	 * Index 1 is the sound flag and index 2 the vibration flag, 1 meaning on; index 0 is not read
	 * here. The whole array is stored as record 1, and that record replaces it when one exists.
	 */
	static byte[] settings = new byte[] {
		1,
		1,
		1
	};

	/**
	 * Values of settings[1] and settings[2] that the current on/off commands reflect;
	 * refreshCommands compares against them to know when to swap.
	 */
	byte lastSetting1;
	byte lastSetting2;

	/**
	 * Read by refreshCommands, so a change shows from the next showMenu, startGame or resumeGame.
	 */
	static boolean showContinue = false;

	/**
	 * Its rows are kept in the same order as commands, so a selected index is also an index into
	 * that Vector.
	 */
	private List menuList;
	/**
	 * Commands in ascending priority; equal priorities keep the order they were added in.
	 */
	private Vector commands;
	private Command returnCommand;

	/**
	 * Receives the chosen command with this canvas as the Displayable; must be set before a row is
	 * selected.
	 */
	private CommandListener commandListener;

	private Image softkeyImage;

	private long lastTime;

	public void setMidlet(GameMIDlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * Needs setMidlet first, since every label comes from midlet.getString; throws if the softkey
	 * image cannot be loaded.
	 */
	public void initialize(Object param) throws Exception {
		returnCommand = new Command(midlet.getString(5), Command.BACK, 2);
		menuList = new List("Zoy's Rescue Mission 1", List.IMPLICIT);
		menuList.addCommand(returnCommand);
		menuList.setCommandListener(this);
		commands = new Vector();

		// The commands and stored settings are static, so they are set up only on the first call;
		// later calls just refill the new Vector.
		if (newGameCommand == null) {

			try {
				RecordStore rs = RecordStore.openRecordStore("AppData", true);
				// An empty store gets the defaults as its first record, ID 1, which saveSettings
				// later overwrites. If opening or reading fails, the defaults stay in use.
				if (rs.getNumRecords() == 0) {
					rs.addRecord(settings, 0, settings.length);
				} else {
					settings = rs.getRecord(1);
				}

				rs.closeRecordStore();
				rs = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			Vibrator.setEnabled(settings[2] == 1);
			lastSetting2 = settings[2];
			SoundPlayer.setEnabled(settings[1] == 1);
			lastSetting1 = settings[1];

			okCommand = new Command(midlet.getString(4), Command.OK, 1);
			backCommand = new Command(midlet.getString(5), Command.BACK, 2);
			newGameCommand = new Command(midlet.getString(10), Command.SCREEN, 2);
			continueCommand = new Command(midlet.getString(0), Command.SCREEN, 1);
			helpCommand = new Command(midlet.getString(1), Command.SCREEN, 3);
			highScoresCommand = new Command(midlet.getString(2), Command.SCREEN, 4);
			// Each on/off pair shares a priority, so replaceCommand can swap one for the other in
			// the same position.
			soundOnCommand = new Command(midlet.getString(14) + midlet.getString(12),
					Command.SCREEN,
					5);
			soundOffCommand = new Command(midlet.getString(14) + midlet.getString(13),
					Command.SCREEN,
					5);
			vibrationOnCommand = new Command(midlet.getString(15) + midlet.getString(12),
					Command.SCREEN,
					6);
			vibrationOffCommand = new Command(midlet.getString(15) + midlet.getString(13),
					Command.SCREEN,
					6);
			aboutCommand = new Command(midlet.getString(11), Command.SCREEN, 7);
			exitCommand = new Command(midlet.getString(3), Command.EXIT, 8);
		}

		addCommand(newGameCommand);
		addCommand(helpCommand);
		addCommand(highScoresCommand);
		if (settings[1] == 1) {
			addCommand(soundOnCommand);
		} else {
			addCommand(soundOffCommand);
		}
		// Recording the flags here means the next refreshCommands sees nothing to swap.
		lastSetting1 = settings[1];
		if (settings[2] == 1) {
			addCommand(vibrationOnCommand);
		} else {
			addCommand(vibrationOffCommand);
		}
		lastSetting2 = settings[2];
		if (aboutCommand != null) {
			addCommand(aboutCommand);
		}
		addCommand(exitCommand);

		if (softkeyImage == null) {
			softkeyImage = Image.createImage("/softkey.png");
		}
	}

	public void drawGame(Graphics g) {
	}

	public void onKeyDown(int keyCode, int action) {
	}

	public void onKeyUp(int keyCode, int action) {
	}

	public void onKeyRepeat(int keyCode, int action) {
	}

	/**
	 * lastTime is taken after refreshCommands and resetTimings, so the first frame measures only
	 * from this point.
	 */
	public void startGame() {
		refreshCommands();

		started = true;
		paused = false;

		resetTimings();

		lastTime = System.currentTimeMillis();
	}

	private void resetTimings() {
		elapsedTotal = 0;

		sampleIndex = 0;

		// Pre-fill the running sums with the base frame time, from zero, so a restart adds nothing
		// to the sums of the last run
		samples = new int[samples.length];
		// With five slots and base 20, the nested loop adds 20 to slot j once for every i at or
		// above j, leaving 100, 80, 60, 40 and 20.
		int i = samples.length - 1;
		while (i >= 0) {
			for (int j = i; j >= 0; j--) {
				samples[j] += baseTime;
			}
			i--;
		}
		avgFrameTime = baseTime;
	}

	/**
	 * Frames over 500 ms count as 500, so one stall cannot swamp the average. The value is
	 * integer-divided by 5, and the remainder stays in the slot, so that frames shorter than a
	 * millisecond still add up to the time that passed.
	 */
	private void recordFrameTime(int t) {
		if (t > maxFrameTime) {
			t = maxFrameTime;
		}

		// Counts capped times, so a 2000 ms stall adds 500 here.
		elapsedTotal += t;

		for (int i = 0; i < samples.length; i++) {
			samples[i] += t;
		}
		// For example, a slot at 0 that then gets frames of 18, 22, 20, 20 and 21 reads 101,
		// reports 20 and keeps 1.
		final int average = samples[sampleIndex] / samples.length;
		samples[sampleIndex] %= samples.length;
		sampleIndex = (sampleIndex + 1) % samples.length;
		avgFrameTime = average;
	}

	/**
	 * Only sets the flag; resumeGame later retakes lastTime so the paused span is not timed as a
	 * frame.
	 */
	public void pauseGame() {
		// Don't do silly things twice
		if (!paused) {
			paused = true;
		}
	}

	public void resumeGame() {
		if (paused) {
			paused = false;
			refreshCommands();
			lastTime = System.currentTimeMillis();
		}
	}

	/**
	 * Leaves paused false, so gameLoop keeps timing frames and calling onFrame while paint shows
	 * the blank fill.
	 */
	public void stopGame() {
		started = false;
		paused = false;
	}

	public void onIdle() {
	}

	/**
	 * Opens without creating, so it fails, printing the exception, unless initialize has created
	 * the store; record 1 is overwritten in place.
	 */
	public void saveSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("AppData", false);
			rs.setRecord(1, settings, 0, settings.length);
			rs.closeRecordStore();
			rs = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onFrame(int delta, int totalElapsed) {
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isDone() {
		return true;
	}

	/**
	 * When not started, fills the screen black on colour displays and white otherwise. Resetting
	 * the clip to the full screen keeps a clip left by drawGame from hiding the softkey image,
	 * drawn 2 px from the left with its bottom on the last row.
	 */
	public void paint(Graphics g) {
		if (started) {
			drawGame(g);
		} else {
			if (Display.getDisplay(midlet).isColor()) {
				g.setColor(0, 0, 0);
			} else {
				g.setColor(255, 255, 255);
			}
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		g.setClip(0, 0, getWidth(), getHeight());
		g.drawImage(softkeyImage, 2, getHeight() - 1, Graphics.LEFT | Graphics.BOTTOM);
	}

	/**
	 * These three key codes open the menu and never reach onKeyDown; keyReleased and keyRepeated
	 * drop the same codes, so the hooks never see part of such a press.
	 */
	protected void keyPressed(int keyCode) {
		if (keyCode == -6 || keyCode == -7 || keyCode == -5) {
			showMenu();
		} else {
			onKeyDown(keyCode, getGameAction(keyCode));
		}
	}

	protected void keyReleased(int keyCode) {
		if (keyCode != -6 && keyCode != -7 && keyCode != -5) {
			onKeyUp(keyCode, getGameAction(keyCode));
		}
	}

	protected void keyRepeated(int keyCode) {
		if (keyCode != -6 && keyCode != -7 && keyCode != -5) {
			onKeyRepeat(keyCode, getGameAction(keyCode));
		}
	}

	/**
	 * Showing the menu List hides this canvas, so opening the menu pauses the game; showNotify
	 * resumes it on return, which refreshes the commands and restarts timing.
	 */
	public void hideNotify() {
		if (started && !isPaused()) {
			pauseGame();
		}
	}

	public void showNotify() {
		if (started && isPaused()) {
			resumeGame();
		}
	}

	/**
	 * The delta is milliseconds since the last frame, startGame or resumeGame. serviceRepaints
	 * makes paint finish before this returns, and any exception is printed rather than thrown.
	 */
	public void gameLoop() {
		try {
			if (!isPaused()) {
				final long ms = System.currentTimeMillis();
				recordFrameTime((int) (ms - lastTime));
				lastTime = ms;
				onFrame(avgFrameTime, elapsedTotal);

				if (Display.getDisplay(midlet).getCurrent() == this) {
					repaint();
					serviceRepaints();
				}
			}

			Thread.yield();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On/off commands are swapped in place so their menu position holds. Continue is removed
	 * first, so it is present at most once.
	 */
	void refreshCommands() {
		/* Check if something changed since the last call.. */
		if (lastSetting1 != settings[1]) {
			// Only the old value is tested: a stored 1 becomes the off command, any other value
			// the on command.
			if (lastSetting1 == 1) {
				replaceCommand(soundOnCommand, soundOffCommand);
			} else {
				replaceCommand(soundOffCommand, soundOnCommand);
			}
			lastSetting1 = settings[1];
		}
		if (lastSetting2 != settings[2]) {
			if (lastSetting2 == 1) {
				replaceCommand(vibrationOnCommand, vibrationOffCommand);
			} else {
				replaceCommand(vibrationOffCommand, vibrationOnCommand);
			}
			lastSetting2 = settings[2];
		}
		removeCommand(continueCommand);
		if (showContinue) {
			addCommand(continueCommand);
		}
	}

	public static void setShowContinue(boolean showIt) {
		showContinue = showIt;
	}

	/**
	 * Overrides Displayable.addCommand, so the canvas never hands its commands to the platform;
	 * they appear only in menuList. A command goes before the first one of higher priority: into
	 * priorities 1, 2, 3 a new 2 lands at index 2. One already held is ignored.
	 */
	public void addCommand(Command aCommand) {
		if (!commands.contains(aCommand)) {
			int r = -1;
			for (int i = 0; i < commands.size(); i++) {
				if (((Command) commands.elementAt(i)).getPriority()
						> aCommand.getPriority()) {
					r = i;
					break;
				}
			}
			if (r == -1) {
				commands.addElement(aCommand);
			} else {
				commands.insertElementAt(aCommand, r);
			}
		}
	}

	/**
	 * Finds from by identity and changes nothing if it is absent. While the menu is filled, the
	 * row at the same index is relabelled, relying on rows matching the Vector's order.
	 */
	public void replaceCommand(Command from, Command to) {

		int r = -1;
		for (int i = 0; i < commands.size(); i++) {
			if (commands.elementAt(i) == from) {
				r = i;
				break;
			}
		}
		if (r != -1) {
			commands.setElementAt(to, r);
			if (menuList.size() > 0) {
				menuList.set(r, to.getLabel(), null);
			}
		}
	}

	public void removeCommand(Command removeCommand) {
		commands.removeElement(removeCommand);
	}

	public void setCommandListener(CommandListener cl) {
		commandListener = cl;
	}

	public void showMenu() {
		Display display = Display.getDisplay(midlet);

		if (display.getCurrent() == menuList) {
			// already in menu; ignore further requests to show it
			return;
		}

		refreshCommands();

		if (menuList.size() > 0) {
			while (menuList.size() > 0) {
				menuList.delete(0);
			}
		}

		for (int i = 0; i < commands.size(); i++) {
			menuList.append(((Command) commands.elementAt(i)).getLabel(), null);
		}

		display.setCurrent(menuList);
	}

	public void onMenuClosed() {
	}

	/**
	 * The back command returns to this canvas and empties the list, so replaceCommand skips
	 * relabelling while the menu is closed. A selection is forwarded by row index.
	 */
	public void commandAction(Command c, Displayable d) {
		if ((d == menuList && c == List.SELECT_COMMAND)
				|| (c == returnCommand)) {
			if (c == returnCommand) {
				onMenuClosed();

				Display.getDisplay(midlet).setCurrent(this);
				while (menuList.size() > 0) {
					menuList.delete(0);
				}
				return;
			} else {
				commandListener.commandAction((Command) commands.elementAt(menuList.
						getSelectedIndex()), this);
			}
		}
	}

}
