/*
 * Sets up the game once and switches screens by command. The first startApp builds a GameCanvas
 * with Quit and Help and a help Form with Back, all wired to this listener. Quit ends the MIDlet.
 * Help shows the form and pauses a running game. Back returns to the canvas and resumes it only
 * when helpPaused records that Help did the pausing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class FutureForce extends MIDlet implements CommandListener
{
	private static Command quitCommand;
	private static Command helpCommand;
	private static Command backCommand;
	private static GameCanvas gameScreen;
	private static Display display;
	private static Form helpForm;
	/**
	 * Shared between the Help and Back branches and set again on every Help press.
	 */
	private static boolean helpPaused;
	
	public void startApp() 
	{
		// The phone calls startApp again when it resumes the MIDlet; the canvas and its game stay.
		if(display == Display.getDisplay(this))
		{
			return;
		}
		
		quitCommand = new Command("Quit", Command.EXIT, 1);
		helpCommand = new Command("Help", Command.HELP, 2);
		backCommand = new Command("Back", Command.SCREEN, 1);
		
		display = Display.getDisplay(this);
		
		gameScreen = new GameCanvas(display);
		gameScreen.addCommand(quitCommand);
		gameScreen.addCommand(helpCommand);
		gameScreen.setCommandListener(this);
		
		helpForm = new Form("Help");
		helpForm.append("-Future Force- \n");
		helpForm.append("-------------- \n");
		helpForm.append("You are a fighter pilot for Terran Command, fighting off the alien menace of The Fallen. \n");
		helpForm.append("4 & 6 to move back and forth. \n");
		helpForm.append("2 & 8 to move up and down. \n");
		helpForm.append("5 to fire lasers. \n");
		helpForm.append("\t Enjoy. \n");
		helpForm.append(" \n");
		helpForm.append("mobilegames.example");
		helpForm.addCommand(backCommand);
		helpForm.setCommandListener(this);
		
		Display.getDisplay(this).setCurrent(gameScreen);
	}

	public void commandAction(Command c, Displayable s) 
	{
		if(c.equals(quitCommand))
		{
			// destroyApp is empty here, so notifyDestroyed alone tells the platform that the
			// MIDlet has ended.
			destroyApp(false);
			notifyDestroyed();
		}
		else if(c.equals(helpCommand))
		{
			Display.getDisplay(this).setCurrent(helpForm);
			
			// Read before toggling: if the player had already paused, helpPaused becomes false, so
			// Help and then Back both leave the game paused.
			helpPaused = !gameScreen.paused;
			if(helpPaused)
			{
				gameScreen.togglePause();
			}
		}
		else if(c.equals(backCommand))
		{
			Display.getDisplay(this).setCurrent(gameScreen);
			
			// Back resumes only a game that help paused.
			if(helpPaused)
			{
				gameScreen.togglePause();
			}
		}
	}
	
	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {}

}
