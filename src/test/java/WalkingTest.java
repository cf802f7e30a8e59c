/*
 * Walks the hero of one new game against walls, round a rock and through a gap in the south wall,
 * asserting his position and the camera. The tests share that hero and run in name order, so each
 * one starts where the previous one stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The three walks run in name order, each from where the last one left the hero. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkingTest {
	@BeforeClass
	public static void play() {
		Phone.newGame();
	}

	@Test
	public void arrowsWalkTheHeroUntilAWallStopsHimAndTheCameraFollows() {
		Hero hero = GameCore.player;
		Phone.hold(Phone.LEFT, 10);
		assertTrue("walking left", hero.x < 160 && hero.x > 100);
		assertEquals(320, hero.y);
		Phone.hold(Phone.LEFT, 60);
		assertEquals("the west wall stops him", 24, hero.x);
		assertEquals("the camera stops at the map's edge", 0, GameView.cameraX);
		Phone.hold(Phone.RIGHT, 110);
		assertEquals("the east wall stops him", 295, hero.x);
		// The camera stops where its right edge, 240 pixels from its left, meets the map's right
		// edge.
		assertEquals(TileMap.getInstance().pixelWidth - 240, GameView.cameraX);
	}

	@Test
	public void heSlidesRoundTheCornerOfARock() {
		Hero hero = GameCore.player;
		Phone.holdUntil(Phone.LEFT, () -> hero.x <= 86, 120);
		int x = hero.x;
		// x minus 8 is his left edge, so a value below 80 overlaps the rock.
		assertTrue("his body overlaps the rock's east edge", x - 8 < 80);
		Phone.holdUntil(Phone.UP, () -> hero.y < 280, 60);
		assertTrue("he slid clear of the rock", hero.x - 8 >= 80);
	}

	@Test
	public void walkingOffTheMapsEdgeLeavesHimInsideIt() {
		Hero hero = GameCore.player;
		Phone.holdUntil(Phone.RIGHT, () -> hero.x >= 160, 120);
		// Coming back to 166 or less lines him up with the gap before he walks south.
		Phone.holdUntil(Phone.LEFT, () -> hero.x <= 166, 60);
		Phone.hold(Phone.DOWN, 100);
		assertTrue("through the gap in the south wall", hero.y > 384);
		assertTrue("but not out of the map", hero.y < TileMap.getInstance().pixelHeight);
		assertEquals(TileMap.getInstance().pixelHeight - 320, GameView.cameraY);
	}
}
