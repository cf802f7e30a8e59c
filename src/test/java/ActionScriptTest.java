import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Rows of our own in the hero's first skill routine (`/ai/ac.hy` label 3), used with key 1. */
public class ActionScriptTest {
	@Test
	public void theSkillsProjectileAimsAtNobodyAndFfFfFfTurnsTheOverlayOff() {
		Phone.newGame();
		byte[][] script = (byte[][]) Phone.get(ScriptInterpreter.class, "script");
		int row = 0;
		while (script[row][0] != 20 || ArrayReader.readIndex(script[row][1], script[row][2]) != 3) {
			row++;
		}
		// a straight projectile that hits nothing, a red overlay, then the overlay off
		script[row + 1] = new byte[] { 29, 2, -1, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 10, 0, 0 };
		script[row + 2] = new byte[] { 27, 4, 0x40, 0, 0 };
		script[row + 3] = new byte[] { 27, 4, -1, -1, -1 };
		script[row + 4] = new byte[] { 31 };
		Hero hero = GameCore.player;
		assertEquals(-1, hero.targetIndex);

		Phone.press('1');
		Phone.until(() -> GameView.getInstance().backgroundOverride != 0, 20);
		assertFalse("FF FF FF turns the overlay off", GameView.showOverlay);
		assertEquals(0x400000, GameView.getInstance().backgroundOverride);
		assertEquals("a shot with no attach target leaves unit 0, the hero, untargeted", -1, hero.targetIndex);
	}
}
