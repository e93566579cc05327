/*
 * Runs the cube game as a MIDlet: on start it builds the game screen, attaches its commands and
 * shows it, then one listener handles commands from both the game and help screens, quitting,
 * opening or leaving help, or passing select and shuffle to the game.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Startup extends MIDlet implements CommandListener {
	GameScreen game;
	Command selectCommand = new Command("Select", Command.SCREEN, 0);
	Command shuffleCommand = new Command("Shuffle", Command.SCREEN, 1);
	Command helpCommand = new Command("Help", Command.HELP, 1);
	Command backCommand = new Command("Back", Command.BACK, 0);
	Command exitCommand = new Command("Quit", Command.EXIT, 0);
	/**
	 * startApp can run again after a pause; only the first run builds and shows the GameScreen, so
	 * a resume keeps the same game on the screen it left.
	 */
	protected final void startApp() throws MIDletStateChangeException {
		if(game == null) {
			game = new GameScreen();
			game.addCommand(selectCommand);
			game.addCommand(shuffleCommand);
			game.addCommand(helpCommand);
			game.addCommand(exitCommand);
			game.setCommandListener(this);
			Display.getDisplay(this).setCurrent(game);
		}
	}
	protected final void pauseApp() {
	}
	protected final void destroyApp(boolean unconditional) {
	}
	/**
	 * Commands are matched by identity against the shared fields, so only these exact instances
	 * are recognised.
	 */
	public void commandAction(Command com, Displayable dis) {
		Display display = Display.getDisplay(this);
		if(com == exitCommand) {
			// notifyDestroyed does not call destroyApp, so it is called first.
			destroyApp(true);
			notifyDestroyed();
		} else if(com == helpCommand) {
			Form help = new Form("Help");
			help.append("" +
"Use the direction keys to rotate the cube on the screen.\n" +
"Hold FIRE to display a cursor over the selected facelet nearest the centre of the screen; press a direction while holding FIRE to rotate a layer. Alternatively, choose SELECT to toggle the selection mode and then press a direction key instead of holding FIRE.\n" +
"Pressing A or B will rotate the face parallel to the selected facelet clockwise or anticlockwise.");
			// Back is only on the help form, so its branch always returns to the existing game.
			help.addCommand(backCommand);
			help.setCommandListener(this);
			display.setCurrent(help);
		} else if(com == backCommand) {
			display.setCurrent(game);
		} else if(com == selectCommand) {
			game.select();
		} else if(com == shuffleCommand) {
			game.shuffle();
		}
	}
}
