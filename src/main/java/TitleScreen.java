/*
 * Shows the splash and title images, opens the menu after a period without input and handles the
 * menu commands. Time passed to onFrame drives a splash phase and then an idle timer that calls
 * showMenu; setting idleTicks to 100000 keeps the timer from firing. New game and Continue set
 * done and tell the MIDlet whether to start fresh. Help, about and high scores share one Form,
 * whose back command restores the earlier screen and empties it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TitleScreen extends MenuCanvas {

	/**
	 * Drawing happens only while this is set; it is set by startGame, showNotify and each splash
	 * frame.
	 */
	private boolean				needsRepaint = true;
	
	private HighScoreTable		highScores;
	private Image				titleImage;
	private Form				form;
	private TextBox				nameBox;
	private int					entryScore;
	private int					entryIndex;
	
	private BaseCanvas			gameScreen;
	private String			    text;
	
	public void setText(String text) {
		this.text = text;
		}
	
	public void setGameScreen(BaseCanvas gameScreen) {
		this.gameScreen = gameScreen;
		}
				
	private boolean 			firstFrame = true;
	private boolean				done;
	
	private Displayable			previousDisplayable;
	
	private int 				pendingMode;
	
	/**
	 * Mode 1 (New game) requests a new game and mode 2 (Continue) does not; done is then seen
	 * by the run loop through isDone.
	 */
	private void applyPendingMode() {	    
		midlet.setNewGameFlag((pendingMode == 1));
		done = true;
		pendingMode = 0;				
	}
				
	public void onMenuClosed() {
	    idleTicks = 0;	    
	}

	
	public synchronized void commandAction(Command c, Displayable d) {
	    super.commandAction(c, d);
	    if (c == exitCommand) {
	        midlet.requestStop();
			return;
		}
			
		if (d == form && c == backCommand) {
		    Display.getDisplay(midlet).setCurrent(previousDisplayable);
		    // Returning to the title restarts its idle timer.
		    if (previousDisplayable == this)
		    	idleTicks = 0;
		    previousDisplayable = null;
		    // Emptied so the next help, about or score list starts from a blank form.
		    while (form.size() > 0)
		        form.delete(0);
		    return;
		}
		
	    if (c == newGameCommand) {
			pendingMode = 1;
			applyPendingMode();

		} else
		if (c == continueCommand) {
			pendingMode = 2;
			applyPendingMode();
			
		} else
		if (c == helpCommand) {
		    form.setTitle(midlet.getString(1));
			form.append(text);
			Display display = Display.getDisplay(midlet);
			previousDisplayable = display.getCurrent();
			display.setCurrent(form);
						
		} else
		if (c == highScoresCommand) {
		    showHighScores(Display.getDisplay(midlet).getCurrent());
		} else
		if (c == aboutCommand) {
		    form.setTitle(midlet.getString(11));
			form.append("Zoy's Rescue Mission v1.0.8\n"+ 
					"Copyright 2002 Acme Studio\n"+
					"www.acmestudio.example");
			Display display = Display.getDisplay(midlet);
			previousDisplayable = display.getCurrent();
			display.setCurrent(form);
		} else
		if (c == soundOnCommand || c == soundOffCommand) {
		    // settings[1] flips between 0 and 1 and is saved, and the game screen's commands are
		    // refreshed too so both menus show the same toggle.
		    settings[1]++;
		    settings[1] %= 2;
		    refreshCommands();
		    gameScreen.refreshCommands();
		    SoundPlayer.setEnabled(settings[1] == 1);
		    saveSettings();
		} else
		if (c == vibrationOnCommand || c == vibrationOffCommand) {
		    settings[2]++;
		    settings[2] %= 2;
		    refreshCommands();
		    gameScreen.refreshCommands();
		    Vibrator.setEnabled(settings[2] == 1);
		    saveSettings();
		} else
		if (c == okCommand) {
		    if (highScores != null) {
		        // Uses the position and score given to startNameEntry; a failed save is ignored
		        // and the list is then shown with the title as back target.
		        highScores.addScore(entryIndex, nameBox.getString(), entryScore);
		        
		        try {
		        	highScores.save();
		        } catch (Exception e) {
		        }
		    }
		    showHighScores(this);		    
		}
	}
	/**
	 * Lists each entry of table 0 as "1. name - score", with the score formatted by the game
	 * screen; without a table the form stays empty.
	 */
	private void showHighScores(Displayable displayable) {
	    form.setTitle(midlet.getString(2));
		String str = "";
		if (highScores != null) {
			int table = 0;
			
			for (int i = 0; i < highScores.getCount(); i++)
				str += ""+(i+1)+". "+highScores.getName(table, i)+" - "+gameScreen.formatScore(highScores.getScore(table, i))+"\n";
			}
		
		form.append(str);
		previousDisplayable = displayable;
		Display.getDisplay(midlet).setCurrent(form);
	}
	
	// Initialize the state of the class
	public void initialize(Object arg) throws Exception {
		super.initialize(arg);		
		
        try {
			// Loaded only here, so the splash phase runs once, and a missing image skips it.
			splashImage = Image.createImage("/splash.png");
			
        } catch (Exception e) {
        	splashImage = null;
        }
        
		form = new Form("");
	    form.addCommand(backCommand);
	    form.setCommandListener(this);
	    
	    // Holds up to eight characters, and its OK command ends name entry.
	    nameBox = new TextBox(midlet.getString(8), "", 8, TextField.ANY);
		nameBox.setMaxSize(8);
	    nameBox.addCommand(okCommand);
	    nameBox.setCommandListener(this);
	}
	
	public void setHighScores(HighScoreTable highScore) {
		highScores = highScore;
	}
	
	public void startGame() {
		try {						
			// Reloaded on each start since stopGame drops it; if loading fails, drawTitle draws
			// nothing.
			titleImage = Image.createImage("/title.png");
						
		} catch (Exception e) {			
		}
		
		pendingMode = 0;
		done = false;
		firstFrame = true;
				
		needsRepaint = true;
				
		super.startGame();		
	}

	private int idleTicks = 0;
	
	public void resetIdle() {
		idleTicks = 0;		
    }

	private Image splashImage;
			
	private int animFrame;
	private int frameAccumulator;
	
	public void onFrame(int dt, int totalElapsed) {		
		try {
		    frameAccumulator += dt;
		    
		    // The remainder past 20 is dropped, so animFrame advances at most once per frame.
		    if (frameAccumulator > 20) {
		        frameAccumulator = 0;
		        animFrame++;
		    }
		    
		    idleTicks += dt;
		    
			if (splashImage != null)  {
				needsRepaint = true;
				
			    // The splash occupies the first 4000 of idle time, drawn by drawTitle, and then
			    // the idle timer starts over.
			    if (idleTicks < 4000) 
			        return;
			    
			    splashImage = null;
			    idleTicks = 0;
		    }
			
			// Fires when this frame's dt would carry idleTicks past 5000: with dt 30 each frame,
			// idleTicks 4980 gives 5010 and opens the menu, and the next frame, at 5010, does not.
			if (idleTicks + dt >= 5000 && idleTicks <= 5000) 
			    showMenu();
			
			if (firstFrame) {
				firstFrame = false;
				SoundPlayer.startMusic();
			}
			
			// Throttle the loop unless a mode change is pending
			switch (pendingMode) {
			case 1:							
			case 2:		
				break;
			default:
				Thread.sleep(10L);			
				break;
			}			
			
		} catch (Exception e) {}		
	}
	
	public void drawGame(Graphics g) {
	    if (needsRepaint) {
			if (Display.getDisplay(midlet).isColor())
				g.setColor(0, 0, 0);
			else
				g.setColor(255, 255, 255);

			g.fillRect(0, 0, getWidth(), getHeight());
	    }
		
		// Draw title screen
		if (needsRepaint) {
			needsRepaint = false;
			drawTitle(g);
		}
	}
	
	private void drawTitle(Graphics g) {
		if (titleImage == null) 
			return;
		
		// The play area is 96 by 65, the same as LevelSource's view size, centred on screen: on
		// 128 by 128, x = 16 and y = (128-65)/2 = 31.
		int width = 96;
		int height = 65;
		
		// Top-left corner of the centred play area
		int x = (getWidth()-width)/2;
		int y = (getHeight()-height)/2;
		
		if (splashImage != null) {
		    // Splash timeline: blank before 1000, the image from 1000 to 3000, then a cleared
		    // screen until onFrame drops it at 4000.
		    if (idleTicks >= 3000) {
		        if (Display.getDisplay(midlet).isColor())
			        g.setColor(0, 0, 0);
			    else
			        g.setColor(255, 255, 255);				    		       
				
				g.fillRect(0, 0, getWidth(), getHeight());
				
		    } else
		    if (idleTicks >= 1000)
				g.drawImage(splashImage, x+(width-splashImage.getWidth())/2, y+(height-splashImage.getHeight())/2, Graphics.TOP|Graphics.LEFT);
		    return;
		}
		
		x += ((width-titleImage.getWidth())/2);
		y += ((height-titleImage.getHeight())/2);
		
		g.drawImage(titleImage, x, y, Graphics.TOP|Graphics.LEFT);
	}
	
	public void onKeyDown(int key, int gameAction) {	
	    showMenu();	    
	}
	
	public void showNotify() {
		super.showNotify();
		needsRepaint = true;
	}
	
	public void stopGame() {
		super.stopGame();
		
		SoundPlayer.stopMusic();
		
		idleTicks = 100000;
		
		titleImage = null;
		splashImage = null;
	}
	
	public void startNameEntry(int index, int score) {	    
		// entryScore and entryIndex are passed to addScore when the name is
		// confirmed.
		entryScore = score;
		entryIndex = index;
		Display.getDisplay(midlet).setCurrent(nameBox);
		// Stops the idle timer so the menu does not open over the name box.
		idleTicks = 100000;
	}

	public boolean isDone() {
		return done;		
	}
}
