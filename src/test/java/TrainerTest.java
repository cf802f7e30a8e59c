/*
 * Walks a new game's hero to the trainer and talks until the menu opens, closes it while the
 * two-action entry is on its second action, then checks that an entry on tab 4 opens on its first
 * action.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrainerTest {
	@Test
	public void theTrainersViewerClosedMidChainLeavesTheMovesPageOnItsFirstAction() {
		Phone.newGame();
		Hero hero = GameCore.player;
		Phone.holdUntil(Phone.UP, () -> hero.y <= 200, 100);
		Phone.holdUntil(Phone.LEFT, () -> hero.hitSprite != null, 100);
		assertEquals("the trainer", 2, hero.hitSprite.kind);
		// At most twenty presses, stopping once the menu is pending.
		for (int i = 0; i < 20 && !GameMenu.exitPending; i++) {
			Phone.press(Phone.FIRE);
		}
		assertEquals("DOUBLE, two actions", 8, GameData.hkfExtra[Phone.getInt(GameMenu.class, "selectedIndex")].length);
		Phone.until(() -> Phone.getInt(GameMenu.class, "animFrame") == 1, 100);
		Phone.press(Phone.RSK);
		Phone.until(() -> GameView.state == 1, 20);

		Phone.menuTab(4);
		assertEquals("SLASH, one action", 4, GameData.hkfExtra[GameMenu.getInstance().cursor].length);
		Phone.paint();
		assertEquals("its first action", 0, Phone.getInt(GameMenu.class, "animFrame"));
		Phone.backToPlay();
	}
}
