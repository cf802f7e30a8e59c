/*
 * From the title, START opens the save slots and the next FIRE begins a new game, which sits in
 * state 6 while the entry script's story shows. RSK skips the story into play state 1. The test
 * then checks the start position, full HP, level 1, the Village caption and counts of three
 * colours in a painted frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void newGameLoadsTheFirstMapAndHandsOverToPlay() {
		Phone.toTitle();
		Phone.press(Phone.FIRE);
		assertEquals("START opens the save slots", 1, Phone.getInt(TitleMenu.getInstance(), "state"));
		Phone.press(Phone.FIRE);
		Phone.until(() -> GameView.state == 6, 400);
		assertEquals(0, GameData.stageIndex);
		assertTrue("the entry script tells the story first", GameMenu.showingStory);
		Phone.press(Phone.RSK);
		Phone.until(() -> GameView.state == 1, 100);

		assertEquals("the hero stands at the start", 160, GameCore.player.x);
		assertEquals(320, GameCore.player.y);
		assertEquals(GameCore.player.getEffectiveStat((byte) 7), GameCore.player.hp);
		assertEquals(1, GameCore.level);
		assertTrue("the map's caption", Phone.text().contains("Village"));
		int[] frame = Phone.paint();
		// Exact colour counts: floor green must cover most of the frame, while the HP bar's red
		// and the hero's blue just need to appear.
		assertTrue("floor tiles", Phone.count(frame, 0x6A9A50) > 20000);
		assertTrue("the HP bar", Phone.count(frame, 0xE03030) > 100);
		assertTrue("the hero", Phone.count(frame, 0x3060E0) > 100);
	}
}
