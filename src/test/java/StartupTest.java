/*
 * Follows the first screens from launch. StartScreen state 1 shows the logo, found by its colour,
 * and state 2 asks about music. LSK answers yes, setting music level 2 and track 1, and state 3
 * shows the title picture. A key then opens the title menu on its first item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
	@Test
	public void startupShowsLogoThenMusicPromptThenTitle() {
		Phone.start();
		Phone.until(() -> StartScreen.state == 1, 50);
		assertTrue("the logo is on black", Phone.count(Phone.paint(), 0xF0D080) > 100);
		Phone.until(() -> StartScreen.state == 2, 100);
		assertTrue(Phone.text().contains("是否开启音乐"));

		Phone.press(Phone.LSK);
		assertEquals("yes turns the music on at level 2", 2, MusicPlayer.musicEnabled);
		assertEquals(1, MusicPlayer.currentTrack);
		assertEquals(3, StartScreen.state);
		Phone.until(() -> Phone.text().contains("-按任意键继续-"), 40);
		assertTrue("the title picture", Phone.count(Phone.paint(), 0x183048) > 10000);

		Phone.press(Phone.DOWN);
		Phone.until(() -> "TitleMenu".equals(Phone.scene()), 10);
		assertEquals("the menu starts on its first item", 0, Phone.getInt(TitleMenu.getInstance(), "state"));
	}
}
