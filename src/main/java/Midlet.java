import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
	public static Midlet instance;
	private boolean started;

	public Midlet() {
		instance = this;
	}

	/** Called again when the host resumes the MIDlet: the canvas is still current and its loop runs. */
	protected void startApp() {
		if (!started) {
			started = true;
			GameScreen screen = GameScreen.getInstance();
			Display.getDisplay(this).setCurrent(screen);
			new Thread(screen).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
