/*
 * Enters the Arena from a new game and checks the hero's arrival at 120, 280 facing up, the
 * 240-pixel map width and the world name.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapChangeTest {
	@Test
	public void theMarkedTilesBringTheHeroToTheSecondMap() {
		Phone.newGame();
		Phone.toArena();
		assertEquals(120, GameCore.player.x);
		assertEquals(280, GameCore.player.y);
		assertEquals("facing up", 0, GameCore.player.direction);
		assertEquals(240, TileMap.getInstance().pixelWidth);
		assertEquals("Arena", GameData.worldName);
	}
}
