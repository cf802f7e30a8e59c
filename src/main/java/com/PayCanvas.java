/*
 * Runs a full-screen SMS payment dialog for one item. paySms stores the item, price, colours and
 * codes, picks a destination number and message body from the device's SMS centre property, and
 * starts a thread. That thread's run loop handles keys, drives smsSendLogic while sending and
 * repaints every frame. Key and pointer callbacks only store a key code, which keyProcess reads on
 * the loop thread to move between the STATE_ constants. Sent counts per item are kept in a record
 * store, and the outcome goes back through the SmsPay object's updateSmsPay as 0, 1 or 2. Most
 * state is static, so every instance shares it.
 */
package com;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

public class PayCanvas extends Canvas implements Runnable{

	/**
	 * When true, pointerPressed maps touches to key codes and pointerReleased only calls
	 * keyReleased; when false the two swap roles. Only the second constructor sets it.
	 */
	private boolean keysOnPointerPress = false;
	
	
	private SmsPay game;
	private MIDlet sMIDlet = null;
	/**
	 * Minimum frame period in milliseconds: run sleeps whatever is left of it after each loop
	 * pass.
	 */
	private long FRAME_RATE = 50;
	private String GAME_ID = "";
	private String SP_ID = "";
	private String CP_ID = "";
	private String newSmsc = "";
	private String rmsString = "";
	/**
	 * True while the animation that follows a successful first-step send is running; no message is
	 * sent in that phase.
	 */
	private static boolean isSendSecond = false;
	private static boolean isSendFirst = false;
	private static boolean isSendHint = false;
	/**
	 * Messages already sent for the current record, loaded by paySms and incremented by sendOK.
	 */
	private static int  sentTimes=0;

	private int sendTimeCount;
	public static String  phoneNo;
	public static String  coName;
	public static String  yewuName;
	public static String newSmsNo;
	public static String newSmsText;
	/**
	 * Price of one message; the number of messages needed is MAX_SMS_MONEY / SMS_MONEY_SIZE, e.g.
	 * 4 / 2 = 2.
	 */
	public static int SMS_MONEY_SIZE = 2; 		//2块钱一条
	public static int MAX_SMS_MONEY  = 4;
	public static int SMS_CURRENT_MONEY = 0;
	/**
	 * Number of full animation cycles smsSendLogic plays before showing the second confirmation;
	 * set to 5 after the first send.
	 */
	public static int  maxSendTime=0;
	private static boolean isOnceoff =false;     //消费类型是否为一次性消费
	private static String text;
	private static String propString = "";

	private static String descString = "";
	private static int maxSendCount  = 1;

	// 发送动画中每个字的上下偏移
	private int[] waveOffsets = {0,0,0,0,0,1,2,3,4,5,5,4,3,2,1,0,0,0,0,0};
	/**
	 * Current index into waveOffsets; smsSendLogic cycles it from 5 up to 19 and back to 5.
	 */
	private int waveIndex = 5;

	private static boolean isTest=false;		//是否是测试环境
	/**
	 * In test mode a non-empty SMSC passed to paySms replaces the device property, so the test
	 * number and body can be forced.
	 */
	public void checkSmsCode() {
		if( isTest && SMSC!=null && !SMSC.equals("")){
			newSmsc = SMSC;
		}else{
			// The property may be absent and give null; gamewaveSmsCode treats null like an empty
			// string.
			newSmsc = System.getProperty("wireless.messaging.sms.smsc");
		}
		gamewaveSmsCode();
	}
	/**
	 * Sets newSmsNo, newSmsText, the display fields and SMS_MONEY_SIZE. An empty or null SMSC and
	 * an SMSC matching neither of the two substrings both take the priced branch. There the body
	 * prefix comes from MAX_SMS_MONEY (2, 4, 6 or 8), and any other price leaves newSmsText as it
	 * was.
	 */
	public void gamewaveSmsCode() {
		if ("".equals(newSmsc)||newSmsc==null || newSmsc == null) {
			if(MAX_SMS_MONEY == 4){
				if( isTest){
					newSmsNo = "10086";
				}else{
					newSmsNo = "1069000000000001";
				}
				// Body layout: price prefix, '#', then SP_ID, CP_ID, GAME_ID, Code and phoneId
				// separated by spaces; MAX_SMS_MONEY 4 gives a "040#" prefix.
				newSmsText = "040#"+SP_ID+" "+CP_ID+" "+GAME_ID+" "+Code+" "+phoneId;
			}else if(MAX_SMS_MONEY == 2){
				if( isTest){
					newSmsNo = "10086";
				}else{
					newSmsNo = "1069000000000001";
				}
				newSmsText = "020#"+SP_ID+" "+CP_ID+" "+GAME_ID+" "+Code+" "+phoneId;
			}else if(MAX_SMS_MONEY == 6){
				if( isTest){
					newSmsNo = "10086";
				}else{
					newSmsNo = "1069000000000001";
				}
				newSmsText = "060#"+SP_ID+" "+CP_ID+" "+GAME_ID+" "+Code+" "+phoneId;
				System.out.println("6元");
			}else if(MAX_SMS_MONEY == 8){
				if( isTest){
					newSmsNo = "10086";
				}else{
					newSmsNo = "1069000000000001";
				}
				System.out.println("8元");
				newSmsText = "080#"+SP_ID+" "+CP_ID+" "+GAME_ID+" "+Code+" "+phoneId;
			}
			coName = "";
			yewuName = "";
			phoneNo = "010-55500002-100";
			// Making the per-message price equal to the total makes maxSendCount 1, so this flow
			// charges one message after the first-step message.
			SMS_MONEY_SIZE = MAX_SMS_MONEY;
			// isSendFirst and isNewSp mark the two-step flow: a first message, then a second
			// confirmation and send.
			isSendFirst = true;
			isNewSp = true ;
			return;
		}
		// These two branches use fixed bodies and 2 per message, and leave isSendFirst and isNewSp
		// as they were. With MAX_SMS_MONEY 4 that gives maxSendCount 2, and the user confirms each
		// message in turn.
		if (newSmsc.indexOf("13010") >= 0) {
			if( isTest){
				newSmsNo = "10086";
			}else{				
				newSmsNo = "10690000";
			}
			newSmsText = "2#Q";
			coName = "示例服务商甲";
			yewuName = "心灵魔镜业务";
			phoneNo = "4000000001";
			SMS_MONEY_SIZE = 2; 		//2块钱一条
		} else if (newSmsc.indexOf("1380010") >= 0) {
			if( isTest){
				newSmsNo = "10086";
			}else{				
				newSmsNo = "106900001";
			}
			newSmsText = "M08 "+SP_ID+" "+CP_ID+" "+GAME_ID+"";
			coName = "示例服务商乙";
			yewuName = "开心乐园 业务";
			phoneNo = "010-55500001";
			SMS_MONEY_SIZE = 2; 		//2块钱一条
		}else{
			if(MAX_SMS_MONEY == 4){
				if( isTest){
					newSmsNo = "10086";
				}else{				
					newSmsNo = "1069000000000001";
				}
				newSmsText = "040#"+SP_ID+" "+CP_ID+" "+GAME_ID+" "+Code+" "+phoneId;
			}else if(MAX_SMS_MONEY == 2){
				if( isTest){
					newSmsNo = "10086";
				}else{				
					newSmsNo = "1069000000000001";
				}
				newSmsText = "020#"+SP_ID+" "+CP_ID+" "+GAME_ID+" "+Code+" "+phoneId;
			}else if(MAX_SMS_MONEY == 6){
				if( isTest){
					newSmsNo = "10086";
				}else{
					newSmsNo = "1069000000000001";
				}
				newSmsText = "060#"+SP_ID+" "+CP_ID+" "+GAME_ID+" "+Code+" "+phoneId;
				System.out.println("6元");
			}else if(MAX_SMS_MONEY == 8){
				if( isTest){
					newSmsNo = "10086";
				}else{
					newSmsNo = "1069000000000001";
				}
				System.out.println("8元");
				newSmsText = "080#"+SP_ID+" "+CP_ID+" "+GAME_ID+" "+Code+" "+phoneId;
			}
			coName = "";
			yewuName = "";
			phoneNo = "010-55500002-100";
			SMS_MONEY_SIZE = MAX_SMS_MONEY;
			isSendFirst = true;
			isNewSp = true ;
		}
	}

	/**
	 * Builds the second-confirmation prompt in the shared static text buffer, starting with a line
	 * break.
	 */
	private static String getSendSecString(){
		PayCanvas.text = "";
		text += newLineFlag;
		text += "再次点击下一步即同意向" + newSmsNo + "发送短信以完成支付【"+ propString + "】,【" +MAX_SMS_MONEY+"】元 ";
		text += "客服4000000002";
		return text;
	}
	
	
	//收费开始 //
	//isOneOffset         消费类型是否为一次性消费
	//propStr		道具名称
	//newLine		换行符
	//istest           是测试环境还是运营环境
	public void paySms(boolean isOneOffset,int recordId,String propStr,String decString,int sms_Max,int fColor,
			int bGround, char newLine,String code,String phoneID,boolean istest,String smsc){
		// Most settings go into static fields that paint, keyProcess and the text builders read.
		// recordID is shifted by one because record store ids start at 1.
		isOnceoff = isOneOffset;
		propString = propStr;
		descString = decString;
		MAX_SMS_MONEY = sms_Max;

		fontColor = fColor;
		backGround = bGround ;
		newLineFlag = newLine;
		this.recordID = recordId+1;
		isTest = istest ;
		SMSC = smsc ;
		this.Code = code ;
		this.phoneId=phoneID ;
		// Unless Code and phoneId are both non-empty, only the warning screen is shown; the loop
		// thread still starts.
		if(Code!=null && phoneId!=null && !"".equals(Code) && !"".equals(phoneId) ){
		checkSmsCode();
		
		// recordList caches the count per record id, so the store is read at most once per record
		// for this instance.
		if(recordList.containsKey(new Integer(this.recordID))){
			sentTimes = ((Integer)recordList.get(new Integer(this.recordID))).intValue();
		}else{
			// dbInit creates any missing records with a zero byte, so an item never bought starts
			// at 0.
			sentTimes = dbInit( this.rmsString , recordID);
			recordList.put(new Integer(recordID),new Integer(sentTimes));
		}
		System.out.println(sentTimes+"sentTimes");
		// For example, MAX_SMS_MONEY 4 with SMS_MONEY_SIZE 2 needs 2 messages.
		maxSendCount  = MAX_SMS_MONEY/SMS_MONEY_SIZE;
		if(isSendFirst){
			isSendView = true;
		}

		// A stored count of 1 in the two-step flow means the first message already went out, so
		// the dialog resumes at the second confirmation with the second number.
		if(isSendFirst&&sentTimes==1){
			if(isTest){
				newSmsNo = "10086";
			}else{
				newSmsNo = "1069000000000002";
			}
			state = STATE_SENDSECONG;
			isSendFirst = false;
			isSendSecond = false;
			isSendHint=true;
			sendTimeCount=0;
		} else {
			state = STATE_SHOW;
		}
		isQuit = false;
		// A one-off item already paid in full goes straight to the bought notice, overriding the
		// state chosen above.
		if (isOnceoff && sentTimes >= maxSendCount) {
			state = STATE_BOUGHT_TIP;
		}
		}else{
			isQuit = false;
			state = STATE_WARNING;
		}
		// Drops any key pressed before the dialog opened, so it cannot confirm a purchase by
		// accident.
		clearKey();
		// isQuit is cleared just above so the new thread's loop runs until a quit key sets it
		// again.
		new Thread(this).start();
	}
	
	/**
	 * Builds the main prompt. For example, MAX 4, SIZE 2 and sentTimes 0 give max 2, count 1 and
	 * money 4, asking for message 1 of 2. The two-step flow shows a single confirmation sentence
	 * instead.
	 */
	private static String getMsgStr(){
		int max  = MAX_SMS_MONEY/SMS_MONEY_SIZE; // /*总M点点数*/
		int count = sentTimes+1; 										/*开始点播条数*/
		int money = max*SMS_MONEY_SIZE;/*总需要'费用*/
		PayCanvas.text = "";
		// Starts with the item name and description block, each on its own line.
		text += getSmsPropDec();
		if(isSendFirst){
			text += newLineFlag;
			text += "尊敬的用户，点击下一步即同意向,"+newSmsNo+"发送短信以确认购买,【"+propString + "】,费用为【" +MAX_SMS_MONEY+"】元," +
					"客服【"+phoneNo+"】";
		}else{
			if(max>1){
				text += "共需" +money +"元，"+SMS_MONEY_SIZE+"元/条(不含通信费)，需发送"+max+"条扣费短信。请点击点播第"+count+"条。";
				text +=  newLineFlag;
			}else{
				text += "共需" +money +"元，"+SMS_MONEY_SIZE+"元/条(不含通信费)，需发送"+max+"条扣费短信。 ";
				text +=  newLineFlag;
			}
			text += "您将选择使用由"+coName+"提供的"+ yewuName+"，信息费"+SMS_MONEY_SIZE+"元/条(不含通信费)，继续点播开始享受服务，返回则不扣费。客服电话："+phoneNo;
		}
		return text;
	}
	/**
	 * isSendHint, set after the two-step flow, selects the longer receipt text over the short
	 * success line.
	 */
	public static String getSmsSucessString(){
		PayCanvas.text = "";
		if(isSendHint){
			text += "感谢您使用通讯帐户支付服务,购买【"+propString + "】,费用【" +MAX_SMS_MONEY+"】元." ;
			text += "客服010-55500002-100";
		}else{
			text += "操作成功,请注意存档";
		}
		return text;
	}
	public static String getSmsFaildString(){
		PayCanvas.text = "";
		if(isSendHint){
			text +="用户您好!此手机号暂时无法完成通讯帐户支付,请稍后再试或使用其他支付方式购买,感谢您的支持,详情请咨询4000000002" ;
		}else{
			text += "操作失败";
		}
		return text;
	}
	public static String getSmsPropDec(){
		PayCanvas.text = "";
		text += newLineFlag;
		text += propString ;
		text += newLineFlag;
		text += descString ;
		text += newLineFlag;
		return text;
	}

	private static boolean isQuit = false;
	/**
	 * Each pass handles one key, advances sending if needed and repaints. serviceRepaints blocks
	 * until paint returns, so drawing counts toward the frame time. Any exception ends the loop.
	 */
	public synchronized void run() {
		try {
			long st = 0, tt = 0;
			while (isQuit == false) {
				st = System.currentTimeMillis();
				keyProcess();
				if (state == STATE_SENDING) {
					smsSendLogic();
				}

				repaint();
				serviceRepaints();
				tt = System.currentTimeMillis() - st;
				if (tt < FRAME_RATE) {
					Thread.sleep(FRAME_RATE - tt);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called once per frame while sending. In the second phase it only animates. Each cycle moves
	 * waveIndex from 5 past 19, about 15 frames, and after maxSendTime cycles it shows the second
	 * confirmation. Otherwise it sends newSmsText once and leaves SENDING, except after a
	 * first-step send.
	 */
	public void smsSendLogic() {
		if(isSendSecond){
			waveIndex++;
			if(waveIndex > waveOffsets.length-1){
				waveIndex = 5;
				sendTimeCount ++;
			}
			if(sendTimeCount>=maxSendTime){
				state = STATE_SENDSECONG;
				isSendSecond = false;
				isSendHint=true;
				sendTimeCount=0;
			}
		}else{
			waveIndex++;
			if(waveIndex > waveOffsets.length-1){
				waveIndex = 5;
			}
			// Reset so that only a send that succeeds in this call counts.
			checkOk = 0;
			if (send(newSmsText)) {
				if (checkOk == 1) {
					// The first step succeeded: stay in SENDING for the animation and switch to
					// the second number. sendOK stores a count of 1, which paySms later uses to
					// resume at the second confirmation.
					if (isSendFirst) {
						state = STATE_SENDING;
						isSendSecond = true;
						maxSendTime=5;
						isSendFirst = false;
						if(isTest){
							newSmsNo = "10086";
						}else{
							newSmsNo = "1069000000000002";
						}
						sendOK();
					} else {
						sendOK();
						System.out.println("成功通知游戏");
						// sentTimes already includes this message. When it reaches maxSendCount, a
						// repeatable item's stored count is reset to 0 so it can be bought again,
						// and 1 is reported. If more messages remain, 2 is reported.
						if (sentTimes >= maxSendCount) {
							if (!isOnceoff) {
								deleteConsumeData();
							}
							game.updateSmsPay(1);
						}else{
							game.updateSmsPay(2);
						}
						state = STATE_SUCCESS;
					}
				} else {
					state = STATE_FAILURE;
				}
			}else{
				state = STATE_FAILURE;
			}
		}//end seccond
		
	}
	
	/**
	 * Maps an Integer record id to the Integer sent count for that record.
	 */
	private Hashtable recordList = new Hashtable();
	
	public static final int SMS_NUM = 0;
	public static final int SMS_CODE = 1;
	private int state = 0;
	public static final int STATE_SHOW = 0;
	public static final int STATE_SENDING = 1;
	public static final int STATE_FAILURE = 2;
	public static final int STATE_SUCCESS = 3;
	public static final int STATE_CANCEL  = 4;
	public static final int STATE_BOUGHT_TIP=5;
	public static final int STATE_SENDSECONG=6;
	public static final int STATE_WARNING=7;
	
	/**
	 * Internal soft-key codes sit outside the byte range the key handler produces, so they cannot
	 * clash with game actions; KEY_RELEASED means no key is pending.
	 */
	private static final int KEY_LEFTSOFT = 1000;
	private static final int KEY_RIGHTSOFT = 1001;
	private static final byte KEY_RELEASED = 100;
	
	private int keyCode;
	private static int width,height;
	private static int translateX = -1;
	private static int translateY = -1;
	private static int recordID;
	private int commandBarH=20;
	
	/**
	 * Bit flags stored in column 0 of the pointer key table to say which key a touch region stands
	 * for.
	 */
	public static final byte  KEY_RIGHT       = 1;
	public static final byte  KEY_LEFT        = 2;
	public static final byte KEY_DOWN        = 4;
	public static final byte KEY_UP          = 8;
	public static final byte KEY_FIRE        = 16;
	public static final byte KEY_NUM1        = 32;
	public static final byte KEY_NUM3        = 64;
	public static final short KEY_NUM7        = 128;
	public static final short KEY_NUM9        = 256;
	public static final short KEY_NUM0        = 512;
	public static final short KEY_STAR       = 1024;
	public static final short KEY_POUND      = 2048;
	public static final short KEY_LEFT_SOFT  = 4096;
	public static final short KEY_RIGHT_SOFT = 8192;
   
	/**
	 * Each row holds a key flag in column 0, then the x, y, width and height of its touch
	 * rectangle.
	 */
	private static short[][] P_KEY;
	
	/**
	 * Arrow game actions are kept as they are. Any other key falls back to the absolute raw code
	 * cast to byte, so -6 becomes 6. 6 and 21 become the left soft key, 7 and 22 the right soft
	 * key, and the digit characters '2' and '8' become up and down.
	 */
	protected void keyPressed(int keyCode) {
		try {
			this.keyCode = (byte)getGameAction(keyCode);
		} catch (Exception e) {
			this.keyCode = keyCode;
		}
		switch (this.keyCode) {
		case Canvas.UP:
		case Canvas.LEFT:
		case Canvas.RIGHT:
		case Canvas.DOWN:
			return;
		default:
			this.keyCode = (byte)Math.abs(keyCode);
			switch (this.keyCode){
			case 6:
			case 21:
			{
				this.keyCode = KEY_LEFTSOFT;
			}
				break;
			case 7:
			case 22:
			{
				this.keyCode = KEY_RIGHTSOFT;
			}
				break;
			// 数字键
			case '2':
			{
				this.keyCode = Canvas.UP;
			}
				break;
			case '8':
			{
				this.keyCode = Canvas.DOWN;
			}
				break;
			default:
				break;
			}
			return;
		}
	}
	/**
	 * 判断触点(x,y)是否落在指定范围内，触点相对于屏幕左上角
	 * 
	 * @param x
	 *            判断点的x值
	 * @param y
	 *            判断点的y值
	 * @param rectX
	 *            指定矩形的x值
	 * @param rectY
	 *            指定矩形的y值
	 * @param rectWidth
	 *            指定矩形的宽度
	 * @param rectHeight
	 *            指定矩形的高度
	 * @return true:触点落在指定范围内 false:触点没有落在指定范围内
	 */
	private static boolean inRect(int x, int y, int rectX, int rectY,
			int rectWidth, int rectHeight) {
		// Edges count as inside: x may range from rectX to rectX + rectWidth inclusive, and
		// likewise y.
		if ((x - rectX >= 0) && (x - rectX <= rectWidth) && (y - rectY >= 0)
				&& (y - rectY <= rectHeight)) {
			return true;
		}
		return false;
	}
	/**
	 * Row indexes into P_KEY for each key, or -1 when the table has no such row.
	 */
	private static int T_KEY_DOWN = -1;
	private static int T_KEY_UP = -1;
	private static int T_KEY_LEFTSOFT = -1;
	private static int T_KEY_RIGHTSOFT = -1;
	/**
	 * Scrolling state: getSubStrings sets the line counts and the flag, and keyProcess moves
	 * linePointer within them.
	 */
	private static int linesPerScreen ;
	private static int linePointer ;
	private static int totalLines ;
	private static boolean hasScrollBar;
	protected void pointerReleased(int x, int y) {
		if(keysOnPointerPress){
			keyReleased(0);
		}else{
			
		
		// Without a table, the fixed box at x 211 to 234 gives up or down. Since keyCode is set
		// before the early return, those still take effect. Soft keys are the left and right
		// corners of a bottom band pointH high: height / 8 in portrait, else width / 4. On
		// 240x320, pointH is 40, so a touch at x 30, y 300 is the left soft key.
		if (P_KEY == null) {
			{
				int pointH = height > width ? height / 8 : width / 4;
				if (x>210 && x<235){
					if( y>250 && y<270){
						keyCode = Canvas.DOWN;
					}else if(y>13 && y<33){
						keyCode = Canvas.UP;
					}
				}
				if (y < height - pointH) {
					return;
				}
				if (x <= pointH) {
					keyCode = KEY_LEFTSOFT;
				} else if (x > width - pointH) {
					keyCode = KEY_RIGHTSOFT;
				}
			}
		} else {
			
			// Rows are tried in the order down, up, left soft, right soft, and the first rectangle
			// hit wins.
			if (T_KEY_DOWN > -1
					&& inRect(x, y, P_KEY[T_KEY_DOWN][1],
							P_KEY[T_KEY_DOWN][2], P_KEY[T_KEY_DOWN][3],
							P_KEY[T_KEY_DOWN][4])) {
				keyCode = Canvas.DOWN;
			} else if (T_KEY_UP > -1
					&& inRect(x, y, P_KEY[T_KEY_UP][1],
							P_KEY[T_KEY_UP][2], P_KEY[T_KEY_UP][3],
							P_KEY[T_KEY_UP][4])) {
				keyCode = Canvas.UP;
			} else if (T_KEY_LEFTSOFT > -1
					&& inRect(x, y, P_KEY[T_KEY_LEFTSOFT][1],
							P_KEY[T_KEY_LEFTSOFT][2], P_KEY[T_KEY_LEFTSOFT][3],
							P_KEY[T_KEY_LEFTSOFT][4])) {
				keyCode = KEY_LEFTSOFT;
			} else if (T_KEY_RIGHTSOFT > -1
					&& inRect(x, y, P_KEY[T_KEY_RIGHTSOFT][1],
							P_KEY[T_KEY_RIGHTSOFT][2],
							P_KEY[T_KEY_RIGHTSOFT][3],
							P_KEY[T_KEY_RIGHTSOFT][4])) {
				keyCode = KEY_RIGHTSOFT;
			}
		}
		}
	}
	
	/**
	 * Same touch mapping as pointerReleased, used when keysOnPointerPress is true.
	 */
	public void pointerPressed(int x, int y) {
		
		if(keysOnPointerPress){
			if (P_KEY == null) {
				{
					int pointH = height > width ? height / 8 : width / 4;
					if (x>210 && x<235){
						if( y>250 && y<270){
							keyCode = Canvas.DOWN;
						}else if(y>13 && y<33){
							keyCode = Canvas.UP;
						}
					}
					if (y < height - pointH) {
						return;
					}
					if (x <= pointH) {
						keyCode = KEY_LEFTSOFT;
					} else if (x > width - pointH) {
						keyCode = KEY_RIGHTSOFT;
					}
				}
			} else {
				if (T_KEY_DOWN > -1
						&& inRect(x, y, P_KEY[T_KEY_DOWN][1],
								P_KEY[T_KEY_DOWN][2], P_KEY[T_KEY_DOWN][3],
								P_KEY[T_KEY_DOWN][4])) {
					keyCode = Canvas.DOWN;
				} else if (T_KEY_UP > -1
						&& inRect(x, y, P_KEY[T_KEY_UP][1],
								P_KEY[T_KEY_UP][2], P_KEY[T_KEY_UP][3],
								P_KEY[T_KEY_UP][4])) {
					keyCode = Canvas.UP;
				} else if (T_KEY_LEFTSOFT > -1
						&& inRect(x, y, P_KEY[T_KEY_LEFTSOFT][1],
								P_KEY[T_KEY_LEFTSOFT][2], P_KEY[T_KEY_LEFTSOFT][3],
								P_KEY[T_KEY_LEFTSOFT][4])) {
					keyCode = KEY_LEFTSOFT;
				} else if (T_KEY_RIGHTSOFT > -1
						&& inRect(x, y, P_KEY[T_KEY_RIGHTSOFT][1],
								P_KEY[T_KEY_RIGHTSOFT][2],
								P_KEY[T_KEY_RIGHTSOFT][3],
								P_KEY[T_KEY_RIGHTSOFT][4])) {
					keyCode = KEY_RIGHTSOFT;
				}
			}
		}else{
			keyReleased(0);
		}
	}

	/**
	 * Scroll bar layout comes from the previous frame: the flag is cleared here and set again by
	 * getSubStrings while this frame's text is drawn.
	 */
	protected void paint(Graphics g) {
		int startX = scrollBarWidth;
		if (translateX != -1 && translateY != -1) {
			g.translate(translateX, translateY);
		}
		g.setFont(font);
		g.setColor(backGround);
		g.fillRect(0, 0, width, height);
		if(hasScrollBar){
			hasScrollBar = false;
			drawScrollBar(g, linePointer, totalLines-linesPerScreen+1,0x91cbb9);
		}
		switch (state) {
		case STATE_BOUGHT_TIP: {

			g.setColor(fontColor);
			// Anchor 33 is horizontal centre plus bottom, 40 is right plus bottom, 36 is left plus
			// bottom and 17 is horizontal centre plus top.
			g.drawString("己购买", width >> 1, (height - commandBarH - 4) >> 1, 33);
			g.drawString("返回", width - 1, height - 1, 40);

		}
			break;
		case STATE_SENDSECONG:{
			// Clearing isSendView makes the next sending screen show the short "sending" text
			// instead of the long notice.
			PayCanvas.isSendView = false;
			
			drawString(g,getSendSecString(),startX,0,0,fontColor,width - startX*2,newLineFlag,font) ;
			g.drawString("是", 1, height - 1, 36);
			g.drawString("否", width - 1, height - 1, 40);
		}
			break;
		case STATE_SHOW:
		{
			drawString(g,getMsgStr(),startX,0,0,fontColor,width - startX*2,newLineFlag,font) ;
			
			if(isNewSp){
				g.drawString("是", 1, height - 1, 36);
				g.drawString("否", width - 1, height - 1, 40);
			}else{
				g.drawString("点播", 1, height - 1, 36);
				g.drawString("返回", width - 1, height - 1, 40);
			}
		}
			break;
		case STATE_SENDING: {
			if (isSendView) {
				// This fixed text uses '&' as its own line break instead of newLineFlag.
				drawString(g,"&正在发送申请订购短信&(本条免费，不含通信费),请稍等...&如有收到外部短信，请勿退出回复。",
						startX,0,0,fontColor,width - startX*2,'&',font);
			}else{
			g.setColor(fontColor);
				g.drawString("发送中...", width >> 1, (height >> 1)-35, 17);
				g.drawString("请勿退出游戏", width >> 1,  (height >> 1), 17);
			}
		}
			break;
		case STATE_CANCEL:
			break;
		case STATE_SUCCESS: {
			drawString(g,getSmsSucessString(),startX,0,0,fontColor,width - startX*2,newLineFlag,font) ;
			
			g.drawString("继续", 1, height - 1, 36);
		}
			break;

		case STATE_FAILURE: {
			
			drawString(g,getSmsFaildString(),startX,0,0,fontColor,width - startX*2,newLineFlag,font) ;
			if(isNewSp){
				g.drawString("继续", 1, height - 1, 36);
			}else{
				g.drawString("重试", 1, height - 1, 36);
			}
				g.drawString("退出", width - 1, height - 1, 40);
		}
			break;
		case STATE_WARNING:{
			g.setColor(fontColor);
			g.drawString("警告:道具ID或者机型ID为空", (width)>>1,(height-commandBarH-4)>>1, 33 ) ;
		}
			break;

		}
		
		// The game draws last, on top of the dialog.
		game.drawOther(g);		
	}
	boolean isKeyReleased = false;
	byte keyRepeatDelay = 5, keyHeldFrames = 0;
	/**
	 * Only raises a flag; keyProcess clears the stored key code on its next pass.
	 */
	protected void keyReleased(int keyCode) {
		isKeyReleased = true;
	}

	private void clearKey() {
		keyCode = KEY_RELEASED;
		keyHeldFrames = 0;
	}

	/**
	 * Runs on the loop thread. After a key is handled, keyHeldFrames counts 1 to 4 on the
	 * following passes, and the held key acts again on the fifth. Once a release has been seen,
	 * the code is cleared at the end of each pass.
	 */
	private void keyProcess() {
	
		if (keyCode == KEY_RELEASED) {
			return;
		}
		if ((keyHeldFrames > 0) && (keyHeldFrames < keyRepeatDelay)) {
			keyHeldFrames++;
			return;
		}
		// Up and down keep linePointer within 0 and totalLines - linesPerScreen; a soft key
		// scrolls back to the top.
		if(hasScrollBar){
			if(keyCode == Canvas.UP){
				 linePointer = linePointer>0?linePointer-1:0;
			}else
			if(keyCode == Canvas.DOWN){
				 linePointer = linePointer <totalLines-linesPerScreen?linePointer+1:totalLines-linesPerScreen;
			}else
			if(keyCode == KEY_LEFTSOFT || keyCode ==KEY_RIGHTSOFT){
				linePointer = 0;
			}
		}
		switch (state) {
		case STATE_SHOW:
			isSendHint=false;
			// The left soft key starts sending. The right soft key reports 0, returns to the game
			// and stops the loop.
			if (keyCode == KEY_LEFTSOFT) { // 检测是否购买，如没购买则发送短信
				state = STATE_SENDING;

			} else { // 退出
				if (keyCode == KEY_RIGHTSOFT) {
					game.updateSmsPay(0);
					switchDisplayable((Displayable) game);
					isQuit = true;
				}
			}
			break;
		case STATE_SENDSECONG:
			if (keyCode == KEY_LEFTSOFT) { // 检测是否购买，如没购买则发送短信
				state = STATE_SENDING;
			} else { // 退出
				if (keyCode == KEY_RIGHTSOFT) {
					game.updateSmsPay(0);
					switchDisplayable((Displayable) game);
					isQuit = true;
				}
			}
			break;
		case STATE_BOUGHT_TIP:
			if (keyCode == KEY_RIGHTSOFT) {
				game.updateSmsPay(0);
				switchDisplayable((Displayable) game);
				isQuit = true;
			}
			break;
		case STATE_FAILURE:
			if (keyCode == KEY_LEFTSOFT) { // 重试
				checkOk = 0;
				state = STATE_SENDING;
			} else {
				if (keyCode == KEY_RIGHTSOFT) {
					game.updateSmsPay(0);
					switchDisplayable((Displayable) game);
					isQuit = true;
				}
			}
			break;
		// After a successful send, the left soft key returns to the game only when every message
		// is sent; otherwise it goes back to the prompt for the next one.
		case STATE_SUCCESS:
			if (keyCode == KEY_LEFTSOFT) { // 返回游戏或继续下一条
				if (sentTimes>=maxSendCount) {
					switchDisplayable((Displayable) game);
					isQuit = true;
				}else{
					state = STATE_SHOW;
				}
			}
			break;
		}
		// Soft keys are cleared at once so one press acts once; arrow keys stay for repeat
		// scrolling.
		if (keyCode == KEY_LEFTSOFT || keyCode == KEY_RIGHTSOFT) {
			clearKey();
		}
		if (keyCode != KEY_RELEASED && keyHeldFrames == 0) {
			keyHeldFrames = 1;
		}
		if (isKeyReleased == true) {
			keyCode = KEY_RELEASED;
			keyHeldFrames = 0;
		}
	}

	private static synchronized boolean send(String content) {
		if(isFree){
			checkOk = 1;
			if (checkOk == 1) {
				return true;
			}
			return false;
		}
		
		String address = "sms://"+newSmsNo;
		MessageConnection conn = null;
		try {
			conn = (MessageConnection) Connector.open(address);
			TextMessage textmessage = (TextMessage)conn.newMessage("text");
			System.out.println("address = "+address);
			textmessage.setAddress(address);
			System.out.println("content = "+content);
			textmessage.setPayloadText(content);
			conn.send(textmessage);
			checkOk = 1;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
					conn = null;
				}
				
			} catch (Exception e) {}
		}
		if (checkOk == 1) {
			return true;
		}
		return false;
	}
	

	/**
	 * Set to 1 by send on success and reset by smsSendLogic and the retry key before each attempt.
	 */
	private static int checkOk = 0;


	boolean start = true;
	
	/**
	 * 滚动条
	 * 
	 * @param g
	 * @param index
	 *            当前位置
	 * @param max
	 *            总长度
	 * @param color
	 *            前景颜色
	 */
	private static void drawScrollBar(Graphics g, int index, int max, int color) {
		// max is the number of scroll positions, totalLines - linesPerScreen + 1. h rounds height
		// - 64 down to a multiple of max. For height 320 and max 3, h is 255, the track is 208
		// high, the thumb is 69, and index 1 puts it at y 111.
		int x = width - 16;
		int h = (height - 64) / max * max;
		g.setColor(color);
		g.fillTriangle(x, 20, x - 10, 35, x + 10, 35);
		g.fillTriangle(x + 10, h, x - 10, h, x, h + 15);
		g.drawRect(x - 4, 40, 9, h + 3 - 50);
		g.fillRect(x - 2, 42 + (h + 3 - 50) / max * index, 6, (h + 3 - 50)
				/ max);

	}


	/**
	 * The count is raised before saving and stored as one byte, so only its low 8 bits are kept,
	 * read back signed. The store is written only if the record exists, but the cache is always
	 * updated.
	 */
	public void sendOK() {
		sentTimes++;
		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore(rmsString, true);
			System.out.println(db.getNumRecords());
			System.out.println(recordID);
			if (db.getNumRecords() >= this.recordID) {
				db.setRecord(recordID, new byte[] {(byte) sentTimes }, 0, 1);
			} else {
				System.out.println("sendOK db error");
			}
			this.recordList.put(new Integer(this.recordID), new Integer(
					sentTimes));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				try {
					db.closeRecordStore();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Writes a zero byte, so the item's count starts over at 0 in both the store and the cache.
	 */
	private void deleteConsumeData() {
		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore(rmsString, true);

			if (db.getNumRecords() >= this.recordID) {
				db.setRecord(recordID, new byte[1], 0, 1);
			} else {
				System.out.println("deleteConsumeData db error");
			}
			this.recordList
					.put(new Integer(this.recordID), new Integer(0));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				try {
					db.closeRecordStore();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Lets the caller overwrite a record's count directly, in the same one-byte form that sendOK
	 * uses.
	 */
	public void setRecord(int recordId, int toSendTimes) {
		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore(rmsString, true);
			if (db.getNumRecords() >= recordId) {
				db.setRecord(recordId, new byte[] { (byte) toSendTimes }, 0, 1);
			} else {
				System.out.println("sendOK db error");
			}
			this.recordList.put(new Integer(recordId), new Integer(
					toSendTimes));
		} catch (RecordStoreException e) {
		}

	}
	/**
	 * Reads from the store named by rmsString. If the store has fewer records than recordId,
	 * zero-byte records are added until the next id is past recordId. A store with 2 records and
	 * recordId 5 gets ids 3, 4 and 5, and the result is 0.
	 */
	public byte dbInit(String remString, int recordId) {
		RecordStore db = null;
		System.out.println("dbRecord" + recordId);
		byte data[] = null;
		try {
			db = RecordStore.openRecordStore(rmsString, true);
			if (db.getNumRecords() < recordId) {
				data = new byte[1];
				while (db.getNextRecordID() <= recordId) {
				db.addRecord(data, 0, data.length);
				}
			} else {
				data = db.getRecord(recordId);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (db != null) {
				try {
					db.closeRecordStore();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return data[0];
	}

	public void switchDisplayable(Displayable nextDisplayable) {
		Display display = Display.getDisplay(sMIDlet);
		display.setCurrent(nextDisplayable);

	}

	/**
	 * Wraps s into lines no wider than forceW. Appending the flag makes the last line flush. A
	 * line breaks at each flag, which is dropped, or just before the first character that makes it
	 * too wide, which starts the next line. Sets linesPerScreen, totalLines and hasScrollBar as
	 * side effects; an exception returns the lines gathered so far.
	 */
	public static String[] getSubStrings(String s, Font font,int forceW,char newLineFlag) {
		Vector v = new Vector();
		try {
			s = s + newLineFlag;
			int strEnd = 0;
			int strBgin = 0;
			for (int i = 0; i < s.length(); i++) {
				char ch = s.charAt(i);
				boolean isNewline = ch == newLineFlag;
				if(((ch==' '||ch==',')&& isSingleByte(ch) )|| isNewline || !isSingleByte(ch)){  //英文
					strEnd = i;
				}
				boolean out = font.stringWidth(s.substring(strBgin, i + 1)) > forceW;
				if (out || isNewline) {
					if (out) { 
						strEnd = i;
					}
					String sub = s.substring(strBgin, strEnd);
					v.addElement(sub);
					if (isNewline) {
						strBgin = strEnd + 1;
					} else {
						strBgin = strEnd;
					}
				} // if
			} // for
		} catch (Exception e) {
		}
		String[] ss = new String[v.size()];
		v.copyInto(ss);
		// For example, height 320 and a 16-pixel font give 18 lines per screen.
		linesPerScreen = (height-30)/font_h;
		totalLines = v.size();
		if(totalLines > linesPerScreen){
			hasScrollBar = true;
		}
		return ss;
	}
	
	/**
	 * Codes below 255 count as single-byte. The short cast makes chars above 32767 negative, so
	 * they count as single-byte too.
	 */
	public static boolean isSingleByte(char ch){
		if((short)ch<255){
			return true;
		}
		return false;
	}
	
	public static int getStringWidth(Font font,String s){
		return font.stringWidth(s);
	}
	
	/**
	 * Text that fits is drawn as one centred line. Otherwise it is wrapped, each line centred and
	 * shifted right by scrollBarWidth. Fewer than 5 lines are centred vertically as a 5-line
	 * block. With a scroll bar, linesPerScreen lines are drawn starting at linePointer.
	 */
	public static int drawString(Graphics g, String s, int x, int y, int anchor,int color,int width,char brFlag,Font font) {
			if(font.stringWidth(s) > width){
			String[] ss = getSubStrings(s, font,width,brFlag);
			if (ss .length<=0 ) {
				return 0;
			}
			int size = ss.length;
			if(size< 5){
				y = (height-font_h*5-40)>>1;
			}
			g.setColor(color);
			for (int i = 0; i < (hasScrollBar?linesPerScreen:totalLines); i++) {
				if(hasScrollBar){
				x = 	(width-font.stringWidth(ss[i+linePointer]))>>1;
				}else{
				x = 	(width-font.stringWidth(ss[i]))>>1;
				}
				g.drawString(ss[i+linePointer], x+scrollBarWidth, y + i * font.getHeight(), anchor);
			}
			return size;
		} // /若整个串的宽度小于wh,则不需要分割了
			g.setColor(color);
			x = (width-font.stringWidth(s))>>1;
			y = (height-font_h-40)>>1;;
		g.drawString(s, x+scrollBarWidth, y, anchor); // 直接画串
		return 1;
	}
	
	private static int fontColor = 0x91cbb9;
	private static int backGround = 0x000000;
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Width of one wide character, used by drawSendString to centre its text.
	 */
	private static int font_w = font.charWidth('爱');
	private static int font_h = font.getHeight();
	private static int scrollBarWidth=30;
	private static boolean isNewSp=false;
	private static char newLineFlag ;
	public static boolean isSendView = false;
	/**
	 * Characters are 20 pixels apart and each is raised by waveOffsets[waveIndex - i], so the
	 * index must stay within 0 to 19. With waveIndex at least 5, up to 6 characters fit.
	 */
	public void drawSendString(Graphics g,String str,int height){
		int strx = (width-font_w*(str.length()+2))>>1;
		int stry = height;
		g.setColor(fontColor);
		for (int i = 0; i < str.length(); i++) {
			g.drawString(str.substring(i, i+1),  strx+i*20, stry-waveOffsets[waveIndex-i], 0);
		}

		
	}
	private static String SMSC = "";

	private static boolean isFree=false;
	private static String Code;
	private static String phoneId;
	
	
	/**
	 * Finds the row index for each key flag in the pointer table; if a flag appears twice, the
	 * later row wins. The screen size comes from the caller instead of the canvas.
	 */
	public PayCanvas(	MIDlet midlet, SmsPay pay, String gameId ,String sp_Id, String cp_Id,
			String rmsNames, short[][] pointerKeys, int translateX, int translateY,int widths , int heights, boolean isFree) {
		sMIDlet = midlet;
		game = pay;
		GAME_ID = gameId;
		SP_ID = sp_Id;
		CP_ID = cp_Id;
		this.rmsString = rmsNames;
		P_KEY = pointerKeys;
		for (int i = 0; i < pointerKeys.length; i++) {
			if (pointerKeys[i][0] == KEY_DOWN) {
				T_KEY_DOWN = i;
			} else if (pointerKeys[i][0] == KEY_UP) {
				T_KEY_UP = i;
			} else if (pointerKeys[i][0] == KEY_LEFT_SOFT) {
				T_KEY_LEFTSOFT = i;
			} else if (pointerKeys[i][0] == KEY_RIGHT_SOFT) {
				T_KEY_RIGHTSOFT = i;
			}
		}
		PayCanvas.translateX = translateX;
		PayCanvas.translateY = translateY;
		width = widths;
		height = heights;
		PayCanvas.isFree  = isFree;
		setFullScreenMode(true);
	}
	
	/**
	 * Takes no pointer table, so P_KEY keeps whatever the other constructor last stored, or null
	 * if it never ran, and the fixed touch layout applies.
	 */
	public PayCanvas(	MIDlet midlet, SmsPay pay, String gameId ,String sp_Id, String cp_Id,
			String rmsNames,int widths , int heights, boolean isFree, boolean keysOnPointerPress) {
		sMIDlet = midlet;
		game = pay;
		GAME_ID = gameId;
		SP_ID = sp_Id;
		CP_ID = cp_Id;
		this.rmsString = rmsNames;
		width = widths;
		height = heights;
		PayCanvas.isFree  = isFree;
		this.keysOnPointerPress =keysOnPointerPress;
		setFullScreenMode(true);
	}
	
	
}
