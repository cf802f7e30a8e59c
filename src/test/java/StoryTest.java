/*
 * Starts a new game from the title and checks the story page: it is mostly black with white text
 * and a skip label. storyTimer must advance more than twice as far in ten frames with FIRE held as
 * without. RSK ends the story and play begins.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {
	private static int typed() {
		return Phone.getInt(GameMenu.getInstance(), "storyTimer");
	}

	@Test
	public void theStoryIsTypedOnBlackFireSpeedsItAndTheRightSoftKeySkipsIt() {
		Phone.toTitle();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.until(() -> GameMenu.showingStory, 400);
		int[] frame = Phone.paint();
		assertTrue("black page", Phone.count(frame, 0) > 70000);
		assertTrue("white text", Phone.count(frame, 0xFFFFFF) > 0);
		assertTrue(Phone.text().contains("跳过"));

		int before = typed();
		Phone.frames(10);
		int slow = typed() - before;
		before = typed();
		Phone.hold(Phone.FIRE, 10);
		int fast = typed() - before;
		assertTrue("fire types faster", fast > 2 * slow);

		Phone.press(Phone.RSK);
		assertFalse(GameMenu.showingStory);
		Phone.until(() -> GameView.state == 1, 50);
	}
}
