package unnamed;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;

import com.a.a.e.p;

/**
 * Helpers of the game: random numbers, ranges, arrays, text splitting, images, the text table,
 * music, sound effects and vibration.
 */
public class MathUtil {

	/** Text only printed, dialogs do not wait (GameMenus.showMessage/showTalk). */
	public static boolean debug = false;
	/** Pay settings read by ShopMenus. */
	public static boolean mdoEnabled = false;
	public static String buildTag = "";
	public static int menuWidth = 360;
	public static int menuHeight = 360;

	/** Texts with this id and above are start notices. */
	private static final int NOTICE_FIRST = 22;

	private static final Random rand = new Random();
	private static final Hashtable images = new Hashtable();
	private static String[] texts;

	private static MediaPlayer player;
	private static ToneGenerator tones;
	private static int musicId = -1;
	private static boolean musicLoop;
	private static int volume = 50;

	// ---- numbers ----

	/** 0..n-1 */
	public static int random(int n) {
		return n > 0 ? rand.nextInt(n) : 0;
	}

	/** 0..n, both ends included */
	public static int randomInt(int n) {
		return random(n + 1);
	}

	/** a..b, both ends included */
	public static int randomRange(int a, int b) {
		return a <= b ? a + random(b - a + 1) : b + random(a - b + 1);
	}

	public static int clamp(int v, int min, int max) {
		return v < min ? min : v > max ? max : v;
	}

	/** Cyclic: one below min gives max, one above max gives min. */
	public static int wrap(int v, int min, int max) {
		int n = max - min + 1;
		return n <= 0 ? min : min + ((v - min) % n + n) % n;
	}

	public static boolean between(int v, int a, int b) {
		return v >= a && v <= b;
	}

	public static boolean hasFlag(int bit, int mask) {
		return ((mask >> bit) & 1) != 0;
	}

	public static int sqrt(int v) {
		return v <= 0 ? 0 : (int) Math.sqrt(v);
	}

	/** Boxes given as left, top, right, bottom. */
	public static boolean boxesOverlap(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
		return l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
	}

	/** Splits total into parts that sum to total exactly, each varying by up to percent. */
	public static int[] splitValue(int total, int parts, int percent) {
		int[] weights = new int[parts];
		int sum = 0;
		for (int i = 0; i < parts; i++) {
			weights[i] = 100 + randomRange(-percent, percent);
			sum += weights[i];
		}
		int[] result = new int[parts];
		int given = 0;
		for (int i = 0; i < parts - 1; i++) {
			result[i] = (int) ((long) total * weights[i] / sum);
			given += result[i];
		}
		result[parts - 1] = total - given;
		return result;
	}

	/** Colours from from to to (RGB), steps entries. */
	public static int[] fadeColors(int steps, int from, int to) {
		int[] c = new int[steps];
		for (int i = 0; i < steps; i++) {
			int k = steps > 1 ? i * 256 / (steps - 1) : 256;
			int rgb = 0;
			for (int s = 0; s <= 16; s += 8) {
				int a = (from >> s) & 0xFF;
				int b = (to >> s) & 0xFF;
				rgb |= (a + (b - a) * k / 256) << s;
			}
			c[i] = rgb;
		}
		return c;
	}

	// ---- arrays ----

	public static boolean contains(int v, short[] a) {
		return indexOf(v, a) >= 0;
	}

	public static boolean contains(int v, int[] a) {
		return indexOf(v, a) >= 0;
	}

	public static int indexOf(int v, short[] a) {
		for (int i = 0; a != null && i < a.length; i++) {
			if (a[i] == v) {
				return i;
			}
		}
		return -1;
	}

	public static int indexOf(int v, int[] a) {
		for (int i = 0; a != null && i < a.length; i++) {
			if (a[i] == v) {
				return i;
			}
		}
		return -1;
	}

	/** a[i], or def when a is null or i is outside it */
	public static int valueAt(int def, short[] a, int i) {
		return a != null && i >= 0 && i < a.length ? a[i] : def;
	}

	public static int[] copyOf(int[] a) {
		int[] c = new int[a.length];
		System.arraycopy(a, 0, c, 0, a.length);
		return c;
	}

	public static short[] copyOf(short[] a) {
		short[] c = new short[a.length];
		System.arraycopy(a, 0, c, 0, a.length);
		return c;
	}

	public static void arraycopy(Object src, int from, Object dst, int to, int n) {
		System.arraycopy(src, from, dst, to, n);
	}

	public static short[] toShortArray(int[] a) {
		short[] c = new short[a.length];
		for (int i = 0; i < a.length; i++) {
			c[i] = (short) a[i];
		}
		return c;
	}

	/** distinct: each value once, in order of first appearance; else a copy of all values */
	public static short[] listValues(short[] a, boolean distinct) {
		if (!distinct) {
			return copyOf(a);
		}
		short[] c = new short[a.length];
		int n = 0;
		for (int i = 0; i < a.length; i++) {
			boolean seen = false;
			for (int j = 0; j < n && !seen; j++) {
				seen = c[j] == a[i];
			}
			if (!seen) {
				c[n++] = a[i];
			}
		}
		short[] r = new short[n];
		System.arraycopy(c, 0, r, 0, n);
		return r;
	}

	/** Drops every entry. */
	public static void clear(Object[] a) {
		for (int i = 0; a != null && i < a.length; i++) {
			a[i] = null;
		}
	}

	// ---- text ----

	/** "1, 2,3" -> {1,2,3}; an empty text gives no values. */
	public static int[] parseInts(String s) {
		Vector v = new Vector();
		int start = 0;
		while (start <= s.length()) {
			int end = s.indexOf(',', start);
			if (end < 0) {
				end = s.length();
			}
			String part = s.substring(start, end).trim();
			if (part.length() > 0) {
				v.addElement(Integer.valueOf(part));
			}
			start = end + 1;
		}
		int[] r = new int[v.size()];
		for (int i = 0; i < r.length; i++) {
			r[i] = ((Integer) v.elementAt(i)).intValue();
		}
		return r;
	}

	/**
	 * Splits text at sep, then wraps each part to width: pixels of the default font when pixels is
	 * true, else characters. A width of 0 or less only splits.
	 */
	public static String[] splitLines(String text, char sep, int width, boolean pixels) {
		Vector lines = new Vector();
		int start = 0;
		while (true) {
			int end = text.indexOf(sep, start);
			if (end < 0) {
				end = text.length();
			}
			String part = text.substring(start, end);
			while (width > 0 && part.length() > 1) {
				int n = 1;
				while (n < part.length() && (pixels
						? GameView.defaultFont.substringWidth(part, 0, n + 1) <= width : n < width)) {
					n++;
				}
				if (n >= part.length()) {
					break;
				}
				lines.addElement(part.substring(0, n));
				part = part.substring(n);
			}
			lines.addElement(part);
			if (end >= text.length()) {
				break;
			}
			start = end + 1;
		}
		String[] r = new String[lines.size()];
		lines.copyInto(r);
		return r;
	}

	/** Text id of the table /texts (see the data note); "" for an id it lacks. */
	public static String getText(int id) {
		loadTexts();
		return id >= 0 && id < texts.length ? texts[id] : "";
	}

	/** Number of start notices (non-empty texts from NOTICE_FIRST on). */
	public static int getNoticeCount() {
		loadTexts();
		int n = 0;
		for (int i = NOTICE_FIRST; i < texts.length; i++) {
			if (texts[i].length() > 0) {
				n++;
			}
		}
		return n;
	}

	private static void loadTexts() {
		if (texts != null) {
			return;
		}
		texts = new String[0];
		InputStream in = MIDPHelper.getResourceAsStream(MathUtil.class, "/texts");
		if (in == null) {
			return;
		}
		try {
			DataInputStream din = new DataInputStream(in);
			String[] t = new String[din.readUnsignedShort()];
			for (int i = 0; i < t.length; i++) {
				t[i] = din.readUTF();
			}
			texts = t;
			din.close();
		} catch (Exception e) {
			log("texts ", e);
		}
	}

	/** Opens url in the device's browser; newTask starts it as a task of its own. */
	public static void openUrl(String url, boolean newTask) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if (newTask) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			GameMIDlet.activity.startActivity(intent);
		} catch (Exception e) {
			log("openUrl ", e);
		}
	}

	public static void log(String msg, Throwable t) {
		System.err.println(msg + t);
	}

	// ---- images ----

	/** Loads (once) the image at path; "/" is put in front when missing. null when absent. */
	public static p loadImage(String path) {
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		p img = (p) images.get(path);
		if (img == null) {
			img = p.createImage(path);
			if (img != null) {
				images.put(path, img);
			}
		}
		return img;
	}

	public static void releaseImage(String path) {
		images.remove(path.startsWith("/") ? path : "/" + path);
	}

	/** Group 1: title pictures ("/h..."); group 2: every other picture (cards, CG). */
	public static void releaseImages(int group) {
		for (Enumeration e = images.keys(); e.hasMoreElements();) {
			String path = (String) e.nextElement();
			if ((path.startsWith("/h") ? 1 : 2) == group) {
				images.remove(path);
			}
		}
	}

	public static void collectGarbage() {
		System.gc();
	}

	// ---- music, sound, vibration ----

	/** Plays music /m<id>.mid (any format the device plays). */
	public static void playMusic(int id, boolean loop) {
		musicId = id;
		musicLoop = loop;
		restartMusic();
	}

	/**
	 * 0: the scene's music from its start, 2: the scene's music, kept on when already playing;
	 * any other preset is the music of that id, looping (1 title, 3 battle).
	 */
	public static void playPresetMusic(int preset) {
		if (preset == 2 && musicId == GameData.currentMusic && player != null) {
			return;
		}
		playMusic(preset == 0 || preset == 2 ? GameData.currentMusic : preset, true);
	}

	/** (Re)starts the current music at the current volume. */
	public static void restartMusic() {
		stopMusic();
		if (musicId < 0 || volume <= 0) {
			return;
		}
		try {
			File f = resourceFile("/m" + musicId + ".mid");
			if (f == null) {
				return;
			}
			player = new MediaPlayer();
			player.setDataSource(f.getPath());
			player.setLooping(musicLoop);
			player.setVolume(volume / 100f, volume / 100f);
			player.prepare();
			player.start();
		} catch (Throwable t) {
			log("music ", t);
			stopMusic();
		}
	}

	public static void stopMusic() {
		if (player != null) {
			try {
				player.release();
			} catch (Throwable t) {
				log("music ", t);
			}
			player = null;
		}
	}

	/** 0..100 */
	public static void setVolume(int v) {
		volume = v;
		if (player != null) {
			player.setVolume(v / 100f, v / 100f);
		}
		if (tones != null) {
			tones.release();
			tones = null;
		}
	}

	/** Sound effect id: a short tone. */
	public static void playSound(int id) {
		if (volume <= 0) {
			return;
		}
		try {
			if (tones == null) {
				tones = new ToneGenerator(AudioManager.STREAM_MUSIC, volume);
			}
			tones.startTone(ToneGenerator.TONE_DTMF_0 + (id & 15), 120);
		} catch (Throwable t) {
			log("sound ", t);
		}
	}

	/** Vibrates when the vibrate setting is on. */
	public static void vibrate(int ms) {
		if (GameMenus.getIntSetting(GameMenus.OPTION_VIBRATE) > 0) {
			com.a.a.e.j.getDisplay(GameMIDlet.instance).vibrate(ms);
		}
	}

	/** Class-path resource copied to the app's cache (media players need a file); null if absent. */
	private static File resourceFile(String name) throws Exception {
		File f = new File(GameMIDlet.activity.getCacheDir(), name.substring(1));
		if (!f.exists()) {
			InputStream in = MIDPHelper.getResourceAsStream(MathUtil.class, name);
			if (in == null) {
				return null;
			}
			FileOutputStream out = new FileOutputStream(f);
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
		}
		return f;
	}
}
