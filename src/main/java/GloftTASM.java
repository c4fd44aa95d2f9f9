import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the program's start. It creates the game canvas and shows it; the canvas's loop
 * ends the MIDlet itself (notifyDestroyed) once the game sets runState to -1.
 */
public final class GloftTASM extends MIDlet {
	static GloftTASM instance;

	private GameController game;

	public GloftTASM() {
		instance = this;
	}

	protected void startApp() {
		// The AMS calls startApp again after a pause; the game is created once.
		if (game == null) {
			Display display = Display.getDisplay(this);
			game = new GameController(this, display);
			display.setCurrent(game);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
