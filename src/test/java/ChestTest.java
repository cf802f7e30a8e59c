/*
 * Drives three chests on the first map in order, sharing one new game. A plain chest shows its
 * name and fills the bag. A locked one asks for 200 gold and opens. A third asks 5000, more than
 * the hero holds: the refusal leads to PayCanvas, and declining it returns to play with the gold
 * and the chest's flag unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The normal chest, the locked one bought with gold, and the one too dear, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChestTest {
	@BeforeClass
	public static void play() {
		Phone.newGame();
	}

	/**
	 * Walks sideways toward x, choosing the direction from which side the hero is on, stopping
	 * within 3 pixels so a step that does not land exactly on x still ends the loop. Then walks up
	 * until a sprite is touched.
	 */
	private static void walkOnto(int x) {
		Hero hero = GameCore.player;
		Phone.holdUntil(hero.x < x ? Phone.RIGHT : Phone.LEFT, () -> Math.abs(hero.x - x) <= 3, 100);
		Phone.holdUntil(Phone.UP, () -> hero.hitSprite != null, 100);
	}

	@Test
	public void aTheChestShowsItsNameAndOpensIntoTheBag() {
		walkOnto(224);
		Chest chest = (Chest) GameCore.player.hitSprite;
		assertEquals(0, chest.kind);
		assertTrue(Phone.text().contains("宝箱"));
		// Counts are read before opening, so the gains can be checked as differences: one of head
		// item 1 and two of consumable 1.
		int helmets = GameCore.getCount(2, 1);
		int potions = GameCore.getCount(8, 1);
		int opened = GameMenu.statAgility;
		Phone.press(Phone.FIRE);
		assertTrue(GameData.flagSet[0]);
		assertEquals("the achievements count it", opened + 1, GameMenu.statAgility);
		// The items arrive over later frames, so this waits for the potions before checking the
		// helmet.
		Phone.until(() -> GameCore.getCount(8, 1) == potions + 2, 100);
		assertEquals(helmets + 1, GameCore.getCount(2, 1));
		// The chest may stay in the actor list only while off screen or hidden.
		for (int i = 0; i < GameView.actorCount; i++) {
			assertTrue("an opened chest is gone", GameView.actors[i] != chest || !chest.isOnScreen() || chest.hidden);
		}
	}

	@Test
	public void bTheLockedChestAsksForGoldAndOpens() {
		// Drops to y 270, the row from which the locked chest is reached.
		Phone.holdUntil(Phone.DOWN, () -> GameCore.player.y >= 270, 30);
		walkOnto(272);
		assertTrue(((Chest) GameCore.player.hitSprite).isLocked);
		assertTrue(Phone.text().contains("上锁宝箱"));
		int gold = GameCore.gold;
		int gems = GameCore.getCount(8, 2);
		Phone.press(Phone.FIRE);
		// The first FIRE raises the price question; the second confirms it and pays 200.
		assertTrue(Phone.text().contains("是否花费200金钱开启神秘宝箱"));
		Phone.press(Phone.FIRE);
		assertEquals(gold - 200, GameCore.gold);
		assertTrue(GameData.flagSet[1]);
		Phone.until(() -> GameCore.getCount(8, 2) == gems + 1, 100);
	}

	@Test
	public void cTheDearChestIsRefusedAndOffersThePaidStore() {
		Hero hero = GameCore.player;
		Phone.holdUntil(Phone.DOWN, () -> hero.y >= 270, 30);
		Phone.holdUntil(Phone.RIGHT, () -> hero.x >= 288, 40);
		Phone.holdUntil(Phone.UP, () -> hero.hitSprite != null, 100);
		assertEquals(2, hero.hitSprite.kind);
		int gold = GameCore.gold;
		Phone.press(Phone.FIRE);
		assertTrue(Phone.text().contains("是否花费5000金钱"));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.text().contains("金钱不足!"));
		// FIRE after the refusal opens PayCanvas; RSK then declines it.
		Phone.press(Phone.FIRE);
		Phone.until(() -> Phone.display().getCurrent() instanceof com.PayCanvas, 10);
		Phone.press(Phone.RSK);
		Phone.until(() -> Phone.display().getCurrent() == GameScreen.getInstance() && GameView.state == 1, 20);
		// Declining the store leaves the gold and chest flag 2 untouched.
		assertEquals(gold, GameCore.gold);
		assertTrue("still shut", !GameData.flagSet[2]);
	}
}
