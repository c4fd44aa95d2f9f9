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
		// The AMS calls startApp again after a pause; the game is created once, and resumes then.
		if (game == null) {
			Display display = Display.getDisplay(this);
			game = new GameController(this, display);
			display.setCurrent(game);
		} else {
			game.showNotify();
		}
	}

	// The host's pause (an interruption): the game pauses as when its canvas is hidden.
	protected void pauseApp() {
		if (game != null) {
			game.hideNotify();
		}
	}

	protected void destroyApp(boolean unconditional) {
	}
}
