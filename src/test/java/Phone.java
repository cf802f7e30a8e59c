import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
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
		until(() -> StartScreen.state == 2, 200);
		press(RSK);
		until(() -> StartScreen.state == 3, 50);
		press(FIRE);
		until(() -> "TitleMenu".equals(scene()), 50);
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

	/** Walks from the start of a new game until the hero touches the elder. */
	static void toElder() {
		Hero hero = GameCore.player;
		holdUntil(LEFT, () -> hero.x <= 96, 100);
		holdUntil(UP, () -> hero.hitSprite != null, 100);
	}

	/** Presses fire until a painted frame shows the text. */
	static void fireUntilText(String text) {
		for (int i = 0; i < 30 && !text().contains(text); i++) {
			press(FIRE);
		}
		if (!text().contains(text)) {
			throw new AssertionError("wanted " + text + "; the screen shows " + text() + " in view state "
					+ GameView.state + " with the hero at " + GameCore.player.x + "," + GameCore.player.y);
		}
	}

	/** Walks the hero towards the actor until he is within d pixels on both axes. */
	static void approach(Actor target, int d) {
		Hero hero = GameCore.player;
		for (int i = 0; i < 100 && (Math.abs(target.x - hero.x) > d || Math.abs(target.y - hero.y) > d); i++) {
			int dx = target.x - hero.x;
			int dy = target.y - hero.y;
			hold(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? LEFT : RIGHT) : (dy < 0 ? UP : DOWN), 3);
		}
	}

	/** The kind of the HUD toast queued last (0 no stamina, 1 cooling down, 2 potion, 3 level up...). */
	static int lastToast() {
		short[][] queue = (short[][]) get(GameView.getInstance(), "queue");
		int tail = getInt(GameView.getInstance(), "queueTail");
		return queue[(tail + queue.length - 1) % queue.length][0];
	}

	/** From play, opens the left-soft-key menu on tab n (1..8) and enters its page. */
	static void menuTab(int n) {
		press(LSK);
		until(() -> GameView.state == 2, 10);
		for (int i = 1; i < n; i++) {
			press(RIGHT);
		}
		if (n > 1) {
			press(FIRE);
		}
	}

	/** Backs out of the menu (or any panel) with the right soft key until play resumes. */
	static void backToPlay() {
		for (int i = 0; i < 10 && GameView.state != 1; i++) {
			press(RSK);
		}
		until(() -> GameView.state == 1, 10);
	}

	/** Waits until a painted frame shows the text (a message is typed out over some frames). */
	static void shows(String text) {
		until(() -> text().contains(text), 60);
	}

	/** Presses fire until the text box is gone. */
	static void dismiss() {
		for (int i = 0; i < 10 && GameView.confirming; i++) {
			press(FIRE);
		}
	}

	/** Walks to the elder and answers yes to his question: task 1 begins. */
	static void acceptElder() {
		toElder();
		press(FIRE);
		fireUntilText("Will you face the ogre?");
		press(FIRE);
		fireUntilPlay();
	}

	/** From the start of a new game, walks north over the marked tiles into the Arena's entry script. */
	static void toArena() {
		holdUntil(UP, () -> GameView.state != 1, 150);
		until(() -> GameData.stageIndex == 2 && GameView.state == 6, 200);
	}

	/** Presses fire until the script has run to its end and play resumes. */
	static void fireUntilPlay() {
		for (int i = 0; i < 60 && GameView.state != 1; i++) {
			press(FIRE);
		}
		until(() -> GameView.state == 1, 10);
	}

	/** Holds a key until the condition holds, at most maxFrames frames. */
	static void holdUntil(int key, BooleanSupplier condition, int maxFrames) {
		keyPressed(key);
		try {
			until(condition, maxFrames);
		} finally {
			keyReleased(key);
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
		keyPressed(key);
		frames(n);
		keyReleased(key);
	}

	/** The device's display. */
	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** A key goes to the screen that is current, as on the phone; to the game's canvas at once. */
	static void keyPressed(int key) {
		if (display().getCurrent() == GameScreen.getInstance()) {
			GameScreen.getInstance().keyPressed(key);
		} else {
			display().keyPressed(key);
		}
	}

	static void keyReleased(int key) {
		if (display().getCurrent() == GameScreen.getInstance()) {
			GameScreen.getInstance().keyReleased(key);
		} else {
			display().keyReleased(key);
		}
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
		GameMenu.needsRepaint = true;
		GameScreen.getInstance().paint(image.getGraphics());
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	/** The strings and digit-strip numbers that one whole painted frame draws, joined. */
	static String text() {
		TextRecorder g = new TextRecorder(Image.createImage(240, 320));
		GameMenu.needsRepaint = true;
		GameScreen.getInstance().paint(g);
		return g.all();
	}

	/** The strings that the current screen of the device (e.g. the paid store's canvas) draws. */
	static String deviceText() {
		TextRecorder g = new TextRecorder(Image.createImage(240, 320));
		display().paint(g);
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

	static void set(Object owner, String name, Object value) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner, value);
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
