/*
 * Starts a new game, enters the Arena and fights the ogre without paying. Each frame it records
 * the hero's lowest HP until the game reaches state 4. It then checks the loss message and the
 * return to the title's save-slot state 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArenaDeathTest {
	@Test
	public void unpaidTheHeroKeepsATenthOfHisHpUntilTheOgreCrushesHim() {
		Phone.newGame();
		Phone.toArena();
		Phone.fireUntilPlay();
		assertTrue("the boss bar", GameView.getInstance().showProgress);
		Hero hero = GameCore.player;
		// A tenth of max HP (stat 7), cut by integer division: 345 max HP gives a floor of 34.
		int floor = hero.getEffectiveStat((byte) 7) / 10;
		// One-element array, so the polling lambda can keep lowering it.
		int[] lowest = { hero.hp };
		Phone.until(() -> {
			lowest[0] = Math.min(lowest[0], hero.hp);
			return GameView.state == 4;
		}, 1500);
		assertTrue("the ogre hurt him", lowest[0] < hero.getEffectiveStat((byte) 7));
		assertTrue("but never below a tenth", lowest[0] >= floor);
		assertTrue(Phone.text().contains("挑战失败!"));
		Phone.dismiss();
		Phone.until(() -> "TitleMenu".equals(Phone.scene()), 20);
		Phone.frames(2);
		assertEquals("back at the save slots", 1, Phone.getInt(TitleMenu.getInstance(), "state"));
	}
}
