package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {

	public static GameScene core;
	
	public boolean started = false;

	public void initGame() {
		// startApp runs again after every resume; this flag stops a second GameScene and game
		// thread from being created.
		if (!started) {
			core = new GameScene();
			core.setMidlet(this);
			core.gameThread = new Thread(core);
			// Shown only once the data is loaded: showNotify unpauses, and a paint before then
			// would run a frame that releases the sprites being loaded.
			core.startGame();
			setScreen(core);
			started = true;

			try {
				core.gameThread.start();
			} catch (Exception e) {
			}
		}
	}

	public void setScreen(Displayable t) {
		if (t == null) {
			// Null falls back to the game scene.
			t = core;
		}
		Display.getDisplay(this).setCurrent(t);
	}

	public void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
	}

	public void pauseApp() {
		core.paused = true;
		notifyPaused();
	}

	public void startApp() {
		initGame();
		core.paused = false;
	}

	public void exit() {
		try {
			destroyApp(true);
			notifyDestroyed();
		} catch (Exception e) {
		}
	}
}
