import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Creating the MIDlet stores the static instance, canvas and display that other classes reach
 * through these fields.
 */
public class GameMidlet extends MIDlet {

	/**
	 * The main game canvas.
	 */
	public static GameCanvas gameCanvas;

	public static Display display;

	// the instance of this application
	public static GameMidlet instance;

	// constructor
	public GameMidlet() {
		instance = this;
		ResourcePak.openPak();
		gameCanvas = new GameCanvas();

		display = Display.getDisplay(this);
	}

	protected void startApp() {
		display.setCurrent(gameCanvas);
	}

	protected void pauseApp() {
		// nothing as yet
	}

	protected void destroyApp(boolean unconditional) {
		// nothing as yet
	}

	/**
	 * Calls destroyApp before notifyDestroyed, then clears instance, so it may run only once per
	 * instance.
	 */
	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

}
