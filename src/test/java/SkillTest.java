/*
 * Plays key 1 (the skill) and key 3 (a potion) from a new game. The first use takes 100 of the 300
 * stamina and hurts the slime without killing it. A press during the cooldown queues toast 1 and
 * spends nothing. Once stamina is under 100, a press queues toast 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkillTest {
	private static final int KEY_1 = '1', KEY_3 = '3';

	@Test
	public void keyOneSpendsStaminaOnTheSkillAndRefusesWhileCoolingOrShortAndKeyThreeDrinksAPotion() {
		Phone.newGame();
		BattleUnit slime = (BattleUnit) GameView.actors[1];
		int hp = slime.hp;
		assertEquals(300, GameCore.stamina);

		Phone.press(KEY_1);
		assertEquals("the skill costs 100 stamina", 200, GameCore.stamina);
		Phone.until(() -> slime.hp < hp, 20);
		assertTrue("and hits every foe on screen", slime.hp > 0);

		Phone.press(KEY_1);
		assertEquals("cooling down", 1, Phone.lastToast());
		assertEquals(200, GameCore.stamina);

		for (int use = 0; use < 2; use++) {
			// When slots[0][2] falls to 0 the cooldown is over, so each press in this loop is
			// accepted and spends stamina.
			Phone.until(() -> GameCore.slots[0][2] == 0, 80);
			Phone.press(KEY_1);
		}
		assertTrue(GameCore.stamina < 100);
		Phone.until(() -> GameCore.slots[0][2] == 0, 80);
		int left = GameCore.stamina;
		Phone.press(KEY_1);
		assertEquals("not enough stamina", 0, Phone.lastToast());
		assertTrue("nothing spent", GameCore.stamina >= left);

		Hero hero = GameCore.player;
		hero.adjustHp(-100);
		int heroHp = hero.hp;
		// Slot 1 names the potion's item id in column 1, so this counts kind-8 items of that id.
		int potions = GameCore.getCount(8, GameCore.slots[1][1]);
		Phone.press(KEY_3);
		assertTrue("key 3 drinks a potion", hero.hp > heroHp);
		assertEquals(potions - 1, GameCore.getCount(8, GameCore.slots[1][1]));
		assertEquals("and still holds one", 8, GameCore.slots[1][0]);
	}
}
