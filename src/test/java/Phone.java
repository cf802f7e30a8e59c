import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test harness: starts the real Midlet in MicroEmulator's headless device (system class loader,
 * memory record stores) and plays it through GameScreen's key events while its own loop runs.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	private static boolean started;

	private Phone() {
	}

	static GameScreen start() {
		if (!started) {
			started = true;
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "Midlet" });
		}
		until(() -> GameScreen.frameCount > 0, 500);
		return GameScreen.getInstance();
	}

	/** From a fresh start to the title menu, music off. */
	static void toTitle() {
		start();
		until(() -> Engine.state == 2, 200);
		press(RSK);
		until(() -> Engine.state == 3, 50);
		press(FIRE);
		until(() -> "WordInfo".equals(scene()), 50);
	}

	/** From a fresh start through START and the empty first slot into play on the first map. */
	static void newGame() {
		toTitle();
		press(FIRE);
		press(FIRE);
		until(() -> GameView.state == 6 && GameMenu.showingStory, 400);
		press(RSK);
		until(() -> GameView.state == 1, 100);
	}

	/** Holds a key until the condition holds, at most maxFrames frames. */
	static void holdUntil(int key, BooleanSupplier condition, int maxFrames) {
		GameScreen.getInstance().keyPressed(key);
		try {
			until(condition, maxFrames);
		} finally {
			GameScreen.getInstance().keyReleased(key);
		}
		frames(1);
	}

	/** Waits for n frames of the game loop. */
	static void frames(int n) {
		int target = GameScreen.frameCount + n;
		long end = System.currentTimeMillis() + 40L * n + 20000;
		while (GameScreen.frameCount < target) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the game loop stopped");
			}
			sleep();
		}
	}

	/** Waits until the condition holds, at most maxFrames frames. */
	static void until(BooleanSupplier condition, int maxFrames) {
		long end = System.currentTimeMillis() + 40L * maxFrames + 20000;
		int last = GameScreen.frameCount + maxFrames;
		while (!condition.getAsBoolean()) {
			if (GameScreen.frameCount > last || System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in " + maxFrames + " frames");
			}
			sleep();
		}
	}

	static void press(int key) {
		hold(key, 2);
		frames(1);
	}

	static void hold(int key, int n) {
		GameScreen.getInstance().keyPressed(key);
		frames(n);
		GameScreen.getInstance().keyReleased(key);
	}

	static void keys(int... keys) {
		for (int key : keys) {
			press(key);
		}
	}

	/** Simple class name of the screen the loop runs now. */
	static String scene() {
		Object s = get(GameScreen.getInstance(), "currentScene");
		return s == null ? null : s.getClass().getName();
	}

	/** One frame painted as the device paints it, read back as 0xRRGGBB pixels. */
	static int[] paint() {
		Image image = Image.createImage(240, 320);
		GameScreen.getInstance().paint(image.getGraphics());
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	/** The strings that one painted frame draws with the device font, joined by '|'. */
	static String text() {
		TextRecorder g = new TextRecorder(Image.createImage(240, 320));
		GameScreen.getInstance().paint(g);
		return g.all();
	}

	static int count(int[] rgb, int colour) {
		int n = 0;
		for (int c : rgb) {
			if (c == colour) {
				n++;
			}
		}
		return n;
	}

	static Object get(Object owner, String name) {
		try {
			Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int getInt(Object owner, String name) {
		return ((Number) get(owner, name)).intValue();
	}

	private static void sleep() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
