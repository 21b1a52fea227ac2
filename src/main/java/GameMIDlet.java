/*
 * Runs the game as a MIDlet. The constructor loads localized strings, help text and the high score
 * table and builds both screens, and one thread started by startApp drives the screen that
 * activeScreen names. Each pass of run calls that screen's gameLoop, turns a finished screen into
 * a deferred action and lets processPendingAction switch screens. setNewGameFlag and requestStop
 * only set shared fields that the loop reads on its next pass. Quitting stops the active screen
 * and destroys the MIDlet.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

	// Modes we can have
	private TitleScreen  		titleScreen;
	private GameScreen  		gameplayScreen;
	
	private Display	 			display;
	
	private boolean				firstStart = true;
	/**
	 * 0 is the title screen and 1 the game screen; it stays -1 until startApp first shows the
	 * title.
	 */
	private int                 activeScreen = -1;
	/**
	 * Volatile so a write from destroyApp or requestStop is seen by the run loop, which checks it
	 * at the end of each pass.
	 */
	private volatile boolean	quitRequested = false;
	private boolean				stopRequested = false;
	private boolean				newGameRequested;
    
    private Thread              gameThread;
    
	private HighScoreTable		highScoreTable;
	
	// Localized strings
	private static String[] 	strings;
	
	public String getString(int key) {
			
		return strings[key];	
	}

	/**
	 * Strings from index 18 onward are exposed by position i, and getStringCount gives how many
	 * there are.
	 */
	public static String getStringAt(int i) {
		
		return strings[18+i];		
	}

	public static int getStringCount() {
		
		return strings.length - 18;		
	}

	public GameMIDlet() {
		try {			
			// Load strings based on locale
			String locale = null;			
			try {								
				locale = System.getProperty("microedition.locale");
				
				// Only the language part is kept, so "en-US" becomes "en"; a missing property
				// makes length() throw, the catch leaves locale null and "/pl" is used.
				if (locale.length() > 2)
					locale = locale.substring(0, 2);					
			
			} catch (Exception e) {				
			}

			String uri;
			
			if (locale != null)
				uri = "/" + locale.toLowerCase();
			else
				uri = "/pl";
	
			InputStream inputStream = getClass().getResourceAsStream(uri);

			// A locale without its own resource falls back to the "/pl" resource.
			if (inputStream == null)
				inputStream = getClass().getResourceAsStream("/pl");

			byte[] 		buf;
			DataInputStream in = new DataInputStream(inputStream);
			
			// The resource holds a one-byte string count, read signed, followed by that many UTF
			// strings.
			strings = new String[in.readByte()];
		
			for (int i = 0; i < strings.length; i++) {
				strings[i] = in.readUTF();
			}
			
			inputStream.close();

			// Load help
			String		helpFile = null;

			InputStream helpStream = getClass().getResourceAsStream(uri + ".hlp");
			
			if (helpStream == null) 
				helpStream = getClass().getResourceAsStream("/pl.hlp");			
	
			helpFile = new DataInputStream(helpStream).readUTF();
	
			helpStream.close();    				
			
			buf = null;
				
			// Load leaderboard
			try {				
				highScoreTable = new 
					HighScoreTable("HallOfFame", "aaa", 0, 1, 6, true);
			} catch (Throwable e) {
				// Without a table the game still runs, and each later use checks for null.
				highScoreTable = null;
			}
			
			// Display MIDlet
			display = Display.getDisplay(this);
					
			// Show the title screen
			titleScreen = new TitleScreen();
			titleScreen.setText(helpFile);
			titleScreen.setHighScores(highScoreTable);
			titleScreen.setMidlet(this);
			titleScreen.initialize(null);
			titleScreen.setCommandListener(titleScreen);
			
			LevelSource levelSource = new LevelSource();
			
			// Initialize the game screen
			gameplayScreen = new GameScreen();			
			gameplayScreen.setMidlet(this);
			gameplayScreen.setup(levelSource);
			// Commands from the game screen are also handled by the title screen's commandAction.
			gameplayScreen.setCommandListener(titleScreen);
			
			SoundPlayer.init(this);
			
			titleScreen.setGameScreen(gameplayScreen);
						
			// The menu offers Continue only if the game screen reports a game running.
			MenuCanvas.setShowContinue(gameplayScreen.isRunning());
			
		} catch (Exception e) {
			e.printStackTrace();			
			notifyDestroyed();
		}
	}
	
	public void startApp() {
		try {	
			// firstStart stays true until showGameScreen first runs, so a resume before any game
			// repeats this branch and shows the title again.
			if (firstStart) {
				titleScreen.startGame();
				Vibrator.reset();
				display.setCurrent(titleScreen);
				pendingAction = -1;
				activeScreen = 0;
			} else {
				if (activeScreen == 0)
					titleScreen.resumeGame();
				else
					gameplayScreen.resumeGame();												
			}
			
			// One thread runs until the MIDlet ends, so a resume after pauseApp starts no other.
			if (gameThread == null) {
				gameThread = new Thread(this);
				gameThread.start();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			notifyDestroyed();
		}		
	}


	public void pauseApp() {
		if (activeScreen == 0)
			titleScreen.pauseGame();
		else
			gameplayScreen.pauseGame();		
	}

	public void destroyApp(boolean unconditional) {
		// Stop play thread		   
	    quitRequested = true;
	    
	    try {
	    	// Waits until run has stopped the active screen and ended; run notices quitRequested
	    	// only at the end of a pass.
	    	if (gameThread != null)
	    		gameThread.join();
	    } catch (Exception e) {
	    }		
	}

	public synchronized void setNewGameFlag(boolean b) {
		
		newGameRequested = b;		
		// Always schedules ACTION_GAME, which shows the game screen on the next loop pass.
		pendingAction = 1;
	}

    /**
     * Stops a finished game and hides Continue, or pauses an unfinished one, then restarts the
     * title screen and opens name entry for a score that enters table 0.
     */
    private void showMainMenu() {
    
        if (activeScreen == 0)
        	return;
        
		activeScreen = 0;

		boolean bCheckHighScore = false;
		
		if (gameplayScreen.isFinished() && !gameplayScreen.isRunning()) {
			gameplayScreen.stopGame();
					
			MenuCanvas.setShowContinue(false);
			
			if (highScoreTable != null && 
				highScoreTable.isHighScore(0, gameplayScreen.getScore()))
				bCheckHighScore = true;					
		
		} else {
			if (!gameplayScreen.isPaused()) {
				gameplayScreen.pauseGame();
				MenuCanvas.setShowContinue(gameplayScreen.isRunning());
			} else {
				MenuCanvas.setShowContinue(gameplayScreen.isRunning());
			}			
		}
		
		titleScreen.startGame();
		display.setCurrent(titleScreen);
		// Restarts the timer that opens the menu by itself, since titleScreen.stopGame had pushed
		// it out of range.
		titleScreen.resetIdle();
		
		if (bCheckHighScore) {
			// Shown after the title screen so the name box replaces it; OK then adds the score and
			// returns to the title.
			titleScreen.startNameEntry(0, gameplayScreen.getScore());
		}					
	}

	// Deferred actions
	private static final int	ACTION_MAIN_MENU = 0;
	private static final int    ACTION_GAME = 1;
	
	private int                 pendingAction = -1;
		
	private void processPendingAction() {
		// Taken and reset at once, even for -1 or unknown values, so each action runs once and one
		// that a command sets meanwhile waits for the next pass.
		int action;
		synchronized (this) {
			action = pendingAction;
			pendingAction = -1;
		}
		switch (action) {
		case ACTION_MAIN_MENU:
			showMainMenu();
			break;

		case ACTION_GAME:
			showGameScreen();
			break;		
		}		
	}

	public void requestStop() {
		quitRequested = true;		
    }

	private void showGameScreen() {
		MenuCanvas.setShowContinue(true);
		titleScreen.stopGame();
		
		activeScreen = 1;

		// A new game starts seeded with getScore(0, 0), or 0 without a table.
		if (newGameRequested) {
			if (!gameplayScreen.isFinished() && !firstStart)
				gameplayScreen.stopGame();

			gameplayScreen.repaint();
			
			if (highScoreTable != null)
				gameplayScreen.setScore(highScoreTable.getScore(0, 0));
			else
				gameplayScreen.setScore(0);
			
			gameplayScreen.startGame();
			display.setCurrent(gameplayScreen);
		
		} else {
			if (!gameplayScreen.isFinished())
				gameplayScreen.resumeGame();	
			else
				gameplayScreen.startGame();
			
			display.setCurrent(gameplayScreen);
		}

		
		firstStart = false;	
	}

	public void run() {
				
		boolean 	wasRunning = gameplayScreen.isRunning();
		
		while (!stopRequested) {
			boolean bProcessAction = false;
			
			// Run game loop
			if (activeScreen == 0) {
				titleScreen.gameLoop();
				bProcessAction = titleScreen.isDone();
				// An action already set, such as one from setNewGameFlag, wins over the default
				// one.
				if (bProcessAction && pendingAction == -1)
					pendingAction = ACTION_GAME;
						
			} else
			if (activeScreen == 1) {
				gameplayScreen.gameLoop();				
				bProcessAction = gameplayScreen.isFinished();
				if (bProcessAction && pendingAction == -1)
					pendingAction = ACTION_MAIN_MENU;
			}
			
			// When no action is due, a change in the game's running state is copied to the
			// Continue option.
			if (bProcessAction || pendingAction != -1)
				processPendingAction();
			else
			if (wasRunning != gameplayScreen.isRunning()) {
				wasRunning = gameplayScreen.isRunning();
				MenuCanvas.setShowContinue(wasRunning);
			}
				
			// Checked after the action so a switch in progress completes; the active screen is
			// stopped before the loop ends.
			if (quitRequested) {				
				if (activeScreen == 0) 
					titleScreen.stopGame();
				else					
					gameplayScreen.stopGame();
					
				stopRequested = true;
			}			
		}
		
		gameplayScreen.onIdle();
		titleScreen.onIdle();

		notifyDestroyed();
	}
}
