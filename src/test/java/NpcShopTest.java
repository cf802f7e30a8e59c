/*
 * Accepts the elder's task in one new game, then runs three ordered tests. The elder's shop sells
 * a potion for 100 gold and refuses a hundred at once, leading to PayCanvas. Test b declines the
 * store and leaves the shop, which opens the world map (screen 10) until it is backed out of. Test
 * c walks to the merchant, whose crown costs 3 of item 8, 0 and is refused once 2 remain.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The elder's gold shop, then his map, then the merchant's jade shop, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NpcShopTest {
	/**
	 * A potion colour: more than 100 such pixels in a frame show the shop is drawn.
	 */
	private static final int POTION_RED = 0xE04040;

	@BeforeClass
	public static void play() {
		Phone.newGame();
		Phone.acceptElder();
	}

	@Test
	public void aTheElderSellsForGoldAndRefusesWhenGoldIsShort() {
		// FIREs through the talk, at most 20 times, until pendingFlag marks the shop open.
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 20 && !GameView.pendingFlag; i++) {
			Phone.press(Phone.FIRE);
		}
		assertTrue("the shop is open", GameView.pendingFlag);
		assertTrue("and drawn", Phone.count(Phone.paint(), POTION_RED) > 100);
		int gold = GameCore.gold;
		int potions = GameCore.getCount(8, 1);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.text().contains("购买成功！"));
		assertEquals(gold - 100, GameCore.gold);
		assertEquals(potions + 1, GameCore.getCount(8, 1));
		Phone.press(Phone.FIRE);

		// FIRE picks the potion again and LEFT sets the quantity to 100.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT);
		assertEquals("a hundred at once", 100, Phone.getInt(GameMenu.getInstance(), "subCursor"));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.text().contains("金钱不足！"));
		assertEquals(gold - 100, GameCore.gold);
		assertEquals(potions + 1, GameCore.getCount(8, 1));
		// After the refusal, FIRE shows a message box and then PayCanvas; test b starts from
		// there.
		Phone.press(Phone.FIRE);
		assertTrue("then the paid offer", GameView.messageBoxShown);
		Phone.until(() -> Phone.display().getCurrent() instanceof com.PayCanvas, 10);
	}

	@Test
	public void bLeavingTheShopOpensTheWorldMapUntilBackedOut() {
		// The first RSK declines the store; the second leaves the shop and opens the world map.
		Phone.press(Phone.RSK);
		Phone.until(() -> Phone.display().getCurrent() == GameScreen.getInstance() && !GameView.messageBoxShown, 20);
		Phone.press(Phone.RSK);
		assertFalse(GameView.pendingFlag);
		Phone.until(() -> GameMenu.getInstance().screen == 10, 10);
		assertEquals(6, GameView.state);
		Phone.press(Phone.RSK);
		Phone.until(() -> GameView.state == 1, 10);
	}

	@Test
	public void cTheMerchantSellsForJadeAndRefusesWhenJadeIsShort() {
		Hero hero = GameCore.player;
		Phone.holdUntil(Phone.RIGHT, () -> hero.x >= 200, 100);
		Phone.holdUntil(Phone.UP, () -> hero.y <= 150, 100);
		Phone.holdUntil(Phone.RIGHT, () -> hero.hitSprite != null, 100);
		assertEquals("the merchant", 1, hero.hitSprite.kind);
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 20 && !GameView.pendingFlag; i++) {
			Phone.press(Phone.FIRE);
		}
		// The merchant test starts with 5 of item 8, 0.
		assertEquals(5, GameCore.getCount(8, 0));
		int crowns = GameCore.getCount(2, 2);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.text().contains("购买成功！"));
		assertEquals("the crown costs 3 jade", 2, GameCore.getCount(8, 0));
		assertEquals(crowns + 1, GameCore.getCount(2, 2));
		Phone.press(Phone.FIRE);
		// Two FIREs try the crown again with 2 left; it is refused and the count stays.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.text().contains("翡翠不足！"));
		assertEquals(2, GameCore.getCount(8, 0));
	}
}
