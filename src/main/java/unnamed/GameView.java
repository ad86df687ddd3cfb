package unnamed;

import com.a.a.e.c;
import com.a.a.e.l;
import com.a.a.e.o;
import com.a.a.e.p;

/**
 * The game canvas: a 360x360 back buffer that the game draws on and flush() shows, the keys as
 * bit masks (1 up, 16 down, 64 left, 4 right, 256 fire, 4096 left soft, 8192 right soft, 8 fly,
 * 32 hint), and the text and clip helpers.
 */
public class GameView extends c {
	public static GameView instance;

	/** MIDP anchors: HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32. */
	public static final int ANCHOR_CENTER = 3;
	public static final int ANCHOR_LEFT = 6;
	public static final int ANCHOR_RIGHT = 10;
	public static final int ANCHOR_TOP = 17;
	public static final int ANCHOR_BOTTOM_LEFT = 36;
	public static final int ANCHOR_BOTTOM_RIGHT = 40;

	public static l defaultFont = l.getDefaultFont();
	public static int fontHeight = defaultFont.getHeight();
	/** Step of one (CJK) character. */
	public static int fontWidth = defaultFont.charWidth('\u4e2d');
	public static int lineSpacing = fontHeight + 4;

	/** Translucent fills are available. */
	public static boolean effectsEnabled = true;
	/** Shake strength: the shown picture jumps by up to this many pixels, one less each flush. */
	public static int shakeAmount;
	/** Only rows clipTop..clipBottom of the back buffer reach the screen on flush. */
	public static int clipTop = 0;
	public static int clipBottom = 360;

	/** Keys pressed in this frame (latched by pollKeys). */
	public static int currentState;
	private static int held;
	private static int pending;
	private static int repeated;
	private static int holdFrames;

	/** Fonts of drawTextLine, by font id. */
	private static final l[] cellFonts = new l[4];
	/** Panel styles of drawPanel: fill, border, inner border. */
	private static final int[][] PANEL_STYLES = { { 0x3A2410, 0xE0B060, 0x7A5020 }, { 0x101828, 0x8898C0, 0x303C58 } };

	private final p buffer = p.createImage(360, 360);
	private final o graphics = buffer.getGraphics();
	private final p screen = p.createImage(360, 360);
	private final o screenGraphics = screen.getGraphics();
	private int shakeX;
	private int shakeY;

	public o getGraphics() {
		return graphics;
	}

	/** Shows the back buffer. */
	public void flush() {
		synchronized (screen) {
			screenGraphics.setClip(0, clipTop, 360, clipBottom - clipTop);
			screenGraphics.drawImage(buffer, 0, 0, 20);
			shakeX = shakeAmount > 0 ? MathUtil.randomRange(-shakeAmount, shakeAmount) : 0;
			shakeY = shakeAmount > 0 ? MathUtil.randomRange(-shakeAmount, shakeAmount) : 0;
			if (shakeAmount > 0) {
				shakeAmount--;
			}
		}
		repaint();
	}

	protected void paint(o g) {
		synchronized (screen) {
			g.setColor(0);
			g.fillRect(0, 0, 360, 360);
			g.drawImage(screen, shakeX, shakeY, 20);
		}
	}

	public void clearScreen() {
		graphics.setClip(0, 0, 360, 360);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 360, 360);
	}

	// ---- keys ----

	private static int keyBit(int keyCode) {
		switch (keyCode) {
		case -1: case '2': return 1;
		case -2: case '8': return 16;
		case -3: case '4': return 64;
		case -4: case '6': return 4;
		case -5: case '5': return 256;
		case -6: return 4096;
		case -7: return 8192;
		case '*': return 8;
		case '#': return 32;
		default: return 0;
		}
	}

	protected void keyPressed(int keyCode) {
		press(keyBit(keyCode));
	}

	protected void keyReleased(int keyCode) {
		synchronized (GameView.class) {
			held &= ~keyBit(keyCode);
		}
	}

	/** A tap at the top-right corner toggles flying (8). */
	protected void pointerPressed(int x, int y) {
		if (x >= 300 && y < 60) {
			synchronized (GameView.class) {
				pending |= 8;
			}
		}
	}

	private static synchronized void press(int bit) {
		held |= bit;
		pending |= bit;
	}

	/** Latches the keys pressed since the last frame; held keys repeat after 5 frames. */
	public static synchronized void pollKeys() {
		currentState = pending;
		pending = 0;
		holdFrames = held != 0 && currentState == 0 ? holdFrames + 1 : 0;
		repeated = currentState | (holdFrames >= 5 && holdFrames % 2 == 1 ? held : 0);
	}

	/** End of frame: this frame's presses are used up. */
	public static synchronized void releaseKeys() {
		currentState = 0;
		repeated = 0;
	}

	/** Also drops presses not yet latched. */
	public static synchronized void clearKeys() {
		releaseKeys();
		pending = 0;
	}

	/** Forgets all key state, held keys included. */
	public static synchronized void resetKeys() {
		clearKeys();
		held = 0;
		holdFrames = 0;
	}

	public static boolean isKeyPressed(int mask) {
		return (currentState & mask) != 0;
	}

	public static boolean isKeyHeld(int mask) {
		return (held & mask) != 0;
	}

	public static boolean isKeyRepeated(int mask) {
		return (repeated & mask) != 0;
	}

	public static boolean isConfirmPressed() {
		return isKeyPressed(256 | 4096);
	}

	public static boolean isCancelPressed() {
		return isKeyPressed(8192);
	}

	public static boolean isAnyKeyPressed() {
		return currentState != 0;
	}

	public static boolean isAcceptPressed(boolean anyKey) {
		return anyKey ? isAnyKeyPressed() : isConfirmPressed();
	}

	/** The pay box pauses the game: keys are dropped and the music stops until resumed. */
	public static void setPaused(boolean paused) {
		resetKeys();
		if (paused) {
			MathUtil.stopMusic();
		} else {
			MathUtil.restartMusic();
		}
	}

	// ---- clip ----

	public static void setClip(o g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public static void resetClip(o g) {
		setClip(g, 0, 0, 360, 360);
	}

	// ---- text ----

	public static void drawString(o g, String s, int x, int y, int anchor) {
		g.drawString(s, x, y, anchor);
	}

	public static void drawColoredString(o g, String s, int x, int y, int anchor, int rgb) {
		int old = g.getColor();
		g.setColor(rgb);
		g.drawString(s, x, y, anchor);
		g.setColor(old);
	}

	/** Text in rgb over a black shadow one pixel down and right. */
	public static void drawShadowString(o g, String s, int x, int y, int anchor, int rgb) {
		drawColoredString(g, s, x + 1, y + 1, anchor, 0);
		drawColoredString(g, s, x, y, anchor, rgb);
	}

	/** colors[0] text, colors[1] outline (black when absent). */
	public static void drawOutlinedString(o g, String s, int x, int y, int anchor, int[] colors) {
		int outline = colors.length > 1 ? colors[1] : 0;
		drawColoredString(g, s, x - 1, y, anchor, outline);
		drawColoredString(g, s, x + 1, y, anchor, outline);
		drawColoredString(g, s, x, y - 1, anchor, outline);
		drawColoredString(g, s, x, y + 1, anchor, outline);
		drawColoredString(g, s, x, y, anchor, colors[0]);
	}

	/**
	 * One character per cellW x cellH cell, in a row or (vertical) a column, in the large font
	 * fontId; the colours run top to bottom through each character in bands.
	 */
	public static void drawTextLine(o g, int fontId, int cellW, int cellH, String s, int x, int y, int anchor, int[] colors, boolean vertical) {
		int w = vertical ? cellW : cellW * s.length();
		int h = vertical ? cellH * s.length() : cellH;
		x -= (anchor & 8) != 0 ? w : (anchor & 1) != 0 ? w / 2 : 0;
		y -= (anchor & 32) != 0 ? h : (anchor & 2) != 0 ? h / 2 : 0;
		if (cellFonts[fontId] == null) {
			cellFonts[fontId] = l.getFont(0, 1, fontId == 0 ? 0 : 16);
		}
		l oldFont = g.getFont();
		int oldColor = g.getColor();
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.setFont(cellFonts[fontId]);
		int band = (cellH + colors.length - 1) / colors.length;
		for (int k = 0; k < s.length(); k++) {
			int tx = vertical ? x : x + k * cellW;
			int ty = vertical ? y + k * cellH : y;
			for (int b = 0; b < colors.length; b++) {
				g.setClip(cx, cy, cw, ch);
				g.clipRect(tx, ty + b * band, cellW, band);
				g.setColor(colors[b]);
				g.drawChar(s.charAt(k), tx + cellW / 2, ty + cellH / 2, ANCHOR_CENTER);
			}
		}
		g.setClip(cx, cy, cw, ch);
		g.setFont(oldFont);
		g.setColor(oldColor);
	}

	public static void releaseFont(int fontId) {
		cellFonts[fontId] = null;
	}

	/** Bar edged with colors[0], colors[1]... one pixel each from the edge in (top and bottom when horizontal, else left and right). */
	public static void drawGradientBar(o g, int x, int y, int w, int h, boolean horizontal, int[] colors) {
		int old = g.getColor();
		for (int i = 0; i < colors.length; i++) {
			g.setColor(colors[i]);
			if (horizontal) {
				g.fillRect(x, y + i, w, h - 2 * i);
			} else {
				g.fillRect(x + i, y, w - 2 * i, h);
			}
		}
		g.setColor(old);
	}

	/** Window panel in a style of PANEL_STYLES (0 brown and gold, 1 navy and silver). */
	public static void drawPanel(o g, int x, int y, int w, int h, int style) {
		int old = g.getColor();
		g.setColor(PANEL_STYLES[style][0]);
		g.fillRect(x, y, w, h);
		g.setColor(PANEL_STYLES[style][1]);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(PANEL_STYLES[style][2]);
		g.drawRect(x + 2, y + 2, w - 5, h - 5);
		g.setColor(old);
	}
}
