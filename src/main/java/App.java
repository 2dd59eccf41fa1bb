import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game's canvas and ends when the game's loops have stopped.
 */
public final class App extends MIDlet {

	public App() {
		instance = this;
	}

	public final void startApp() {
		if (canvas == null)
			canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/**
	 * Stops the game's loops; the repaint loop then calls destroyApp(true).
	 */
	public static void quit() {
		GameCanvas.stopped = true;
	}

	public static App instance;
	private GameCanvas canvas;
}
