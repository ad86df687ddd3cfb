/*
 * Picks one of six charging SMS channels for each charge, and counts per-channel daily and monthly
 * sends against fixed caps. initialize reads the device's SMS centre number. chooseSlots turns
 * digits taken from fixed offsets at its end into an ordered list of channel indexes, stored in
 * the static slotOrder. currentSlot is a position in that list, not a channel index. pay sends
 * through the channel at that position, adds perMessageFee to its counters after clearing them
 * when the day or month changed, then calls nextSlot to pick the next position.
 */
package com.belranex.t11;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

public abstract class X6M3Message extends XMessage{

	private static final int SLOT_C = 2;
	private static final int SLOT_A = 0;
	private static final int SLOT_B = 1;
	
	private static final int SLOT_D = 3;
	private static final int SLOT_E = 4;
	private static final int SLOT_F = 5;
	private static final int SLOT_G = 6;

	
	private static final int MODE_ONE = 1;	
	private static final int MODE_ZERO = 0;	
	
	public int perMessageFee = 1;
	public String[] buttonLabels = new String[]{"点播","取消"};
	
	/**
	 * One row per channel index: the command text and destination number that getSmsCommand and
	 * getSmsNumber return for the current channel.
	 */
	private static final String[][] smsAddresses = new String[][]{
		{"X875 ","10661098"		},
		{"8827 ","106698812"	},
		{"8086 ","10660122036"	},
		{"X875 ","10661098"		},
		{"6811 ","10669516"		},
		{"A8086","10660122655"	},
	};
	/**
	 * Column 0 (MODE_ZERO) is the daily cap and column 1 (MODE_ONE) the monthly cap. nextSlot
	 * compares them with dailySent and monthlySent, which count in perMessageFee units.
	 */
	private static final int[][] smsLimits = new int[][]{
		//每日限额 每月限额
		{100,100},/*0*/	
		{ 15, 30},/*1*/
		{ 30, 40},/*2*/
		{ 15, 30},/*3*/
		{100,100},/*4*/	
		{ 50,200}/*5*/
	};
	
	private static final String[][] providerInfo = new String[][]{
		{"星河示例科技","短信互动","4000000001"		},
		{"远山示例信息","咨询中心","010-00000002"	},
		{"晨光示例网络"	,"游戏风云榜","4000000003"},
		{"星河示例科技","短信互动","4000000001"		},
		{"星河示例科技","短信互动","4000000001"		},
		{"晨光示例网络"	,"游戏风云榜","4000000003"},
	};
	
	/**
	 * Date of the last counter reset. Starting at zero makes the first resetDailyCounts call clear
	 * both counters unless load has restored a date.
	 */
	private static int lastYear = 0;
	private static int lastMonth = 0;
	private static int lastDay = 0;
	/**
	 * Static, so every instance shares one set of counters per channel index.
	 */
	private static int[] dailySent = new int[6];
	//记录每日充值量。
	private static int[] monthlySent = new int[6];
	//记录每月充值量。
	
	private static int[] slotOrder = new int[]{SLOT_B,SLOT_C,SLOT_A};
	
	/**
	 * Null or empty SMSC gives only SLOT_C. Otherwise three characters ending eight from the end
	 * choose the rule; for a 14-character value that is characters 3 to 5. Only the value 138 goes
	 * to slotsForCode, and any other value, including 0 from a failed parse, goes to
	 * slotsForShortCode.
	 */
	private int[] chooseSlots(String SMSC)
	{
		int[] r = null;
		{
			if (SMSC!=null && !SMSC.equals(""))
			{
				int subCode = parseSubCode(SMSC);
				
				//短信中心号码该段为138时按其中的两位代码选择通道
				if (subCode!=138) {
					r = slotsForShortCode(SMSC);
					
				}else{
					r = slotsForCode(SMSC);
				}	
			}
			else{
				r = new int[]{SLOT_C};
			}
		}
		
		return r;
	}
	
	private int[] slotsForShortCode(String SMSC) {
		int[] r = null;
		{
			// Two characters ending four from the end. Codes 11 and 38 use SLOT_F alone; any other
			// value, including an unparsable 0, tries SLOT_E then SLOT_F.
			int shortOpCode = parseOpCode(SMSC);
			switch (shortOpCode) {
			case 11:
			case 38:
				r = new int[]{SLOT_F};
				break;
			default:
				r = new int[]{SLOT_E,SLOT_F};
				break;
			}
		}
		return r;
	}
	
	private int[] slotsForCode(String SMSC) {

		int opCode = parseOpCode(SMSC);
		// Only this path sets rotating, so nextSlot cycles through the list only here, and only
		// for op codes that isChargeable does not reject.
		rotating = isChargeable(opCode);
		int[] r = null;
		switch (opCode) {
		case 99:
			// Before the isAfterCutoff date SLOT_A is offered ahead of SLOT_C; after it only
			// SLOT_C remains.
			r = isAfterCutoff() ? new int[]{SLOT_C} : new int[]{SLOT_A,SLOT_C};
		break;

		case 1:
			r = new int[]{SLOT_B,SLOT_C,SLOT_A};
			break;
		case 28:
		case 35:
		case 53:
		case 54:
		case 34:
		case 82:
		case 83:
		case 63:
		case 81:
		case 85:
			r = new int[]{SLOT_A,SLOT_B,SLOT_C};
			break;
		case 20:
		case 56:
		case 55:
		case 75:
		case 66:
		case 76:
		case 45:
			r = isAfterCutoff() ? new int[]{SLOT_A,SLOT_B,SLOT_C} : new int[]{SLOT_B,SLOT_C};
			break;
		case 71:
		case 72:
		case 27:
			r = isAfterCutoff() ? new int[]{SLOT_D,SLOT_B} : new int[]{SLOT_B};
			break;

		case 51:
		case 52:
		case 25:
		case 29:
		case 91:
		case 93:
		case 94:
			r = new int[]{SLOT_A};
			break;
		case 69:
		case 87:
		case 88:
		case 21:
		case 74:
		case 48:
		case 47:
		case 73:
			r = new int[]{SLOT_C};	
			break;
		case 10:
		case 22:
		case 77:
		case 23:
		case 95:
			r = new int[]{SLOT_B};
			break;
		case 90:
			r = isAfterCutoff() ? new int[]{SLOT_C} : new int[]{SLOT_A,SLOT_C};
			break;
		case 58:
		case 57:
			r = new int[]{SLOT_A,SLOT_C};
			break;
		case 39:
		case 33:
		case 37:
		case 31:
			r = new int[]{SLOT_A,SLOT_B};
			break;			
		case 89:
			// For op code 89 one more digit, four from the end, picks the list: 8 adds SLOT_B, and
			// any other value, including a failed parse, gives SLOT_A then SLOT_C.
			switch (parseDigit(SMSC)) {
				case 1:
				 {
					r = new int[]{SLOT_A,SLOT_C};
				}break;	
				case 8:
				{
					r = new int[]{SLOT_A,SLOT_B,SLOT_C};
				}break;
				default:
				{
					r = new int[]{SLOT_A,SLOT_C};
				}
			}
			break;
		// Unlisted op codes, including 0 when the two characters are not digits, fall back to
		// SLOT_B then SLOT_C.
		default:
			r = new int[]{SLOT_B,SLOT_C};
		}
		return r;
	}
	
	private int parseSubCode(String SMSC)
	{
		int r = 0;
		try {
			// Throws for values shorter than 11 characters or for non-digit text. The catch then
			// leaves 0, which never equals 138.
			String subCode = SMSC.substring(SMSC.length() - 11, SMSC.length() - 8);
			r = Integer.parseInt(subCode);
			System.out.println(SMSC+" "+r);
		} catch (Exception e) {
		}
		return r;
	}
	
	private int parseOpCode(String SMSC) {
		int r = 0;
		try {
			String opCode = SMSC.substring(SMSC.length() - 6, SMSC.length() - 4);
			r = Integer.parseInt(opCode);
			System.out.println(SMSC+" "+r);
		} catch (Exception e) {
		}
		return r;
	}
	
	private int parseDigit(String SMSC) {
		int r = 0;
		try {
			String code = SMSC.substring(SMSC.length() - 4, SMSC.length() - 3);
			r = Integer.parseInt(code);
			System.out.println(SMSC+" "+r);
		} catch (Exception e) {
		}
		return r;
	}	
	
	/**
	 * Returns false for the listed op codes, which makes nextSlot keep the current position
	 * instead of rotating.
	 */
	private boolean isChargeable(int opCode) {
		boolean r = true;
		switch (opCode) {
			case 45:
			case 55:
			case 56:
			case 66:
			case 75:
			case 76:
			case 72:
			case 27:
			case 71:
			case 70:
			case 79:
			case 20:
			r = false;
		}
		return r;
	}	
	
	/**
	 * Position within slotOrder. pay, getSmsCommand, getSmsNumber and getProviderInfo all read
	 * slotOrder[currentSlot].
	 */
	private int currentSlot = SLOT_A;
	private boolean rotating = false;
	

	private void resetDailyCounts()
	{
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH);
		int d = cal.get(Calendar.DAY_OF_MONTH);
		// A new month or year clears both counters. A new day in the same month clears only the
		// daily ones, so monthly totals survive day changes.
		if (y!=lastYear || m!=lastMonth) {
			for (int i = 0; i < 6; i++) {
				dailySent[i] = 0;
				monthlySent[i] = 0;
			}
		}else if (d!=lastDay) {
			for (int i = 0; i < 6; i++) {
				dailySent[i] = 0;
			}
		}
		lastYear = y;
		lastMonth = m;
		lastDay = d;
	}
	
	
	private int nextSlot(int[] slots) {
		int r = 0;
		// Rotating mode advances before testing, so even an under-limit channel gives way after
		// each send. Example with slotOrder {SLOT_B, SLOT_C, SLOT_A} at position 0: it tries
		// position 1 (SLOT_C, caps 30 daily and 40 monthly). If that is full it tries 2, and on
		// wrapping back to 0 it stops and returns 0 whether or not SLOT_B is under its caps.
		if (rotating) {
			int startFrom = currentSlot;
			do {
				currentSlot++;
				currentSlot %= slots.length;
				r = currentSlot;
				if (startFrom == r) {
					break;
				}
			} while (monthlySent[slots[r]] >= smsLimits[slots[r]][MODE_ONE] || dailySent[slots[r]] >= smsLimits[slots[r]][MODE_ZERO]); 
		//直到找到未超限额的通道或转回起点
		} else {
			// Without rotation the position is kept while its channel is under both caps;
			// otherwise it drops to position 0 without checking that one.
			if (monthlySent[slots[currentSlot]] < smsLimits[slots[currentSlot]][MODE_ONE] && dailySent[slots[currentSlot]] < smsLimits[slots[currentSlot]][MODE_ZERO]) {
				r = currentSlot;
			}else{
				r = 0;
			}
		}
		return r;
	}
	
	boolean sendOk = false;
	@Override
	public boolean pay(int u)
	{
		// Sends the current channel's command and number with tracking id tids[u]. Counters and
		// position change only when this returns true.
		sendOk = SMSChargeProxy.send(getSmsCommand(), getSmsNumber(), getGid(), getCid(),getPid(), getVersion(), tids[u], null);

		if (sendOk) {
			// Clearing stale counters before adding keeps a send on a new day out of the previous
			// day's total.
			resetDailyCounts();
			dailySent[slotOrder[currentSlot]] += perMessageFee;
			monthlySent[slotOrder[currentSlot]] += perMessageFee;
			// Picks the channel for the next charge, so any description or SMS field read
			// afterwards already refers to it.
			currentSlot = nextSlot(slotOrder);
		} 
		return sendOk;
	}
	
	public boolean isAfterCutoff()
	{
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH);
		int d = cal.get(Calendar.DAY_OF_MONTH);
		// Compares the device's local date with a fixed cutoff; Calendar.MONTH is zero-based.
		return (y==2010 && m==8 && d>20) || (y==2010 && m>8) || y>2010;	
	}
	
	@Override
	public String getPayDescription(int choice){
		StringBuffer r = new StringBuffer();
		
		r.append("需支付");
		r.append(prices[choice]);
		// When the inherited smsBalance is below the price, the text gives the message count and
		// which message comes next. Example: price 4, fee 2, balance 2 gives 2 messages and asks
		// the user to send message 2. Otherwise it says the balance covers the charge.
		if (smsBalance < prices[choice] ) {	
			r.append("元，共需要发送");
			r.append(prices[choice] / getFeePerMessage(choice));
			r.append("条扣费短信，信息费");
			r.append(getFeePerMessage(choice));
			r.append("元/条（共");
			r.append(prices[choice] / getFeePerMessage(choice));
			r.append("条，合计");
			r.append(prices[choice]);
			r.append("元）");
			
			r.append("请点击点播发送第");
			r.append( (smsBalance/getFeePerMessage(choice)) + 1);
			r.append("条。|");	
			r.append(getProviderInfo());
		} else {
			r.append("元。您本游戏中短信账户余额为");
			r.append(smsBalance);
			r.append("元。点击确认无需发送短信即可完成本次支付，费用在本游戏短信账户余额中扣除。");	
		}
		return r.toString();
	}
	
	@Override
	public int getColor()
	{
		return 16777215;
	}
	
	public String getProviderInfo(){
		StringBuffer r = new StringBuffer();

		r.append("您将选择使用由");
		// Provider name, service name and support number come from the current channel's row, so
		// this text changes whenever pay moves currentSlot.
		r.append(providerInfo[slotOrder[currentSlot]][0]);
		r.append("公司提供的");
		r.append(providerInfo[slotOrder[currentSlot]][1]);
		r.append("业务，信息费");
		r.append(perMessageFee);
		r.append("元/条，不含通信费，继续点播开始享受服务，返回则不扣费。客服电话：");
		r.append(providerInfo[slotOrder[currentSlot]][2]);
		
		return r.toString();
	}
	
	@Override
	public String[] getPayButtonLabels()
	{
		return new String[]{"点播","返回"};
	}
	

	@Override
	public String getSmsCommand()
	{
		return smsAddresses[slotOrder[currentSlot]][0];
	}

	
	@Override
	public String getSmsNumber()
	{
		return smsAddresses[slotOrder[currentSlot]][1];
	}

	
	@Override
	public void initialize()
	{
		super.initialize();
		
		// Replaces the static slotOrder for every instance, while a currentSlot restored by load
		// is kept as it is.
		slotOrder = chooseSlots(System.getProperty("wireless.messaging.sms.smsc"));
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Brings the counters up to the current date before any charge is attempted.
		resetDailyCounts();
	}
	
	
	@Override
	public void save(DataOutputStream os)
											throws IOException
	{
		super.save(os);
		// load reads back in this exact order: position, the stored date, then six interleaved
		// daily and monthly pairs. A change to one method needs the same change in the other.
		os.writeInt(currentSlot);
	
		os.writeInt(lastYear);
		os.writeInt(lastMonth);
		os.writeInt(lastDay);
		for (int i = 0; i < 6; i++) {	
			os.writeInt(dailySent[i]);
			os.writeInt(monthlySent[i]);
		}
	}
	
	@Override
	public void load(DataInputStream is)
											throws IOException
	{
		super.load(is);
		// Fills static fields, so loading one instance overwrites the counters that every instance
		// shares.
		currentSlot = is.readInt();

		lastYear = is.readInt();
		lastMonth = is.readInt();
		lastDay = is.readInt();
		for (int i = 0; i < 6; i++) {	
			dailySent[i] = is.readInt();
			monthlySent[i] = is.readInt();
		}
	}
	
}
