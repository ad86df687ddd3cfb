package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

import com.a.a.e.o;
import com.a.a.e.p;

/**
 * A scene's map: tile layers and picture layers over a grid of columns x rows tiles, and the
 * terrain grid actors walk on, read from "/t<mapId>" (file format: the data note of the README).
 */
public class TileMap {
	/** The map last created; create() reuses it for the same id. */
	public static TileMap current;

	public int mapId;
	public int columns, rows, tileWidth, tileHeight, layerCount;
	public Layer[] layers;
	/** null when the map has none. */
	public Terrain terrain;
	/** Camera: world pixel at the screen's top-left corner. */
	public int viewX, viewY;
	public boolean flatLayers;
	/** A full redraw is asked for; every draw here is one, so drawing clears it. */
	public boolean needsRedraw;

	private int screenWidth, screenHeight;
	private int ticks;

	/** One layer: type 2/3 tiles (tiles, -1 empty) or type 0 a picture at x, y. */
	public class Layer {
		public int type;
		public short[] tiles;
		public p image;
		public int x, y;
		/** Pictures: 0 drawn in place (and again over actors it covers), 1 drawn on top of all. */
		public int drawMode;
		private String path;
		private p tileset;

		/** Tile bits 0-13: image in the tile sheet; bit 14: alternates with the next image every 8 map ticks. */
		public void drawTile(o g, int sx, int sy, short tile) {
			if (tileset == null) {
				return;
			}
			int t = (tile & 0x3FFF) + ((tile & 0x4000) != 0 ? (ticks >> 3) & 1 : 0);
			int perRow = tileset.getWidth() / tileWidth;
			g.drawRegion(tileset, t % perRow * tileWidth, t / perRow * tileHeight, tileWidth, tileHeight, 0, sx, sy, 20);
		}
	}

	public class Terrain {
		/** columns * rows terrain codes, row by row. */
		public byte[] cells;
	}

	public static TileMap create(int mapId, int screenW, int screenH) throws IOException {
		if (current == null || current.mapId != mapId || current.layers == null) {
			current = new TileMap(mapId);
		}
		current.screenWidth = screenW;
		current.screenHeight = screenH;
		current.load();
		return current;
	}

	private TileMap(int mapId) throws IOException {
		this.mapId = mapId;
		InputStream in = MIDPHelper.getResourceAsStream(TileMap.class, "/t" + mapId);
		if (in == null) {
			throw new IOException("no map /t" + mapId);
		}
		DataInputStream din = new DataInputStream(in);
		try {
			columns = din.readUnsignedShort();
			rows = din.readUnsignedShort();
			tileWidth = din.readUnsignedByte();
			tileHeight = din.readUnsignedByte();
			layerCount = din.readUnsignedByte();
			layers = new Layer[layerCount];
			for (int i = 0; i < layerCount; i++) {
				Layer layer = layers[i] = new Layer();
				layer.type = din.readUnsignedByte();
				layer.path = din.readUTF();
				if (layer.type == 0) {
					layer.x = din.readShort();
					layer.y = din.readShort();
					layer.drawMode = din.readUnsignedByte();
				} else {
					layer.tiles = new short[columns * rows];
					for (int k = 0; k < layer.tiles.length; k++) {
						layer.tiles[k] = din.readShort();
					}
				}
			}
			if (din.readUnsignedByte() != 0) {
				terrain = new Terrain();
				terrain.cells = new byte[columns * rows];
				din.readFully(terrain.cells);
			}
		} finally {
			din.close();
		}
	}

	/** Loads the pictures not loaded yet. */
	public void load() {
		for (int i = 0; i < layerCount; i++) {
			Layer layer = layers[i];
			if (layer.type == 0 && layer.image == null) {
				layer.image = p.createImage(layer.path);
			} else if (layer.type != 0 && layer.tileset == null) {
				layer.tileset = p.createImage(layer.path);
			}
		}
	}

	/** Drops the pictures; load() brings them back. */
	public void pause() {
		for (int i = 0; i < layerCount; i++) {
			layers[i].image = null;
			layers[i].tileset = null;
		}
	}

	/** Drops the pictures, and the rest too unless this map stays the current one. */
	public void release() {
		pause();
		if (current != this) {
			layers = null;
			terrain = null;
		}
	}

	/** One map tick: animates the alternating tiles. */
	public void update() {
		ticks++;
	}

	public void setViewport(int x, int y) {
		viewX = x;
		viewY = y;
	}

	/** Draws one layer at the viewport (pictures of mode 1 only in drawTop). */
	public void drawLayer(o g, int index) {
		Layer layer = layers[index];
		if (layer.type == 0) {
			if (layer.image != null && layer.drawMode == 0) {
				g.drawImage(layer.image, layer.x - viewX, layer.y - viewY, 20);
			}
			return;
		}
		int c1 = Math.min(columns - 1, (viewX + screenWidth - 1) / tileWidth);
		int r1 = Math.min(rows - 1, (viewY + screenHeight - 1) / tileHeight);
		for (int r = Math.max(0, viewY / tileHeight); r <= r1; r++) {
			for (int c = Math.max(0, viewX / tileWidth); c <= c1; c++) {
				short tile = layer.tiles[r * columns + c];
				if (tile >= 0) {
					layer.drawTile(g, c * tileWidth - viewX, r * tileHeight - viewY, tile);
				}
			}
		}
	}

	public void drawLayers(o g, int from, int to) {
		for (int i = from; i <= to; i++) {
			drawLayer(g, i);
		}
		needsRedraw = false;
	}

	/** Pictures of mode 1, over all layers and actors. */
	public void drawTop(o g) {
		for (int i = 0; i < layerCount; i++) {
			if (layers[i].type == 0 && layers[i].drawMode != 0 && layers[i].image != null) {
				g.drawImage(layers[i].image, layers[i].x - viewX, layers[i].y - viewY, 20);
			}
		}
	}
}
