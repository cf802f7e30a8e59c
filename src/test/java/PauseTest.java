/*
 * Drives the running game through Phone to test pausing. Hiding the canvas freezes the frame
 * counter, and showing it again keeps the pause screen up until a key is pressed. That key only
 * resumes play and does not move the hero. A second test pauses and restarts the MIDlet through
 * MicroEmulator's bridge, then counts frames over one second to check that a single loop runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {
	@Test
	public void hidingTheCanvasPausesTheGameAndAKeyResumesIt() throws InterruptedException {
		Phone.newGame();
		Hero hero = GameCore.player;
		int x = hero.x;
		GameScreen screen = GameScreen.getInstance();
		screen.hideNotify();
		// Waiting 100 ms lets a frame already under way finish before the counter is sampled.
		Thread.sleep(100);
		int frozen = GameScreen.frameCount;
		Thread.sleep(1000);
		assertEquals("the game stands still while hidden", frozen, GameScreen.frameCount);
		screen.showNotify();
		Thread.sleep(400);
		assertEquals("and while paused", frozen, GameScreen.frameCount);
		String text = Phone.text();
		assertTrue(text.contains("游戏暂停"));
		assertTrue(text.contains("按任意键继续"));

		screen.keyPressed(Phone.LEFT);
		Thread.sleep(200);
		screen.keyReleased(Phone.LEFT);
		Phone.frames(5);
		assertTrue("running again", GameScreen.frameCount > frozen);
		// LEFT was held for 200 ms, yet x is unchanged, so the press only ended the pause.
		assertEquals("the key only woke it", x, hero.x);
		assertEquals(1, GameView.state);
		assertTrue(!Phone.text().contains("游戏暂停"));
	}

	@Test
	public void resumingTheMidletKeepsItsOneLoopRunning() throws Exception {
		Phone.start();
		MIDletAccess host = MIDletBridge.getMIDletAccess();
		host.pauseApp();
		host.startApp();
		Phone.frames(5);
		int first = GameScreen.frameCount;
		Thread.sleep(1000);
		int perSecond = GameScreen.frameCount - first;
		assertTrue("still running", perSecond > 0);
		// One loop at 25 frames a second gives about 25 frames here, and two loops would give
		// about 50, so 40 separates the cases.
		assertTrue("one loop at 25 frames a second, not two", perSecond < 40);
		assertEquals(GameScreen.getInstance(), Phone.display().getCurrent());
	}
}
