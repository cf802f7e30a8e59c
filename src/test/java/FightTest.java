/*
 * Shares one new game and the slime, actor 1, between two ordered tests. First the hero approaches
 * it and waits until it bites him and effect slot 3 is active. Then he keeps closing in and
 * striking until it dies. The test checks the floating damage numbers, the EXP level-up, the gold
 * and potion drop, and the slime's removal from the actor list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The slime bites the hero, then the hero kills it, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
	/**
	 * Taken once in play(), so the second test fights the same slime the first one met.
	 */
	private static Unit slime;

	@BeforeClass
	public static void play() {
		Phone.newGame();
		slime = (Unit) GameView.actors[1];
	}

	@Test
	public void aTheSlimeComesAndItsBitePoisonsTheHero() {
		Hero hero = GameCore.player;
		Phone.approach(slime, 30);
		int full = hero.hp;
		Phone.until(() -> hero.hp < full && hero.effects[3][0] > 0, 600);
		assertTrue("the slime came to him", Math.abs(slime.x - hero.x) < 40 && Math.abs(slime.y - hero.y) < 40);
	}

	@Test
	public void bTheSwordKillsItForItsExpAndDrops() {
		Hero hero = GameCore.player;
		int gold = GameCore.gold;
		int potions = GameCore.getCount(8, 1);
		int full = slime.getEffectiveStat((byte) 7);
		boolean numbers = false;
		// Up to 40 rounds of closing to 16 pixels and striking; hasRects is sampled every round,
		// so any round that drew numbers counts.
		for (int i = 0; i < 40 && slime.hp > 0; i++) {
			Phone.approach(slime, 16);
			Phone.press(Phone.FIRE);
			numbers |= (Boolean) Phone.get(GameView.getInstance(), "hasRects");
		}
		assertEquals(0, slime.hp);
		assertTrue(full > 0);
		assertTrue("damage numbers floated", numbers);
		assertEquals("(7 x 1 + 20) x 6 EXP made level 2", 2, GameCore.level);
		// (7 x 1 + 20) x 6 is 162 EXP; 155 goes to level 2, leaving 7.
		assertEquals(162 - 155, GameCore.exp);
		// The drop is collected over the following frames, so the test waits 40 before checking
		// gold and the potion.
		Phone.frames(40);
		assertTrue("its 50 gold", GameCore.gold >= gold + 50);
		assertEquals("and a potion", potions + 1, GameCore.getCount(8, 1));
		for (int i = 0; i < GameView.actorCount; i++) {
			assertTrue("gone from the map", GameView.actors[i] != slime);
		}
	}
}
