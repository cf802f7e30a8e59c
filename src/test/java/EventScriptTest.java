/*
 * Replaces the elder's talk script with rows built in each test, then talks to him and checks what
 * they do. One script has a block ended by row 9, 2, whose thread waits 10 frames while the main
 * script waits 30 before setting flag 60. The other grants 16777215 EXP, which climbs to level 100
 * and queues one level-up box per level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Small event scripts of our own, run by talking to the elder. */
public class EventScriptTest {
	@BeforeClass
	public static void play() {
		Phone.newGame();
		Phone.toElder();
	}

	/** Makes rows the elder's talk script (after the header for him) and talks to him. */
	private static int talk(byte[]... rows) {
		// Row 0 is the header carrying the touched sprite's kind; the given rows follow it.
		byte[][] script = new byte[rows.length + 1][];
		script[0] = new byte[] { 18, 5, (byte) GameCore.player.hitSprite.kind, 0 };
		System.arraycopy(rows, 0, script, 1, rows.length);
		Phone.set(ScriptRunner.getInstance(), "commands", script);
		// Frame count at the press, so callers can measure how long the script ran.
		int start = GameScreen.frameCount;
		Phone.press(Phone.FIRE);
		return start;
	}

	@Test
	public void theMainScriptGoesOnBesideTheThreadsOfABlockEndedByNineTwo() {
		int start = talk(new byte[] { 9, 0 }, new byte[] { 11, 0, 10 }, new byte[] { 9, 2 },
				new byte[] { 11, 0, 30 }, new byte[] { 26, 0, 60, 0, 1 }, new byte[] { 12 });
		Phone.until(() -> GameData.flags[60] == 1, 60);
		int waited = GameScreen.frameCount - start;
		// The range allows for the frames taken by the press and by polling around the 30-frame
		// wait.
		assertTrue("the main wait of 30 frames, not the thread's 10: " + waited, waited >= 28 && waited <= 45);
		Phone.until(() -> GameView.state == 1, 10);
	}

	@Test
	public void anExpGrantUpToLevelOneHundredQueuesABoxPerLevel() {
		talk(new byte[] { 4, 2, -1, -1, -1 }, new byte[] { 12 });
		Phone.fireUntilText("获得经验:16777215");
		assertEquals(100, GameCore.level);
		// Of 16777215 EXP, whatever levels 2 to 100 used is spent, and 11445285 stays.
		assertEquals("EXP beyond level 100 is kept", 11445285, GameCore.exp);
		Phone.fireUntilText("升级到:2级！");
		boolean last = false;
		// One FIRE per box, 99 boxes for levels 2 to 100, stopping once play state 1 returns.
		for (int i = 0; i < 400 && GameView.state != 1; i++) {
			Phone.press(Phone.FIRE);
			last |= Phone.text().contains("升级到:100级！");
		}
		assertTrue("the last box", last);
		assertEquals(1, GameView.state);
	}
}
