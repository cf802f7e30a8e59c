/*
 * Drives the title menu through the Phone helpers, opening its volume, help and about rows and
 * checking the menu's state, cursor and selection fields read by name. The title screen is reached
 * once for the whole class, so each test ends with the right soft key back at state 0, and open()
 * also backs out first when the menu is not at state 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleMenuTest {
	/**
	 * Colour of the volume bars; counting its pixels in a painted frame measures how many bars
	 * show.
	 */
	private static final int YELLOW = 0xFFFF00;

	@BeforeClass
	public static void title() {
		Phone.toTitle();
	}

	private static int state() {
		return Phone.getInt(TitleMenu.getInstance(), "state");
	}

	private static void open(int row) {
		if (state() != 0) {
			Phone.press(Phone.RSK);
		}
		// At most five downward presses, stopping as soon as the cursor reaches the wanted row.
		for (int i = 0; i < 5 && Phone.getInt(TitleMenu.getInstance(), "cursor") != row; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	@Test
	public void volumeChangesTheLevelAndItsBarsAndStopsAtEight() {
		open(1);
		assertEquals(2, state());
		assertEquals(0, MusicPlayer.musicEnabled);
		assertEquals(0, Phone.count(Phone.paint(), YELLOW));
		Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		assertEquals(3, MusicPlayer.musicEnabled);
		int three = Phone.count(Phone.paint(), YELLOW);
		assertTrue(three > 0);
		// Seven more presses would take the level from 3 to 10, but it must hold at 8.
		for (int i = 0; i < 7; i++) {
			Phone.press(Phone.RIGHT);
		}
		assertEquals("pressed past the top it stays at 8", 8, MusicPlayer.musicEnabled);
		assertTrue(Phone.count(Phone.paint(), YELLOW) > three);
		Phone.press(Phone.LEFT);
		assertEquals(7, MusicPlayer.musicEnabled);
		Phone.press(Phone.RSK);
		assertEquals(0, state());
	}

	@Test
	public void helpShowsTheControlsAndScrollsWithinThem() {
		open(2);
		assertEquals(3, state());
		assertTrue(Phone.text().contains("<操作"));
		assertFalse(Phone.text().contains("<游戏名称>"));
		// Scrolling stops with five lines still on screen, so three presses beyond that must leave
		// the selection at the length minus five.
		int bottom = GameMenu.getInstance().helpLabels.length - 5;
		for (int i = 0; i < bottom + 3; i++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals(bottom, Phone.getInt(TitleMenu.getInstance(), "selection"));
		assertTrue(Phone.text().contains("返回/系统"));
		Phone.press(Phone.RSK);
		assertEquals(0, state());
	}

	@Test
	public void aboutShowsItsOwnTextAndScrollsWithinIt() {
		open(3);
		assertEquals(4, state());
		assertTrue(Phone.text().contains("<游戏名称>"));
		assertFalse(Phone.text().contains("<操作"));
		int bottom = TitleMenu.aboutText.length - 5;
		for (int i = 0; i < bottom + 3; i++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals(bottom, Phone.getInt(TitleMenu.getInstance(), "selection"));
		assertTrue(Phone.text().contains(".example"));
		Phone.press(Phone.UP);
		assertEquals(bottom - 1, Phone.getInt(TitleMenu.getInstance(), "selection"));
		Phone.press(Phone.RSK);
		assertEquals(0, state());
	}
}
