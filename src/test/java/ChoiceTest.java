/*
 * Stands the hero at the elder in one new game and answers his question twice. The no branch must
 * run first: it leaves flag 52 at 0, so the same question comes again. The yes branch then grants
 * 100 gold, two potions and 200 EXP with a level-up, and starts task 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The elder's question, answered no and then yes, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChoiceTest {
	@BeforeClass
	public static void play() {
		Phone.newGame();
		Phone.toElder();
	}

	/**
	 * Advances the talk until the question shows, moves the choice with the key (DOWN for no and
	 * UP for yes in these tests), then confirms.
	 */
	private static void askAndAnswer(int key) {
		Phone.fireUntilText("Will you face the ogre?");
		Phone.press(key);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void answeringNoTakesTheOtherBranchAndGivesNothing() {
		askAndAnswer(Phone.DOWN);
		assertEquals(0, GameData.flags[51]);
		Phone.until(() -> GameView.confirming, 20);
		Phone.frames(40);
		assertTrue(Phone.text().contains("Come back when"));
		Phone.fireUntilPlay();
		assertEquals(4000, GameCore.gold);
		assertEquals("the first talk can come again", 0, GameData.flags[52]);
	}

	@Test
	public void answeringYesGivesGoldAnItemAndExpWithALevelUp() {
		int potions = GameCore.getCount(8, 1);
		askAndAnswer(Phone.UP);
		assertEquals(1, GameData.flags[51]);
		Phone.fireUntilText("获得金钱:100");
		assertEquals(4100, GameCore.gold);
		Phone.fireUntilText("获得x2");
		assertEquals(potions + 2, GameCore.getCount(8, 1));
		Phone.fireUntilText("获得经验:200");
		assertEquals(2, GameCore.level);
		// 200 EXP passes the 155 needed for level 2, leaving 45.
		assertEquals(200 - 155, GameCore.exp);
		Phone.fireUntilText("升级到:2级！");
		Phone.fireUntilPlay();
		assertEquals("task 1 begins", 1, GameData.flags[1]);
		assertEquals(1, GameData.flags[52]);
	}
}
