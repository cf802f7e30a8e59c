/*
 * From the title menu, UP then FIRE picks quit, which puts the menu in state 5 to ask first. A
 * second FIRE must then end the loop and clear Midlet.instance within ten seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QuitTest {
	@Test
	public void quitAsksThenEndsTheLoopAndTheMidlet() {
		Phone.toTitle();
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals("quit asks first", 5, Phone.getInt(TitleMenu.getInstance(), "state"));
		// This key is sent straight to the canvas, because Phone.press waits for frames that a
		// stopped loop would never count.
		GameScreen.getInstance().keyPressed(Phone.FIRE);
		long end = System.currentTimeMillis() + 10000;
		while (Midlet.instance != null && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		assertNull("the loop ended and destroyed the MIDlet", Midlet.instance);
	}
}
