/*
 * Starts the game: the constructor stores the MIDlet and a single GameCanvas in static fields. The
 * lifecycle callbacks pass resume and hide on to the canvas, and destroy clears the display and
 * sets running to false.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	public static GameMidlet instance;
	public static GameCanvas canvas;
	public static volatile boolean running = true;

	public GameMidlet() {
		instance = this;
		canvas = new GameCanvas();
	}

	public final void startApp() {
		if (canvas != null) {
			canvas.resume();
		} else {
			canvas.showNotify();
		}
	}

	public final void pauseApp() {
		canvas.hideNotify();
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		if (Display.getDisplay(this) != null) {
			Display.getDisplay(this).setCurrent(null);
		}
		running = false;
		notifyDestroyed();
	}
}
