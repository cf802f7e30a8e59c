import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Key 1 runs skill 4 from its label 1; here the skill task is given test rows, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillRowsTest {
	private static final int KEY_1 = '1';

	@BeforeClass
	public static void play() {
		Phone.newGame();
	}

	@Test
	public void aTheSkillKnocksTheHeroLeftToAPointAndEndsThere() {
		Hero hero = GameCore.player;
		int x = hero.x - 19, y = hero.y;
		// the hero steps 1 px right (leaving slot 8 = 1, the slime), then is knocked back at 4 px
		// a frame for 6 frames toward (x, y), 20 px to his left: the last frame starts on the point
		Phone.set(GameCore.getInstance(), "battleTask", new Animator(hero, new byte[][] { { 23, 1 }, { 22, 3, 0, 1, 0, 0 },
				{ 46, 3, -1, (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y, -1, -4, 0, 6 }, { 32 } }));
		Phone.press(KEY_1);
		Phone.until(() -> GameCore.state == 0, 30);
		assertEquals("knocked the whole 20 px to the left", x, hero.x);
		assertEquals("and not toward the slime", y, hero.y);
	}

	@Test
	public void bTheSkillFindsTheFoeReadsTheKeyAndCopesWithNoFoe() {
		Hero hero = GameCore.player;
		Unit slime = (Unit) GameView.actors[1];
		// the hero stands at the slime + (30, 40): op 40 mode 2 measures 50 and flag 200 is set;
		// op 49 test 3 finds key 1 (index 10) pressed last and flag 201 is set
		Phone.set(GameCore.getInstance(), "battleTask", new Animator(hero, new byte[][] { { 23, 1 }, { 22, 5, 0, 40, 0, 90 },
				{ 22, 3, 0, 30, 0, 0 }, { 40, 0, 2, 0, 0 }, { 24, 9, 0, 0, 0, 0, 50, 2 }, { 32 }, { 23, 2 },
				{ 36, 0, (byte) 200, 0, 1 }, { 49, 3, 10, 0, 0, 0, 3 }, { 32 }, { 23, 3 },
				{ 36, 0, (byte) 201, 0, 1 }, { 32 } }));
		Phone.until(() -> GameCore.slots[0][2] == 0, 80);
		Phone.press(KEY_1);
		Phone.until(() -> GameCore.state == 0, 30);
		assertEquals("50 px from the slime", 1, GameData.flags[200]);
		assertEquals("key 1 was pressed", 1, GameData.flags[201]);

		for (int i = 0; i < 40 && slime.hp > 0; i++) {
			Phone.approach(slime, 16);
			Phone.press(Phone.FIRE);
		}
		assertEquals(0, slime.hp);
		// no foe left: op 22 mode 5 leaves the hero (slot 8 = 200), op 50 mode 4 puts him 20 px right
		Phone.set(GameCore.getInstance(), "battleTask", new Animator(hero, new byte[][] { { 23, 1 },
				{ 22, 5, 0, (byte) 200, 0, 0 }, { 50, 4, -1, 0, 20, 0, 0, 0, 0, 0, 0 }, { 32 } }));
		Phone.until(() -> GameCore.slots[0][2] == 0 && GameCore.state == 0, 100);
		int x = hero.x, y = hero.y;
		Phone.press(KEY_1);
		Phone.until(() -> GameCore.state == 0, 30);
		assertEquals("placed 20 px right of himself", x + 20, hero.x);
		assertEquals(y, hero.y);
	}
}
