package com.belranex.t11;

import com.a.a.MIDletActivity;
import com.a.a.e.l;
import com.a.a.e.o;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Base of the pay channels. The game registers its paid entries through a(...) (run by dd()), and
 * purchase(id) offers one entry on a pay screen. Drawing, frames, keys and texts come from the
 * game through the hooks below. The framework keeps the in-game SMS balance and how often each
 * stored entry was bought in the record store named by cz().
 */
public abstract class XMessage {

	private static final int PAD = 8;

	protected int[] prices = new int[0];
	protected int[] tids = new int[0];
	/** Yuan paid by sent messages and not yet spent on an entry. */
	protected int smsBalance = 0;

	private int[] fees = new int[0];
	/** 0 = for this time only, 1 = bought once and kept, 2 = kept, up to one buy per text. */
	private int[] kinds = new int[0];
	private int[] bought = new int[0];
	private String[][] descTexts = new String[0][];
	private String[][] doneTexts = new String[0][];
	private String[] refusals = new String[0];

	private o graphics;

	/**
	 * Registers entry id: tid is the channel's charge code, desc the texts shown before paying
	 * (one per allowed buy for kind 2), done the texts shown after, price the sum in yuan, fee the
	 * yuan one message pays, refusal the text shown when the entry is not offered or not bought.
	 * '|' breaks a line in every text.
	 */
	public void a(int id, int tid, String[] desc, String[] done, int kind, int price, int fee, String refusal)
	{
		if (id >= prices.length) {
			prices = Arrays.copyOf(prices, id + 1);
			tids = Arrays.copyOf(tids, id + 1);
			fees = Arrays.copyOf(fees, id + 1);
			kinds = Arrays.copyOf(kinds, id + 1);
			bought = Arrays.copyOf(bought, id + 1);
			descTexts = Arrays.copyOf(descTexts, id + 1);
			doneTexts = Arrays.copyOf(doneTexts, id + 1);
			refusals = Arrays.copyOf(refusals, id + 1);
		}
		tids[id] = tid;
		descTexts[id] = desc;
		doneTexts[id] = done;
		kinds[id] = kind;
		prices[id] = price;
		fees[id] = fee;
		refusals[id] = refusal;
	}

	/**
	 * Registers the entries and loads the stored record. Subclasses add their own set-up after it.
	 */
	public void initialize()
	{
		dd();
		loadRecord();
	}

	/**
	 * Called when a game starts: registers the entries again, so that their texts carry the
	 * game's current values.
	 */
	public void onStart()
	{
		dd();
	}

	/**
	 * Offers entry id: the pay screen until it is paid or left. An entry of kind 1 bought before
	 * is given again without paying; one that is not offered now (aE) or of kind 2 bought once per
	 * text shows its refusal text. Returns true only when the entry is paid (or given).
	 */
	public boolean purchase(int id)
	{
		if (id == db()) {
			return false;
		}
		if (kinds[id] == 1 && bought[id] > 0) {
			return true;
		}
		int k = kinds[id] == 2 ? bought[id] : 0;
		boolean offered = k < descTexts[id].length && aE(id);
		f(true);
		boolean paid = offered && runPayScreen(id, k);
		if (paid) {
			if (kinds[id] != 0) {
				bought[id]++;
			}
			saveRecord();
			showAlert(doneTexts[id][k], new String[] { bQ()[0], "" }, true, true);
		} else if (!offered && refusals[id].length() > 0) {
			showAlert(refusals[id], new String[] { bQ()[0], "" }, true, true);
		}
		f(false);
		return paid;
	}

	/** The pay screen's text, wrapped: the registered text and the channel's description. */
	private String[] payLines(int id, int k)
	{
		return b(descTexts[id][k] + getPayDescription(id), '|', lineChars());
	}

	/**
	 * Left and right choose the button, up and down scroll, the accept key takes the button. Paying
	 * adds one message's fee to the balance, and the entry is paid from the balance once it holds
	 * the price. A failed payment leaves the screen unpaid.
	 */
	private boolean runPayScreen(int id, int k)
	{
		int selected = 0;
		int first = 0;
		String[] lines = payLines(id, k);
		while (true) {
			o g = cN();
			int keys = cP();
			boolean accept = cR();
			cw();
			drawPanel(g, bS(), lines, first, getPayButtonLabels(), selected);
			cO();
			first = scroll(keys, first, lines.length);
			if ((keys & cX()) != 0) {
				selected = 0;
			}
			if ((keys & cY()) != 0) {
				selected = 1;
			}
			if (accept) {
				if (selected != 0) {
					return false;
				}
				if (smsBalance < prices[id]) {
					if (!pay(id)) {
						// The net channel (no SMS number) has shown its own failure alert.
						if (getSmsNumber() != null) {
							showAlert("短信发送失败，未能购买。", new String[] { bQ()[0], "" }, true, true);
						}
						return false;
					}
					smsBalance += getFeePerMessage(id);
					saveRecord();
					lines = payLines(id, k); // the text tells the balance and the next message
				}
				if (smsBalance >= prices[id]) {
					smsBalance -= prices[id];
					return true;
				}
			}
		}
	}

	private int scroll(int keys, int first, int count)
	{
		if ((keys & cV()) != 0 && first > 0) {
			first--;
		}
		if ((keys & cW()) != 0 && first < count - 1) {
			first++;
		}
		return first;
	}

	/**
	 * Shows text (lines broken at '|') with the two button labels ("" = none). When wait is set it
	 * takes frames until the accept key; when clear is set the background is drawn first.
	 */
	public void showAlert(String text, String[] buttons, boolean wait, boolean clear)
	{
		String[] lines = b(text, '|', lineChars());
		int first = 0;
		do {
			o g = cN();
			int keys = cP();
			boolean accept = cR();
			if (clear) {
				cw();
			}
			drawPanel(g, bT(), lines, first, buttons, 0);
			cO();
			first = scroll(keys, first, lines.length);
			if (accept) {
				break;
			}
		} while (wait);
	}

	/**
	 * Draws lines and buttons into the frame that beginUpdate opened.
	 */
	protected void showWaitMessage(String[] lines, String[] buttons)
	{
		cw();
		drawPanel(graphics, bT(), lines, 0, buttons, -1);
	}

	protected void beginUpdate()
	{
		graphics = cN();
	}

	/**
	 * Ends the frame; the frame hook waits out the frame time.
	 */
	protected void endUpdate()
	{
		cO();
	}

	private void drawPanel(o g, String title, String[] lines, int first, String[] buttons, int selected)
	{
		l font = font();
		int h = font.getHeight();
		int x = (cK() - cs()) / 2 + cp();
		int y = (cL() - cr()) / 2 + ct();
		int w = cq() - cp();
		g.setFont(font);
		g.fillRectARGB(0xC0000000, x, y, w, cr());
		g.setColor(getColor());
		g.drawRect(x, y, w - 1, cr() - 1);
		int ty = y + PAD + bZ();
		if (title.length() > 0) {
			g.drawString(title, x + w / 2, ty, 17);
			ty += h;
		}
		int bottom = y + cr() - PAD - h;
		for (int i = first; i < lines.length && ty + h <= bottom; i++, ty += h) {
			g.drawString(lines[i], x + PAD + bX(), ty, 20);
		}
		for (int i = 0; i < 2; i++) {
			if (buttons[i] == null || buttons[i].length() == 0) {
				continue;
			}
			int bw = font.stringWidth(buttons[i]);
			int bx = i == 0 ? x + PAD : x + w - PAD - bw;
			g.drawString(buttons[i], bx, bottom, 20);
			if (i == selected) {
				g.drawRect(bx - 2, bottom - 1, bw + 3, h + 1);
			}
		}
	}

	private l font()
	{
		l f = cQ();
		return f != null ? f : l.getDefaultFont();
	}

	private int lineChars()
	{
		return (cq() - cp() - 2 * PAD) / font().charWidth('\u4e00');
	}

	public void saveRecord()
	{
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			save(new DataOutputStream(bytes));
			try (FileOutputStream out = new FileOutputStream(recordFile())) {
				out.write(bytes.toByteArray());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadRecord()
	{
		File file = recordFile();
		if (!file.exists()) {
			return;
		}
		try (DataInputStream is = new DataInputStream(new FileInputStream(file))) {
			load(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The record store: a file named cz() in the app's files.
	 */
	private File recordFile()
	{
		return new File(MIDletActivity.instance.getFilesDir(), cz());
	}

	/**
	 * Writes smsBalance and the buy counts; subclasses append their part.
	 */
	public void save(DataOutputStream os) throws IOException
	{
		os.writeInt(smsBalance);
		os.writeInt(bought.length);
		for (int i = 0; i < bought.length; i++) {
			os.writeInt(bought[i]);
		}
	}

	public void load(DataInputStream is) throws IOException
	{
		smsBalance = is.readInt();
		int n = is.readInt();
		for (int i = 0; i < n; i++) {
			int count = is.readInt();
			if (i < bought.length) {
				bought[i] = count;
			}
		}
	}

	/** Yuan one message pays for entry id. */
	public int getFeePerMessage(int id)
	{
		return af(id);
	}

	public String getGid()
	{
		return "YOUR_CP_SERVICE_ID";
	}

	public String getCid()
	{
		return "YOUR_CHANNEL_ID";
	}

	public String getPid()
	{
		return "YOUR_PARTNER_ID";
	}

	public String getPayDescription(int id)
	{
		if (smsBalance < prices[id]) {
			return "需支付" + prices[id] + "元，信息费" + getFeePerMessage(id) + "元/条，请点击发送第"
					+ (smsBalance / getFeePerMessage(id) + 1) + "条。";
		}
		return "需支付" + prices[id] + "元，费用在本游戏短信账户余额中扣除。";
	}

	public String[] getPayButtonLabels()
	{
		return bQ();
	}

	public int getColor()
	{
		return bY();
	}

	public abstract boolean pay(int id);

	public abstract String getSmsCommand();

	public abstract String getSmsNumber();

	// Hooks with a default; not every channel's game side gives them.

	public int af(int id)
	{
		return fees[id];
	}

	public String[] bQ()
	{
		return new String[] { "确定", "返回" };
	}

	public String bS()
	{
		return "";
	}

	public String bT()
	{
		return "";
	}

	public int bX()
	{
		return 0;
	}

	public int bY()
	{
		return 0xFFFFFF;
	}

	public int bZ()
	{
		return 0;
	}

	public int cp()
	{
		return 0;
	}

	public int cq()
	{
		return cp() + cs();
	}

	public int cr()
	{
		return cL() - 30;
	}

	public int cs()
	{
		return cK() - 30;
	}

	public int ct()
	{
		return 0;
	}

	// Hooks every game side gives.

	/** May entry id be offered now. */
	public abstract boolean aE(int id);

	public abstract int aD(int id);

	public abstract String[] b(String text, char separator, int lineChars);

	public abstract String[] c(String text, char separator);

	public abstract int cB();

	public abstract int cC();

	public abstract int cD();

	public abstract int cE();

	/** Draws the background. */
	public abstract void cw();

	public abstract int getVersion();

	/** Record store name. */
	public abstract String cz();

	/** Screen width and height. */
	public abstract int cK();

	public abstract int cL();

	public abstract o cM();

	/** Starts a frame and returns its graphics. */
	public abstract o cN();

	/** Ends a frame. */
	public abstract void cO();

	/** Key bits of this frame, tested against cV..cY (up, down, left, right). */
	public abstract int cP();

	/** null = the default font. */
	public abstract l cQ();

	/** The accept key went down this frame. */
	public abstract boolean cR();

	public abstract boolean cS();

	public abstract boolean cT();

	public abstract boolean cU();

	public abstract int cV();

	public abstract int cW();

	public abstract int cX();

	public abstract int cY();

	/** The id that means no entry. */
	public abstract int db();

	public abstract void dc();

	/** Registers the entries through a(...). */
	public abstract void dd();

	/** Pauses (true) or resumes the game. */
	public abstract void f(boolean paused);

	public abstract void a(String title, String text, int x, int y);
}
