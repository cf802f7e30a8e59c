/*
 * Walks a new game's hero into the glade and checks that its event sets flag 53, shows a skip
 * label and pans north. It then skips to the narration and walks back in to show the event does
 * not start again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ZoneTest {
	@Test
	public void theGladeRunsItsEventOnceAndItsSkipKeyJumpsAhead() {
		Phone.newGame();
		Hero hero = GameCore.player;
		Phone.holdUntil(Phone.RIGHT, () -> hero.x >= 280, 100);
		Phone.holdUntil(Phone.DOWN, () -> GameView.state == 6, 40);
		assertEquals(1, GameData.flags[53]);
		Phone.frames(5);
		assertTrue("the skip label", Phone.text().contains("Skip"));
		int cameraY = GameView.cameraY;
		Phone.frames(5);
		assertTrue("the camera pans north", GameView.cameraY < cameraY);

		Phone.press(Phone.RSK);
		Phone.until(() -> GameView.confirming, 5);
		Phone.frames(30);
		assertTrue("skipped to the narration", Phone.text().contains("The arena"));
		assertTrue(!Phone.text().contains("Skip"));
		Phone.fireUntilPlay();

		Phone.holdUntil(Phone.UP, () -> hero.y < 330, 30);
		Phone.hold(Phone.DOWN, 30);
		assertTrue("back in the glade", hero.y > 360);
		// Play state 1 rather than 6 shows the event did not start a second time.
		assertEquals("no second time", 1, GameView.state);
	}
}
