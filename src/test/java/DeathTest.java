import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Sets itemStates[0] to -100, which the test's name treats as the full version paid, then lets the
 * slime wear the hero down. It checks that the potions ran out before HP hit 0. Then it declines
 * the revive offer in PayCanvas (code 3) and checks that the game ends back at the save slots.
 */
public class DeathTest {
	@Test
	public void withTheFullVersionPaidTheHeroCanDieAndTheUnpaidReviveEndsTheGame() {
		Phone.newGame();
		ShopMenu.itemStates[0] = -100;
		Hero hero = GameCore.player;
		Unit slime = (Unit) GameView.actors[1];
		Phone.approach(slime, 30);
		// Sticky flag: once any frame shows no potions together with toast 6, it stays set, since
		// both may change again before HP reaches 0.
		boolean[] noPotion = new boolean[1];
		Phone.until(() -> {
			noPotion[0] |= GameCore.getCount(8, 1) == 0 && Phone.lastToast() == 6;
			return hero.hp == 0;
		}, 2000);
		assertTrue("potions ran out first", noPotion[0]);
		Phone.until(() -> Phone.display().getCurrent() instanceof com.PayCanvas, 20);
		assertEquals("the revive offer", 3, ShopMenu.getSelectedCode());
		Phone.press(Phone.RSK);
		Phone.until(() -> Phone.text().contains("游戏结束!"), 40);
		assertEquals(0, hero.hp);
		Phone.dismiss();
		Phone.until(() -> "TitleMenu".equals(Phone.scene()), 20);
		Phone.frames(2);
		assertEquals("back at the save slots", 1, Phone.getInt(TitleMenu.getInstance(), "state"));
	}
}
