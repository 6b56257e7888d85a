/*
 * Starts the game when the platform starts the MIDlet: it stores itself in a static field, starts
 * the canvas thread and shows the canvas. quit() later ends the MIDlet from that thread.
 */
package MILE;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MILEENTRY extends MIDlet {
	static MILEENTRY instance;

	protected final void startApp()
			throws MIDletStateChangeException {
		instance = this;
		GameCanvas.instance.startThread();
		Display.getDisplay(this).setCurrent(GameCanvas.instance);
	}

	protected final void pauseApp() {}

	protected final void destroyApp(boolean flag)
			throws MIDletStateChangeException {}

	public static final void quit() {
		instance.notifyDestroyed();
		instance = null;
	}
}
