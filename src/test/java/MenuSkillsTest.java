import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuSkillsTest {
	private static final int WARD = 0, SPIN = 4;

	private static void upgrade() {
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void skillsGoOnTheQuickBarAndRankUpForGoldUntilTheTopOrTheGoldRunsOut() {
		Phone.newGame();
		Phone.menuTab(3);
		GameMenu menu = GameMenu.getInstance();
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.shows("被动技无需设置");
		Phone.dismiss();

		for (int i = 0; i < SPIN; i++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals(SPIN, menu.cursor);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.shows("设置成功！");
		Phone.dismiss();
		assertEquals("key 3 now holds the skill", 10, GameCore.slots[1][0]);
		assertEquals(SPIN, GameCore.slots[1][1]);

		Phone.press(Phone.RIGHT);
		for (int rank = 1; rank < 5; rank++) {
			upgrade();
			Phone.shows("技能升级成功");
			Phone.dismiss();
			assertEquals(rank + 1, GameCore.saveBuffer[SPIN]);
		}
		assertEquals("100 + 200 + 300 + 400", 3000, GameCore.gold);
		Phone.press(Phone.FIRE);
		Phone.shows("该技能已满级");
		Phone.dismiss();
		assertEquals(3000, GameCore.gold);

		for (int i = 0; i < SPIN; i++) {
			Phone.press(Phone.UP);
		}
		int defence = GameCore.player.getEffectiveStat((byte) 11);
		upgrade();
		Phone.dismiss();
		assertEquals(2, GameCore.saveBuffer[WARD]);
		assertEquals(1000, GameCore.gold);
		assertEquals("the passive skill's rank bonus", defence + 10 + 150, GameCore.player.getEffectiveStat((byte) 11));
		upgrade();
		Phone.shows("金钱不足！");
		Phone.press(Phone.FIRE);
		Phone.until(() -> Phone.display().getCurrent() instanceof com.PayCanvas, 20);
		Phone.press(Phone.RSK);
		Phone.until(() -> Phone.display().getCurrent() == GameScreen.getInstance()
				&& Phone.getInt(menu, "subState") == 0, 20);
		assertEquals(2, GameCore.saveBuffer[WARD]);
		assertEquals(1000, GameCore.gold);
	}
}
