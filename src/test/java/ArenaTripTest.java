import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** To the Arena and back to the elder, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArenaTripTest {
	@BeforeClass
	public static void play() {
		Phone.newGame();
	}

	/**
	 * Opens an existing store (false means it is not created) and reads record 1. The stream reads
	 * the returned array, so the store can be closed before parsing.
	 */
	private static DataInputStream record(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	@Test
	public void aArrivingInTheArenaSavesSilentlyToTheSlot() throws Exception {
		Phone.toArena();
		Phone.until(() -> Phone.text().contains("The ogre"), 40);
		// The slot record begins with three shorts: the map index, then the hero's x and y,
		// matching the Arena arrival point 120, 280.
		DataInputStream saved = record("gw_1");
		assertEquals("the map", 2, saved.readShort());
		assertEquals(120, saved.readShort());
		assertEquals(280, saved.readShort());
		// The slot list's first short is the slot in use.
		DataInputStream slots = record("gw_lv");
		assertEquals("slot 1 in use", 1, slots.readShort());
		assertEquals(2, slots.readShort());
	}

	@Test
	public void bTheElderEndsTheTaleAndTheTitleComesBack() {
		Phone.fireUntilPlay();
		assertEquals("task 1 is done", -1, GameData.flags[1]);
		Hero hero = GameCore.player;
		// Right, then up, to the Arena exit, then right until play state 1 ends; after the village
		// loads, the hero stands at y 48.
		Phone.holdUntil(Phone.RIGHT, () -> hero.x >= 212, 60);
		Phone.holdUntil(Phone.UP, () -> hero.y <= 185, 60);
		Phone.holdUntil(Phone.RIGHT, () -> GameView.state != 1, 20);
		Phone.until(() -> GameData.stageIndex == 0 && GameView.state == 1, 200);
		assertEquals(48, hero.y);
		Phone.holdUntil(Phone.DOWN, () -> hero.y >= 150, 60);
		Phone.holdUntil(Phone.LEFT, () -> hero.x <= 96, 60);
		Phone.holdUntil(Phone.DOWN, () -> hero.hitSprite != null, 60);
		Phone.press(Phone.FIRE);
		Phone.fireUntilText("You faced");
		Phone.dismiss();
		Phone.until(() -> "TitleMenu".equals(Phone.scene()), 20);
		Phone.frames(2);
		assertEquals("the title menu", 0, Phone.getInt(TitleMenu.getInstance(), "state"));
	}
}
