/*
 * In one new game, opens the sword page (tab 8) and sockets gem 2 for 50 attack. It enhances the
 * sword once for 500 gold and 200 attack. Then it sets the level to 11 and checks that the next
 * enhancement is refused with the gold kept.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuSwordTest {
	private static final int GEM = 2;

	@Test
	public void gemsGoInSocketsAndGoldEnhancesTheSwordUpToItsTop() {
		Phone.newGame();
		int attack = GameCore.player.getEffectiveStat((byte) 8);
		Phone.menuTab(8);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.shows("镶嵌成功！");
		Phone.dismiss();
		assertEquals("the first socket holds the gem", GEM, GameCore.weaponSlots[0]);
		assertEquals(0, GameCore.getCount(8, GEM));
		assertEquals("its attack 50", attack + 50, GameCore.player.getEffectiveStat((byte) 8));

		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.shows("强化成功！");
		Phone.dismiss();
		assertEquals(1, GameCore.weaponSlots[5]);
		assertEquals(4000 - 500, GameCore.gold);
		// 50 from the gem plus 200 for enhancement level 1.
		assertEquals("200 a level", attack + 250, GameCore.player.getEffectiveStat((byte) 8));

		// weaponSlots[5] holds the enhancement level; at 11 the next enhancement is refused.
		GameCore.weaponSlots[5] = 11;
		Phone.press(Phone.FIRE);
		Phone.shows("已达最好级别！");
		Phone.dismiss();
		assertEquals(11, GameCore.weaponSlots[5]);
		assertEquals(3500, GameCore.gold);
	}
}
