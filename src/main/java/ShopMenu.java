/*
 * Singleton shop screen driven by a `menuState` byte. `start` loads a list of item codes and then
 * either shows that list or acts at once on its first entry. `update` consumes keys for the
 * current state and `render` draws it. `setState(1)` hands a purchase to the payment canvas, while
 * state 5 sends the configured SMS and then calls `applyItem` or shows the failure screen.
 * `itemStates`, indexed by item code, records what is owned. `update` returning false tells the
 * caller to leave the shop. `loadConfig` must run before any send, because it sets the SMS number
 * and text.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

public final class ShopMenu {
	/**
	 * Indexed by item code. `applyItem` writes -100 for one-time items, which makes `handleSelect`
	 * treat them as owned; repeatable items are set back to 0.
	 */
	public static byte[] itemStates = new byte[10];
	public static final byte itemTypes[] = {2, 1, 4, 5};
	public static final byte rewardTypes[] = {2};
	public static final byte stateFlags[] = {3};
	public static boolean sending = false;
	/**
	 * `itemNames`, `itemDescriptions`, `itemCosts` and `smsCodes` are all indexed by item code,
	 * and `setState(1)` reads all four, so a code must be smaller than the shortest table, which
	 * has six entries here.
	 */
	private static final String itemNames[] = {"开启关卡", "双倍经验", "金钱礼包", "复活送等级", "连升五级", "霜寒套装"};
	private static final String itemDescriptions[] = {"分别千年而再次相聚的恋人，终究会有怎样的命运？拿起武器！冲破困境！开启神仙传全部剧情，并赠送20000金币", "获得双倍经验，使你升级更轻松，更迅速。", "立即获得30000金币，并赠送10000金币。", "满状态原地复活,同时连升三级。", "瞬间提升主角五级", "装备霜寒套装,体验斩杀的快感。"};
	private static final String serviceNotes[] = {"该服务已开启", "无需重复购买"};
	public static String serviceCode;
	public static String serviceName;
	private static boolean hasCustomSms = false;
	public static String gameTitle;
	public static int themeColor = 0xFFFFFF;
	private static byte itemCosts[] = {4, 2, 2, 2, 2, 4, 2, 2, 2, 2, 2, 2, 2, 2, 2};
	private static String smsNumber;
	private static String smsText;
	/**
	 * Set true right after the send returns, so a failure during close still leaves it true while
	 * `sendSms` returns 0.
	 */
	private boolean sendSucceeded = false;
	private static byte itemCodes[];
	/**
	 * 0 is the list, 1 the payment canvas, 2 the already-owned notice, 3 success, 4 send failed
	 * with a retry prompt, 5 sending, 7 the equip-now prompt and 8 the result dialog; 6 has no
	 * behaviour here.
	 */
	private byte menuState;
	private static byte selectedIndex;
	private byte itemCount;
	/**
	 * 0 means the shop was opened as a full list; any other value means it was opened for one
	 * item, and finishing a screen then returns to the caller.
	 */
	public byte returnState = 0;
	/**
	 * Set by `applyItem`; the next `update` clears it, asks GameMenu to repaint and returns false.
	 */
	public boolean pendingReturn = false;
	private boolean needsRedraw = true;
	private static ShopMenu instance;
	private static String smsCodes[] = {"02", "05", "06", "07", "08", "09", "", "", "", "", "10", ""};

	private ShopMenu() {
	}

	/**
	 * Lazily created on first call.
	 */
	public static ShopMenu getInstance() {
		if (instance == null)
			instance = new ShopMenu();
		return instance;
	}

	public static boolean canSendSms() {
		try {
			MessageConnection messageconnection = null;
			messageconnection.send(null);
		} catch (Exception _ex) {
			return false;
		}
		return true;
	}

	/**
	 * Returns 1 only when open, send and close all succeed; any exception gives 0.
	 */
	private synchronized int sendSms(String phoneNumber, String content) {
		Message message = null;
		sendSucceeded = false;
		String address = "sms://" + phoneNumber;
		MessageConnection messageconnection = null;
		try {
			messageconnection = (MessageConnection) Connector.open(address);
			message = messageconnection.newMessage("text");
			message.setAddress(address);
			((TextMessage) message).setPayloadText(content);
			messageconnection.send(message);
			sendSucceeded = true;
			messageconnection.close();
		} catch (Exception _ex) {
			return 0;
		}
		return 1;
	}

	/**
	 * Reads fields in a fixed order from /config.hy, so the order must match the file; some values
	 * are read and discarded only to move past them. An IOException stops reading and leaves the
	 * remaining fields as they were.
	 */
	public static void loadConfig() {
		DataInputStream datainputstream = new DataInputStream(
				getInstance().getClass().getResourceAsStream("/config.hy"));
		boolean line;
		try {
			gameTitle = datainputstream.readUTF();
			datainputstream.readUTF();
			serviceName = datainputstream.readUTF();
			serviceCode = datainputstream.readUTF();
			themeColor = datainputstream.readInt();
			line = datainputstream.readBoolean();
			// True selects StartScreen state 0 and false selects state 1.
			if(line)
				StartScreen.state = 0;
			else
				StartScreen.state = 1;
			datainputstream.readByte();
			// The assignment stores the flag; when it is false, `smsNumber` and `smsText` keep
			// their previous values, which are null unless set earlier.
			if (hasCustomSms = datainputstream.readBoolean()) {
				smsNumber = datainputstream.readUTF();
				smsText = datainputstream.readUTF();
				datainputstream.readUTF().toCharArray();
			}
			datainputstream.close();
		} catch (IOException _ex) {
			return;
		}
	}

	/**
	 * Routes the selected code. Code 4 is refused only at level 100. Codes 5 to 9 go to payment
	 * when not owned and are equipped again when owned. Every other code goes to payment when not
	 * owned and to the already-owned notice (state 2) when owned.
	 */
	private void handleSelect() {
		byte byte0 = itemCodes[selectedIndex];
		switch (byte0) {
		default:
			if (itemStates[itemCodes[selectedIndex]] >= 0) {
				setState(1);
				return;
			} else {
				setState(2);
			}
			return;
		case 4: // '\004'
			if (GameCore.level < 100) {
				setState(1);
				return;
			} else {
				DialogText.getInstance().setText(5, ("已满级！"
						.toCharArray()));
			}
			return;

		case 5: // '\005'
		case 6: // '\006'
		case 7: // '\007'
		case 8: // '\b'
		case 9: // '\t'
			if (itemStates[itemCodes[selectedIndex]] >= 0)
				setState(1);
			else {
				// Code 5 maps to `equipData` row 0, and code 9 to row 4.
				equipItem(itemCodes[selectedIndex] - 5);
			}
			return;
		}
	}

	/**
	 * State 0 shows the list. Any other state acts on the first code at once, so `start(new
	 * byte[]{4}, 1)` goes straight to buying code 4, and finishing returns to the caller.
	 */
	public final void start(byte[] codes, int state) {
		returnState = (byte) state;
		selectedIndex = 0;
		itemCodes = codes;
		itemCount = (byte) itemCodes.length;
		needsRedraw = true;
		switch (state) {
		default:
			handleSelect();
			break;

		case 0: // '\0'
			setState(0);
			break;
		}
	}

	public static int getSelectedCode() {
		return itemCodes[selectedIndex];
	}

	/**
	 * Returns false when the shop should close and true to stay. Setting `needsRedraw` here lets
	 * `render` draw the list again once per update.
	 */
	public final boolean update() {
		needsRedraw = true;
		if (pendingReturn) {
			pendingReturn = false;
			GameMenu.needsRepaint = true;
			return false;
		}
		switch (menuState) {
		case 0:
			// While GameView is confirming, the list ignores navigation until the key that clears
			// the flag arrives.
			if (GameView.confirming) {
				if (GameScreen.consumeKey(0x3010))
					GameView.confirming = false;
			} else if (GameScreen.consumeKey(8)) {
				// Moving up from entry 0 wraps to `itemCount - 1`, for example 4 when there are
				// five items.
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = (byte) (itemCount - 1);
			} else if (GameScreen.consumeKey(4)) {
				selectedIndex++;
				if (selectedIndex >= itemCount)
					selectedIndex = 0;
			} else if (GameScreen.consumeKey(0x1010)) {
				handleSelect();
			} else if (GameScreen.consumeKey(8192)) {
				return false;
			}
			break;

		case 1: // '\001'
		case 6: // '\006'
		default:
			break;

		case 5: // '\005'
			// send the configured SMS, then apply the item or show the failure screen
			sending = true;
			// Both the return value and the flag must agree before the item is granted.
			if (sendSms(smsNumber, smsText) == 1 && sendSucceeded)
				applyItem();
			else
				setState(4);
			sending = false;
			// Re-applies the current track; if a player is still alive, this only resets its
			// volume.
			MusicPlayer.playTrack(MusicPlayer.currentTrack);
			break;

		case 4: // '\004'
			// From the failure screen, one key retries by moving to state 5, so the next `update`
			// sends again; the other key goes back to the list or leaves.
			if (GameScreen.consumeKey(4096))
				setState(5);
			else if (GameScreen.consumeKey(8192)) {
				if (returnState == 0)
					setState(0);
				else
					return false;
			}
			break;

		case 7: // '\007'
			// `equipData` needs no load check here, because only `equipItem`, which loads it
			// first, sets state 7.
			if (GameScreen.consumeKey(0x1010)) {
				byte byte0 = (byte) (itemCodes[selectedIndex] - 5);
				for (byte byte1 = 0; byte1 < StageData.equipData[byte0].length; byte1++)
					GameCore.getInstance().setItem(
							StageData.makeItemRecord(
									StageData.equipData[byte0][byte1][0],
									StageData.equipData[byte0][byte1][1], 1));

				DialogText.getInstance().setTextWithSecond(
						("装备成功"
								.toCharArray()),
						("请及时存档"
								.toCharArray()));
				setState(8);
			} else if (GameScreen.consumeKey(8192)) {
				int i = itemCodes[selectedIndex] - 5;
				if (StageData.equipData == null)
					StageData.loadEquipData();
				for (byte byte2 = 0; byte2 < StageData.equipData[i].length; byte2++)
					GameCore.getInstance().addEffect(
							StageData.makeItemRecord(
									StageData.equipData[i][byte2][0],
									StageData.equipData[i][byte2][1], 1));

				DialogText.getInstance().setTextWithSecond(
						("物品已保存至背包"
								.toCharArray()),
						("请及时存档"
								.toCharArray()));
				setState(8);
			}
			break;

		case 8: // '\b'
			if (GameScreen.consumeKey(0x3010)) {
				GameView.confirming = false;
				if (returnState == 0)
					setState(0);
				else
					return false;
			}
			break;

		case 3: // '\003'
			if (GameScreen.consumeKey(0x3010)) {
				if (returnState == 0)
					setState(0);
				else
					return false;
			}
			break;

		case 2: // '\002'
			if (GameScreen.consumeKey(0x3010)) {
				if (returnState == 0)
					setState(0);
				else
					return false;
			}
			break;
		}
		return true;
	}

	/**
	 * Each piece's required level (`stageTables` entry [1]) is checked against the hero's level.
	 * If none is higher, the player is asked whether to equip (state 7). Otherwise every piece
	 * goes to the bag with a dialog (state 8). For example, one piece needing level 30 at level 25
	 * sends the whole set to the bag.
	 */
	private void equipItem(int index) {
		if (StageData.equipData == null)
			StageData.loadEquipData();
		boolean flag = true;
		for (byte byte0 = 0; byte0 < StageData.equipData[index].length; byte0++)
			if (StageData.stageTables[StageData.equipData[index][byte0][0]][StageData.equipData[index][byte0][1]][1] > GameCore.level) {
				flag = false;
				break;
			}

		if (flag) {
			setState(7);
		} else {
			for (byte byte1 = 0; byte1 < StageData.equipData[index].length; byte1++)
				GameCore.getInstance().addEffect(
						StageData.makeItemRecord(
								StageData.equipData[index][byte1][0],
								StageData.equipData[index][byte1][1], 1));

			DialogText.getInstance().setTextWithSecond(
					("等级不足无法装备"
							.toCharArray()),
					("物品已保存至背包"
							.toCharArray()));
			setState(8);
		}
	}

	/**
	 * The given value is always stored as `menuState`, including -1.
	 */
	public final void setState(int state) {
		switch (state) {
		case -1:
		case 1:
			// States 1 and -1 read this code's name, description, cost and SMS code, mark
			// `sending`, and switch the display to the payment canvas.
			byte byte0 = itemCodes[selectedIndex];
			String s = itemNames[itemCodes[selectedIndex]];
			String s1 = itemDescriptions[itemCodes[selectedIndex]];
			byte byte1 = itemCosts[itemCodes[selectedIndex]];
			String s2 = smsCodes[itemCodes[selectedIndex]];
			byte byte2 = byte1;
			String s3 = s1;
			String s4 = s;
			byte byte3 = byte0;
			sending = true;
			GameScreen.getInstance().payCanvas.paySms(false, byte3, s4, s3, byte2, 0xfada89, 7461, '\n', s2, "6", false, "10086");
			Display.getDisplay(Midlet.instance).setCurrent(
					GameScreen.getInstance().payCanvas);
			break;

		case 0: // '\0'
			GameView.requestRedraw();
			break;

		case 8: // '\b'
			GameView.requestRedraw();
			break;
		}
		menuState = (byte) state;
	}

	/**
	 * The list and state 8 draw only when `needsRedraw` is set, and state 8 draws nothing when the
	 * shop was opened for a single item.
	 */
	public final void render(Graphics g) {
		switch (menuState) {
		case 0:
		case 8:
			if (menuState == 8 && returnState != 0)
				return;
			if (!needsRedraw)
				return;
			needsRedraw = false;
			GameMenu.getInstance().drawPageDots(g, itemCount, selectedIndex);
			// Rows are spaced `150 / itemCount` apart, so five items put rows 30 pixels apart from
			// y = 94 minus half the font height.
			for (byte byte0 = 0; byte0 < itemCount; byte0++) {
				HudRenderer.drawColoredString(g, itemNames[itemCodes[byte0]], 120, 94
						- KeyMath.halfFontHeight + byte0 * 150 / itemCount, 17,
						0xffffff);
			}

			break;

		case 3: // '\003'
			HudRenderer.fillColorRect(g, 0, 0, 0, 240, 320);
			HudRenderer.drawColoredString(g, "购买成功!", 120, 152 - KeyMath.halfFontHeight, 17,
					0xfada89);
			HudRenderer.drawColoredString(g, "请注意存盘", 120, 177 - KeyMath.halfFontHeight, 17,
					0xff0000);
			HudRenderer.drawColoredString(g, "返回", 2, 314 - KeyMath.fontHeight, 20, 0xff00);
			break;

		case 7: // '\007'
			HudRenderer.fillColorRect(g, 0, 0, 0, 240, 320);
			HudRenderer.drawColoredString(g, "购买成功", 120, 152 - KeyMath.halfFontHeight
					- KeyMath.fontHeight, 17, 0xfada89);
			HudRenderer.drawColoredString(g, "是否立即装备?", 120, 152 - KeyMath.halfFontHeight,
					17, 0xfada89);
			HudRenderer.drawConfirmButtons(g);
			break;

		case 5: // '\005'
			HudRenderer.fillColorRect(g, 0, 0, 0, 240, 320);
			HudRenderer.drawColoredString(g, "发送中", 120, 152 - KeyMath.halfFontHeight,
					17, 0xfada89);
			break;

		case 2: // '\002'
			HudRenderer.fillColorRect(g, 0, 0, 0, 240, 320);
			// Each note is drawn 25 pixels below the previous one.
			for (byte byte1 = 0; byte1 < serviceNotes.length; byte1++)
				HudRenderer.drawColoredString(g, serviceNotes[byte1], 120, 160
						- KeyMath.halfFontHeight + byte1 * 25, 65, 0xfada89);

			HudRenderer.drawColoredString(g, "返回", 2, 314 - KeyMath.fontHeight, 20, 0xff00);
			break;

		case 4: // '\004'
			HudRenderer.fillColorRect(g, 0, 0, 0, 240, 320);
			HudRenderer.drawColoredString(g, "发送失败", 120, 152 - KeyMath.halfFontHeight,
					17, 0xfada89);
			HudRenderer.drawColoredString(g, "是否重新发送？", 120, 177 - KeyMath.halfFontHeight,
					17, 0xff0000);
			HudRenderer.drawConfirmButtons(g);
			break;

		case 1: // '\001'
		case 6: // '\006'
			break;
		}
	}

	/**
	 * True once code 0 has been bought, because `applyItem` then sets `itemStates[0]` negative.
	 */
	public static boolean isItemLocked() {
		return itemStates[0] < 0;
	}

	/**
	 * Grants the reward for the selected code. Codes 0 and 1 are marked owned, while codes 2 to 4
	 * reset to 0 and can be bought again. The game is then saved to slot "gw_1" or "gw_2"
	 * according to GameData's selected index, and global settings are saved.
	 */
	final void applyItem() {
		switch (itemCodes[selectedIndex]) {
		case 0: // '\0'
			itemStates[itemCodes[selectedIndex]] = (byte) -100;
			GameCore.getInstance();
			// Code 0 adds 20000 gold; code 2 adds 40000.
			GameCore.addGold(20000);
			break;

		case 1: // '\001'
			itemStates[itemCodes[selectedIndex]] = (byte) -100;
			break;

		case 2: // '\002'
			itemStates[itemCodes[selectedIndex]] = 0;
			GameCore.getInstance();
			GameCore.addGold(40000);
			break;

		case 3: // '\003'
			itemStates[itemCodes[selectedIndex]] = 0;
			GameCore.player.adjustHp(99999);
			GameCore.gainLevel(3);
			GameCore.player.applyStatus(0, 0, 250);
			break;

		case 4: // '\004'
			itemStates[itemCodes[selectedIndex]] = 0;
			GameCore.gainLevel(5);
			break;

		case 5: // '\005'
		case 6: // '\006'
		case 7: // '\007'
		case 8: // '\b'
		case 9: // '\t'
			// Equipment codes return early: they save only global settings, not the game slot, and
			// `equipItem` sets the next state itself.
			itemStates[itemCodes[selectedIndex]] = -100;
			equipItem(itemCodes[selectedIndex] - 5);
			GameData.getInstance();
			GameData.saveGlobalSettings();
			return;
		}
		GameData.getInstance().saveGame(
				GameData.selectedIndex == 0 ? "gw_1" : "gw_2");
		// The shop returns to its list only when it was opened as a list and the code is not 0;
		// otherwise `pendingReturn` closes it on the next update.
		if (returnState == 0 && itemCodes[selectedIndex] != 0) {
			setState(0);
		} else {
			pendingReturn = true;
		}
		GameData.getInstance();
		GameData.saveGlobalSettings();
	}

}
