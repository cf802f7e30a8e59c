import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapChangeTest {
	@Test
	public void theMarkedTilesBringTheHeroToTheSecondMap() {
		Phone.newGame();
		Phone.holdUntil(Phone.UP, () -> GameView.state != 1, 150);
		Phone.until(() -> GameData.stageIndex == 2 && GameView.state == 6, 200);
		assertEquals(120, GameCore.player.x);
		assertEquals(280, GameCore.player.y);
		assertEquals("facing up", 0, GameCore.player.direction);
		assertEquals(240, Player2.getInstance().pixelWidth);
		assertEquals("Arena", GameData.worldName);
	}
}
