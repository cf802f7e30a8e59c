/*
 * Walks to the elder and talks to him. Touching him shows his name, and FIRE enters view state 6
 * with an emote sequence set on him. Once the text box is up, the paint starts with his name,
 * draws portrait tile set 0 in its colour, and the text grows over frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TalkTest {
	@Test
	public void theElderSaysHisPagesWithNamePortraitAndEmote() {
		Phone.newGame();
		Phone.toElder();
		assertEquals(5, GameCore.player.hitSprite.type);
		assertTrue("his name shows when touched", Phone.text().contains("Elder"));

		Phone.press(Phone.FIRE);
		assertEquals(6, GameView.state);
		assertTrue("the emote over his head", GameCore.player.hitSprite.sequence >= 0);
		Phone.until(() -> GameView.confirming, 40);
		String first = Phone.text();
		assertTrue("the speaker's name", first.startsWith("Elder"));
		assertNotNull("his portrait", GameMenu.uiTileSet);
		assertEquals(0, GameMenu.uiTileSet.fileId);
		assertTrue("drawn left", Phone.count(Phone.paint(), 0xE0A060) > 48 * 40);
		Phone.frames(10);
		assertTrue("the text is typed out", Phone.text().length() > first.length());

		int pages = 0;
		// Each round presses FIRE twice. The cap of 20 rounds ends the loop if the box never
		// closes, and at least three rounds show that there were several pages.
		while (GameView.confirming && pages < 20) {
			Phone.press(Phone.FIRE);
			Phone.press(Phone.FIRE);
			pages++;
		}
		assertTrue("more than one page", pages >= 3);
		Phone.until(() -> Phone.text().contains("Will you face the ogre?"), 10);
	}
}
