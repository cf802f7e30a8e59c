/*
 * Tests the paid store from the system menu, in name order on one game. offer picks a row and
 * waits for the store's own canvas to become current. Test a presses its send key and sees the
 * failure text. The later tests call paid, which reports success to GameScreen and makes it
 * current again, then check what each of the four offers grants.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The paid store from the system menu: unpaid, then each offer as if paid, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreTest {
	@BeforeClass
	public static void play() {
		Phone.newGame();
		Phone.press(Phone.RSK);
		Phone.press(Phone.FIRE);
		assertEquals("the store's list", 5, GameMenu.getInstance().screen);
	}

	private static void choose(int row) {
		// At most four DOWN presses are made, enough to reach any of the four rows; the static
		// selectedIndex is read by reflection on the class.
		for (int i = 0; i < 4 && Phone.getInt(ShopMenu.class, "selectedIndex") != row; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	private static void offer(int row) {
		choose(row);
		Phone.until(() -> Phone.display().getCurrent() instanceof com.PayCanvas, 20);
	}

	private static void leaveStore() {
		Phone.press(Phone.RSK);
		// The store's canvas hands the display back to GameScreen, and two frames let the list
		// redraw.
		Phone.until(() -> Phone.display().getCurrent() == GameScreen.getInstance(), 40);
		Phone.frames(2);
	}

	/**
	 * What the store's canvas does when an SMS purchase goes through (only tests can do this here):
	 * it reports success to the game, and its last key switches back to the game's canvas.
	 */
	private static void paid() {
		GameScreen.getInstance().updateSmsPay(1);
		Phone.display().setCurrent(GameScreen.getInstance());
		Phone.frames(2);
	}

	@Test
	public void aAPurchaseFailsToSendAndGrantsNothing() {
		int gold = GameCore.gold;
		offer(0);
		Phone.until(() -> Phone.deviceText().contains("金钱礼包"), 40);
		Phone.press(Phone.LSK);
		Phone.until(() -> Phone.deviceText().contains("操作失败"), 40);
		leaveStore();
		assertEquals("back in the list", 0, Phone.getInt(ShopMenu.getInstance(), "menuState"));
		assertEquals(gold, GameCore.gold);
		// A negative itemStates entry marks an offer as bought (test c expects -100), so none may
		// be negative after a failed send.
		for (int i = 0; i < ShopMenu.itemStates.length; i++) {
			assertTrue(ShopMenu.itemStates[i] >= 0);
		}
	}

	@Test
	public void bPaidTheMoneyPackGivesGold() {
		int gold = GameCore.gold;
		offer(0);
		paid();
		assertEquals(gold + 40000, GameCore.gold);
	}

	@Test
	public void cPaidDoubleExpStaysBought() {
		offer(1);
		paid();
		assertEquals(-100, ShopMenu.itemStates[1]);
		choose(1);
		// The bought row no longer opens the pay canvas: the list moves to menuState 2 on the
		// game's canvas, and the final FIRE leaves it.
		assertEquals("no second purchase", 2, Phone.getInt(ShopMenu.getInstance(), "menuState"));
		assertTrue(Phone.display().getCurrent() == GameScreen.getInstance());
		Phone.press(Phone.FIRE);
	}

	@Test
	public void dPaidFiveLevelsRaiseTheHero() {
		int level = GameCore.level;
		offer(2);
		paid();
		assertEquals(level + 5, GameCore.level);
	}

	@Test
	public void ePaidTheArmourSetIsWorn() {
		offer(3);
		paid();
		Phone.shows("是否立即装备?");
		Phone.press(Phone.FIRE);
		Phone.shows("装备成功");
		Phone.dismiss();
		assertEquals("frost mail", 1, GameCore.items[3][1]);
		assertEquals("snow boots", 1, GameCore.items[6][1]);
	}
}
