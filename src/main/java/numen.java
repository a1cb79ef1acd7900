/*
 * A MIDlet that shows one GameCanvas from its constructor and starts a new thread on each startApp
 * call to run the canvas loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class numen extends MIDlet implements Runnable {

	private static GameCanvas mainScreen;

	public numen() {
		mainScreen  = new GameCanvas();
		Display.getDisplay(this).setCurrent(mainScreen);
	}

	public void run() {
		// A true result from runLoop ends the MIDlet; with false the thread simply ends.
		if (mainScreen.runLoop()) {
			notifyDestroyed();
		}
	}

	public void startApp() {
		(new Thread(this)).start();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.requestStop();
	}
}
