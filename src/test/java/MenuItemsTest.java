/*
 * Shares one new game across five ordered tests of the menu's item pages, each starting from what
 * the one before left. They buy a helm and a halo in the menu shop, equip the helm after the halo
 * is refused for level, refuse a herb at full HP and then use one, sell a herb, and scroll a bag
 * grid filled to 19 items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu's shop, then the equipment and bag page, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuItemsTest {
	/**
	 * Type and item id values in the order GameCore.getCount takes them: head items 1 and 2,
	 * consumable 1.
	 */
	private static final int HEAD = 2, CONSUMABLES = 8, HELM = 1, HALO = 2, HERB = 1;

	@BeforeClass
	public static void play() {
		Phone.newGame();
	}

	private static int sub() {
		return Phone.getInt(GameMenu.getInstance(), "subState");
	}

	/** In the open bag grid, moves from the highlighted cell to the item id and picks it. */
	private static void pick(int type, int id) {
		int index = 0;
		while (GameCore.effects[type][index][1] != id) {
			index++;
		}
		GameMenu menu = GameMenu.getInstance();
		while (Phone.getInt(menu, "subCursor") < index) {
			Phone.press(Phone.RIGHT);
		}
		while (Phone.getInt(menu, "subCursor") > index) {
			Phone.press(Phone.LEFT);
		}
		Phone.press(Phone.FIRE);
		assertEquals("its action list", 2, sub());
	}

	@Test
	public void aTheShopSellsForGoldAndRefusesWhenGoldIsShort() {
		// Tab 7 is the shop; RIGHT moves to the helm, the first FIRE picks it and the second
		// confirms, leaving 4000 - 160.
		Phone.menuTab(7);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.shows("购买成功！");
		assertEquals(4000 - 160, GameCore.gold);
		assertEquals(1, GameCore.getCount(HEAD, HELM));
		Phone.dismiss();
		// Two more RIGHTs reach the halo, which costs 60.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.dismiss();
		assertEquals(4000 - 160 - 60, GameCore.gold);
		assertEquals(1, GameCore.getCount(HEAD, HALO));

		int herbs = GameCore.getCount(CONSUMABLES, HERB);
		// With 3780 gold left, the herb purchase chosen here is refused. FIRE then opens
		// PayCanvas, and RSK declines it, leaving gold and herbs unchanged.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.shows("金钱不足！");
		Phone.press(Phone.FIRE);
		Phone.until(() -> Phone.display().getCurrent() instanceof com.PayCanvas, 20);
		Phone.press(Phone.RSK);
		Phone.until(() -> Phone.display().getCurrent() == GameScreen.getInstance() && sub() == 0, 20);
		assertEquals(3780, GameCore.gold);
		assertEquals(herbs, GameCore.getCount(CONSUMABLES, HERB));
		Phone.backToPlay();
	}

	@Test
	public void bEquippingRefusesTooHighALevelAndWearsTheRest() {
		Phone.menuTab(2);
		assertEquals("the head slot", 0, GameMenu.getInstance().cursor);
		Phone.press(Phone.FIRE);
		// The halo is refused for the hero's level, so the head slot keeps item 0, the cap.
		pick(HEAD, HALO);
		Phone.press(Phone.FIRE);
		Phone.shows("等级不足,无法装备！");
		Phone.dismiss();
		assertEquals(0, GameCore.items[HEAD][1]);

		int defence = GameCore.player.getEffectiveStat((byte) 11);
		pick(HEAD, HELM);
		Phone.press(Phone.FIRE);
		Phone.shows("装备成功！");
		Phone.dismiss();
		assertEquals(HELM, GameCore.items[HEAD][1]);
		// The helm's 10 replaces the cap's 5, so stat 11 rises by 5 and the cap goes back to the
		// bag.
		assertEquals("the cap's 5 for the helm's 10", defence + 5, GameCore.player.getEffectiveStat((byte) 11));
		assertEquals("the cap went back to the bag", 1, GameCore.getCount(HEAD, 0));
		Phone.backToPlay();
	}

	@Test
	public void cAHerbRefusesFullHpAndHealsAHurtHero() {
		Hero hero = GameCore.player;
		Phone.menuTab(2);
		// DOWN moves the page cursor from the head slot to 6, the consumables.
		Phone.press(Phone.DOWN);
		assertEquals("the consumables", 6, GameMenu.getInstance().cursor);
		Phone.press(Phone.FIRE);
		pick(CONSUMABLES, HERB);
		Phone.press(Phone.FIRE);
		Phone.shows("生命值已满！");
		Phone.dismiss();
		Phone.backToPlay();

		// The slime fights the hero until he loses more than 60 HP, so a herb can heal.
		Unit slime = (Unit) GameView.actors[1];
		int full = hero.hp;
		Phone.approach(slime, 30);
		Phone.until(() -> hero.hp < full - 60, 600);
		Phone.menuTab(2);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		int herbs = GameCore.getCount(CONSUMABLES, HERB);
		int hp = hero.hp;
		pick(CONSUMABLES, HERB);
		Phone.press(Phone.FIRE);
		Phone.shows("物品使用成功！");
		assertTrue("healed", hero.hp > hp);
		assertEquals(herbs - 1, GameCore.getCount(CONSUMABLES, HERB));
		Phone.dismiss();
	}

	@Test
	public void dSellingPaysFivePerPriceUnit() {
		int gold = GameCore.gold;
		int herbs = GameCore.getCount(CONSUMABLES, HERB);
		pick(CONSUMABLES, HERB);
		// DOWN moves from use to sell in the action list; the two FIREs choose it and confirm.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.shows("出售成功！");
		assertEquals(gold + 25, GameCore.gold);
		assertEquals(herbs - 1, GameCore.getCount(CONSUMABLES, HERB));
		Phone.dismiss();
		Phone.backToPlay();
	}

	@Test
	public void eTheBagGridScrollsToKeepTheFourthRowInView() {
		// 17 more caps bring the bag grid to 19 items, more rows than fit on the page.
		for (int i = 0; i < 17; i++) {
			GameCore.getInstance().addEffect(StageData.makeItemRecord(HEAD, 0, 1));
		}
		Phone.menuTab(2);
		Phone.press(Phone.FIRE);
		assertEquals(19, Phone.getInt(GameMenu.class, "itemCount"));
		// Three DOWNs reach the fourth row (selection 3); windowStart is read after a paint, and 1
		// means rows 2 to 4 show.
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertEquals("the fourth row", 3, Phone.getInt(GameMenu.getInstance(), "selection"));
		Phone.paint();
		assertEquals("rows 2 to 4 shown", 1, Phone.getInt(GameMenu.class, "windowStart"));
		Phone.backToPlay();
	}
}
