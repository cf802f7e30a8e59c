import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
	public static Midlet instance;
	private boolean started;

	public Midlet() {
		instance = this;
	}

	protected void startApp() {
		GameScreen screen = GameScreen.getInstance();
		Display.getDisplay(this).setCurrent(screen);
		if (!started) {
			started = true;
			new Thread(screen).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
