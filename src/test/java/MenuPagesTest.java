/*
 * Shares one new game across five ordered tests of the menu's pages. The status page text must
 * hold the hero's figures, and the moves page must animate both actions of a chain. The tasks page
 * must be empty, then list task 1 after acceptElder. Opening a chest must reach the first chest
 * goal and grant its reward. The last test swaps in tier thresholds to check how the summary row
 * counts tiers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The status, moves, tasks and goals pages, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuPagesTest {
	@BeforeClass
	public static void play() {
		Phone.newGame();
	}

	@Test
	public void aStatusShowsTheHerosOwnFigures() {
		Hero hero = GameCore.player;
		Phone.menuTab(1);
		String page = Phone.text();
		// The figures are drawn side by side, so current and max HP are matched as one joined
		// string.
		assertTrue(page.contains("" + hero.hp + hero.getEffectiveStat((byte) 7)));
		assertTrue(page.contains("" + GameCore.stamina + GameCore.maxStamina));
		// EXP is 0 at the start, followed by the EXP needed for the next level.
		assertTrue(page.contains("0" + GameCore.getNextLevelExp()));
		assertTrue(page.contains("" + hero.getEffectiveStat((byte) 8) + hero.getEffectiveStat((byte) 11)));
		Phone.backToPlay();
	}

	@Test
	public void bMovesListsTheMovesAndTheHeroActsOutEachChain() {
		Phone.menuTab(4);
		// One row per hkfExtra entry.
		assertEquals(GameData.hkfExtra.length, Phone.getInt(GameMenu.class, "itemCount"));
		Phone.press(Phone.DOWN);
		assertEquals(1, GameMenu.getInstance().cursor);
		boolean[] played = new boolean[2];
		// Samples animFrame over four paints, expecting both values 0 and 1.
		for (int i = 0; i < 4; i++) {
			Phone.paint();
			played[Phone.getInt(GameMenu.class, "animFrame")] = true;
		}
		assertTrue("both actions of the chain play", played[0] && played[1]);
		Phone.backToPlay();
	}

	@Test
	public void cTasksListTheElderTaskOnceGiven() {
		Phone.menuTab(6);
		assertEquals("none yet", 0, Phone.getInt(GameMenu.class, "itemCount"));
		Phone.backToPlay();
		Phone.acceptElder();
		Phone.menuTab(6);
		assertEquals(1, Phone.getInt(GameMenu.class, "itemCount"));
		assertEquals("task 1", 1, ((short[]) Phone.get(GameMenu.getInstance(), "selectedItem"))[0]);
		assertEquals("active", 1, GameData.flags[1]);
		Phone.backToPlay();
	}

	@Test
	public void dOpeningAChestReachesTheChestGoalAndGrantsItsReward() {
		Hero hero = GameCore.player;
		int jade = GameCore.getCount(8, 0);
		// Right to x 222, down until a sprite is touched or y passes 300, then up onto the chest.
		Phone.holdUntil(Phone.RIGHT, () -> hero.x >= 222, 100);
		Phone.holdUntil(Phone.DOWN, () -> hero.hitSprite != null || hero.y > 300, 100);
		Phone.holdUntil(Phone.UP, () -> hero.hitSprite != null, 100);
		Phone.press(Phone.FIRE);
		Phone.until(() -> GameCore.getCount(8, 0) == jade + 1, 100);
		Phone.menuTab(5);
		Phone.press(Phone.DOWN);
		assertEquals("the chests row", 1, GameMenu.getInstance().cursor);
		// The chest goal's tier index becomes 1, and the next threshold, 32767, is shown.
		assertEquals("its first goal is reached", 1, GameMenu.tierIndexes[1]);
		assertTrue("the next goal", Phone.text().contains("32767"));
		Phone.backToPlay();
	}

	@Test
	public void eTheSummaryRowCountsEveryTierOfAStatAboveAllItsThresholds() {
		// The shipped rows are kept so they can be put back, along with statStrength, because
		// these statics outlive the test.
		short[][] shipped = GameMenu.tierThresholds.clone();
		// Strength 20 is above both thresholds, 1 and 5, so both bonuses count: 10 + 7 = 17.
		GameMenu.tierThresholds[0] = new short[] { 1, 10, 5, 7 };
		// Negative thresholds sit below the summary's count, so it reaches its last tier, index 1.
		GameMenu.tierThresholds[5] = new short[] { -2, 0, -1, 0 };
		GameMenu.statStrength = 20;
		Phone.menuTab(5);
		for (int i = 0; i < 5; i++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals("the summary row", 5, GameMenu.getInstance().cursor);
		assertEquals("both strength tiers", 17, Phone.getInt(GameMenu.class, "strengthBonus"));
		assertEquals("the last summary tier", 1, GameMenu.tierIndexes[5]);
		Phone.paint();
		Phone.backToPlay();
		GameMenu.tierThresholds = shipped;
		GameMenu.statStrength = 0;
	}
}
