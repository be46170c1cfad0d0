/*
 * Starts the game by creating and starting the canvas; exitApp uses the instance saved in
 * startApp, so it must not run before it.
 */
import javax.microedition.midlet.MIDlet;

public final class NET_Lizard extends MIDlet {
	public static NET_Lizard instance;
	public static TetrisCanvas canvas;

	public void startApp() {
		instance = this;
		canvas = new TetrisCanvas();
		canvas.start();
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {}

	public static void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
