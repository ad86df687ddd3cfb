package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

import com.a.a.e.o;
import com.a.a.e.p;

/**
 * Frame images and animations of one sprite, read from a sprite pack (file format: the data note
 * of the README). The images are regions of one PNG sheet, each placed relative to the sprite's
 * anchor.
 */
public class Sprite {
	/** Name of the pack, without a leading '/'. */
	public String fileName;
	public String name;
	/** Sprite within the pack. */
	public int index;
	/** The sheet; null while released. */
	public p images;
	/** [animation][frame]: (duration << 10) | image. */
	public short[][] frames;
	/** Bounds of each animation relative to the anchor. */
	public int[] frameLeft, frameTop, frameRight, frameBottom;

	private String sheet;
	/** Per image: sheet x, y, width, height and the offset of its top-left from the anchor. */
	private short[] regions;

	/** Reads sprite index of the pack name; loadImages also loads the sheet at once. */
	public Sprite(String name, int index, boolean loadImages) throws IOException {
		this.fileName = name.startsWith("/") ? name.substring(1) : name;
		this.name = fileName;
		this.index = index;
		read();
		if (loadImages) {
			images = p.createImage(sheet);
		}
	}

	/** Sprite of each id: the pack "/a<id>", sprite 0; null where it cannot be read. */
	public static Sprite[] loadAll(long[] ids) {
		Sprite[] sprites = new Sprite[ids.length];
		for (int i = 0; i < ids.length; i++) {
			try {
				sprites[i] = new Sprite("a" + ids[i], 0, true);
			} catch (IOException e) {
				MathUtil.log("sprite a" + ids[i] + " ", e);
			}
		}
		return sprites;
	}

	private void read() throws IOException {
		InputStream in = MIDPHelper.getResourceAsStream(Sprite.class, "/" + fileName);
		if (in == null) {
			throw new IOException("no sprite pack /" + fileName);
		}
		DataInputStream din = new DataInputStream(in);
		try {
			int count = din.readUnsignedByte();
			if (index >= count) {
				throw new IOException("no sprite " + index + " in /" + fileName);
			}
			for (int s = 0; s <= index; s++) {
				sheet = din.readUTF();
				regions = new short[din.readUnsignedShort() * 6];
				for (int i = 0; i < regions.length; i++) {
					regions[i] = din.readShort();
				}
				int anims = din.readUnsignedByte();
				frames = new short[anims][];
				frameLeft = new int[anims];
				frameTop = new int[anims];
				frameRight = new int[anims];
				frameBottom = new int[anims];
				for (int a = 0; a < anims; a++) {
					frameLeft[a] = din.readShort();
					frameTop[a] = din.readShort();
					frameRight[a] = din.readShort();
					frameBottom[a] = din.readShort();
					frames[a] = new short[din.readUnsignedByte()];
					for (int f = 0; f < frames[a].length; f++) {
						frames[a][f] = din.readShort();
					}
				}
			}
		} finally {
			din.close();
		}
	}

	/** Loads what was released: the whole sprite after release(), the sheet after pause(). */
	public void load() {
		if (regions == null) {
			try {
				read();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (images == null) {
			images = p.createImage(sheet);
		}
	}

	/** Drops the sheet only. */
	public void pause() {
		images = null;
	}

	/** Drops the sheet and the image table; animations and bounds stay for actors sharing it. */
	public void release() {
		images = null;
		regions = null;
	}

	/** Draws image with the anchor at (x, y), mirrored about the anchor on request. */
	public void draw(o g, int x, int y, boolean flipX, boolean flipY, int image) {
		if (images == null || regions == null) {
			return;
		}
		int k = image * 6;
		int w = regions[k + 2];
		int h = regions[k + 3];
		int left = flipX ? x - regions[k + 4] - w : x + regions[k + 4];
		int top = flipY ? y - regions[k + 5] - h : y + regions[k + 5];
		// MIDP transforms: 2 mirror, 1 mirror rotated 180 (vertical flip), 3 rotated 180
		g.drawRegion(images, regions[k], regions[k + 1], w, h, (flipX ? 2 : 0) | (flipY ? 1 : 0), left, top, 20);
	}

	public String toString() {
		return "Sprite " + fileName + "#" + index;
	}
}
