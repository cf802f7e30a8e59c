/*
 * Runs two tests, in name order, on the skills page (tab 3) of one new game. The first shows that
 * passive skill 0 cannot go on the quick bar. It then puts skill 4 on key 3 and ranks it from 1 to
 * 5 for 100 to 400 gold, sees rank 6 refused, and ranks skill 0 once. A second rank of skill 0 is
 * refused for gold, and the paid store is declined. The second test hides skill 1 behind story
 * flag 3 and uses painted pixels to tell which skill the last row shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuSkillsTest {
	/**
	 * Skill indexes: 0 is passive, 4 goes on the bar and is ranked to the top.
	 */
	private static final int WARD = 0, SPIN = 4;

	@BeforeClass
	public static void play() {
		Phone.newGame();
	}

	/** The pixels of a skill row's rank frame (x 100..123, the hero's figure starts at 124). */
	private static int[] rankFrame(int[] rgb, int row) {
		int[] cut = new int[24 * 20];
		for (int y = 0; y < 20; y++) {
			System.arraycopy(rgb, (81 + row * 20 + y) * 240 + 100, cut, y * 24, 24);
		}
		return cut;
	}

	/**
	 * Two FIREs on the selected action: one to choose, one to confirm.
	 */
	private static void upgrade() {
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void skillsGoOnTheQuickBarAndRankUpForGoldUntilTheTopOrTheGoldRunsOut() {
		Phone.menuTab(3);
		GameMenu menu = GameMenu.getInstance();
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.shows("被动技无需设置");
		Phone.dismiss();

		// Down to skill 4; FIRE, RIGHT and FIRE set it in bar slot 1, which then holds 10 and the
		// skill index.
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
			assertEquals(rank + 1, GameCore.skillRanks[SPIN]);
		}
		// 4000 minus 100 + 200 + 300 + 400 leaves 3000.
		assertEquals("100 + 200 + 300 + 400", 3000, GameCore.gold);
		Phone.press(Phone.FIRE);
		Phone.shows("该技能已满级");
		Phone.dismiss();
		assertEquals(3000, GameCore.gold);

		for (int i = 0; i < SPIN; i++) {
			Phone.press(Phone.UP);
		}
		int defence = GameCore.player.getEffectiveStat((byte) 11);
		// Ranking skill 0 costs 2000, leaving 1000, and its rank adds 10 plus 150 to defence (stat
		// 11).
		upgrade();
		Phone.dismiss();
		assertEquals(2, GameCore.skillRanks[WARD]);
		assertEquals(1000, GameCore.gold);
		assertEquals("the passive skill's rank bonus", defence + 10 + 150, GameCore.player.getEffectiveStat((byte) 11));
		// The next rank costs more than the 1000 left, so it is refused, and the store that
		// follows is declined.
		upgrade();
		Phone.shows("金钱不足！");
		Phone.press(Phone.FIRE);
		Phone.until(() -> Phone.display().getCurrent() instanceof com.PayCanvas, 20);
		Phone.press(Phone.RSK);
		Phone.until(() -> Phone.display().getCurrent() == GameScreen.getInstance()
				&& Phone.getInt(menu, "subState") == 0, 20);
		assertEquals(2, GameCore.skillRanks[WARD]);
		assertEquals(1000, GameCore.gold);
	}

	@Test
	public void storyLockedSkillsStayHiddenAndTheRowsBelowShowTheListedSkills() {
		Phone.backToPlay();
		// Clears the story flags and sets skill 1 to wait for story flag 3 (the -3).
		GameCore.learnedSkills = 0;
		GameData.hsInfo[1][1] = -3;
		Phone.menuTab(3);
		assertEquals("skill 1 waits for story flag 3", 4, Phone.getInt(GameMenu.class, "itemCount"));
		assertEquals("opening the page sets no story flag", 0, GameCore.learnedSkills);

		// the rows list skills 0, 2, 3 and 4: the last row's rank frame is the spin's (rank 5 by now)
		int[] top = rankFrame(Phone.paint(), 3);
		GameCore.skillRanks[SPIN] = 1;
		int[] low = rankFrame(Phone.paint(), 3);
		GameCore.skillRanks[SPIN] = 5;
		assertFalse("row 3 shows the spin's rank", Arrays.equals(top, low));

		Phone.backToPlay();
		// With bit 3 set the page lists skill 1 again; hsInfo is restored afterwards.
		GameCore.learnedSkills = 1 << 3;
		Phone.menuTab(3);
		assertEquals("the story flag lists it", 5, Phone.getInt(GameMenu.class, "itemCount"));
		GameData.hsInfo[1][1] = 1;
		Phone.backToPlay();
	}
}
