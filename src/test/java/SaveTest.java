/*
 * Runs in method-name order on shared state. The setup starts a game, accepts the elder's task and
 * walks right. Test a saves to slot 1 and records the hero in static fields, b moves him away and
 * returns to the title, c continues the slot and compares each recorded value, and d deletes the
 * slot and sees a new game begin. Each test starts on the screen the previous one left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save, back to the title, continue, then delete, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	/**
	 * This snapshot is taken in test a right after saving and is compared in test c.
	 */
	private static int x, y, level, hp, gold, herbs;
	private static short[] head;

	@BeforeClass
	public static void play() {
		Phone.newGame();
		Phone.acceptElder();
		Phone.holdUntil(Phone.RIGHT, () -> GameCore.player.x >= 140, 40);
	}

	private static int title() {
		return Phone.getInt(TitleMenu.getInstance(), "state");
	}

	private static int slotStep() {
		return Phone.getInt(TitleMenu.getInstance(), "subState");
	}

	/**
	 * From play, RSK opens the system menu, UP and two FIREs pick and confirm the entry, and two
	 * frames let the title settle.
	 */
	private static void toTitle() {
		Phone.press(Phone.RSK);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.until(() -> "TitleMenu".equals(Phone.scene()), 10);
		Phone.frames(2);
	}

	@Test
	public void aTheSystemMenuSavesToTheSlot() {
		Phone.press(Phone.RSK);
		assertEquals(7, GameView.state);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.shows("存档成功!");
		Phone.dismiss();
		Phone.backToPlay();
		Hero hero = GameCore.player;
		x = hero.x;
		y = hero.y;
		level = GameCore.level;
		hp = hero.hp;
		gold = GameCore.gold;
		herbs = GameCore.getCount(8, 1);
		head = GameCore.items[2].clone();
		// Row 0 of saveStats describes slot 1: column 0 is 1 when the slot is used, column 1 the
		// map, column 2 the level.
		assertEquals("slot 1 holds map 0 at level 2", 1, GameData.saveStats[0][0]);
		assertEquals(0, GameData.saveStats[0][1]);
		assertEquals(2, GameData.saveStats[0][2]);
	}

	@Test
	public void bReturnToTitleLeavesTheGame() {
		// Moving more than 20 px down before leaving means test c's position check passes only if
		// the save restores the position.
		Phone.holdUntil(Phone.DOWN, () -> GameCore.player.y > y + 20, 30);
		toTitle();
		assertEquals("the title menu", 0, title());
	}

	@Test
	public void cContinueBringsTheSavedGameBack() {
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals("continue or delete", 1, slotStep());
		Phone.press(Phone.FIRE);
		Phone.until(() -> "GameView".equals(Phone.scene()) && GameView.state == 1, 300);
		Hero hero = GameCore.player;
		assertEquals(0, GameData.stageIndex);
		assertEquals(x, hero.x);
		assertEquals(y, hero.y);
		assertEquals(level, GameCore.level);
		assertEquals(hp, hero.hp);
		assertEquals(gold, GameCore.gold);
		assertEquals(herbs, GameCore.getCount(8, 1));
		assertArrayEquals(head, GameCore.items[2]);
		assertEquals("the task", 1, GameData.flags[1]);
		assertEquals("the elder remembers", 1, GameData.flags[52]);
	}

	@Test
	public void dDeleteAsksDefaultsToNoAndEmptiesTheSlot() {
		toTitle();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("sure?", 2, slotStep());
		// The question defaults to no, so FIRE here returns to step 1 with the slot still used.
		Phone.press(Phone.FIRE);
		assertEquals("no keeps it", 1, slotStep());
		assertEquals(1, GameData.saveStats[0][0]);

		// DOWN picks delete again, FIRE asks, and UP moves the answer to yes before FIRE confirms
		// it.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(0, slotStep());
		assertEquals("the slot is empty", 0, GameData.saveStats[0][0]);
		// With the slot empty, the same FIRE starts a new game, so the level is back to 1.
		Phone.press(Phone.FIRE);
		Phone.until(() -> GameView.state == 6, 300);
		assertEquals("so it starts a new game", 1, GameCore.level);
	}
}
