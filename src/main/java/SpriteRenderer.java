import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;

/**
 * Resource packs, texts, sprites and 3D resources. Pack id is the file /res/id.txt, kept through
 * ResourceStore; the packs that ship are text tables, one "id=text" a line, "\n" a line break. Sprite
 * id is /sprites/id.png and 3D resource id is /m3g/id.txt; no sprite art ships, so sprites draw nothing.
 */
public final class SpriteRenderer {
	/**
	 * The packs loaded between beginLoad and endLoad, unloaded with the level.
	 */
	public static int[] levelResources = new int[0];

	public static int pageMode = 0;

	private static int[] levelLoads = null;

	private static Hashtable texts = new Hashtable();

	private static Hashtable sprites = new Hashtable();

	public static void load(int id) {
		ResourceStore.addResource(null, id, "/res/" + id + ".txt");

		if (levelLoads != null) {
			int[] ids = new int[levelLoads.length + 1];
			System.arraycopy(levelLoads, 0, ids, 0, levelLoads.length);
			ids[levelLoads.length] = id;
			levelLoads = ids;
		}

		byte[] data = ResourceStore.getResource(id);

		if (data != null) {
			readTexts(data);
		}
	}

	public static void unload(int id) {
		ResourceStore.removeResource(id);
	}

	private static void readTexts(byte[] data) {
		String all;

		try {
			all = new String(data, "UTF-8");
		} catch (IOException e) {
			return;
		}

		int start = 0;

		while (start < all.length()) {
			int end = all.indexOf('\n', start);

			if (end < 0) {
				end = all.length();
			}

			String line = all.substring(start, end).trim();
			int eq = line.indexOf('=');
			start = end + 1;

			if (eq < 1 || line.startsWith("#")) {
				continue;
			}

			StringBuffer text = new StringBuffer(line.substring(eq + 1));

			for (int i = text.length() - 2; i >= 0; i--) {
				if (text.charAt(i) == '\\' && text.charAt(i + 1) == 'n') {
					text.delete(i, i + 2);
					text.insert(i, '\n');
				}
			}

			texts.put(Integer.valueOf(line.substring(0, eq).trim()), text.toString());
		}
	}

	/**
	 * Text id of the loaded text packs; the pack loaded last wins. A missing text is empty.
	 */
	public static String getText(int id) {
		String text = (String) texts.get(Integer.valueOf(id));
		return (text != null) ? text : "";
	}

	/**
	 * Text id with {0}, {1}, ... replaced by args.
	 */
	public static String formatText(int id, String[] args) {
		String text = getText(id);

		for (int i = 0; i < args.length; i++) {
			String key = "{" + i + "}";
			int at = text.indexOf(key);

			if (at >= 0) {
				text = text.substring(0, at) + args[i] + text.substring(at + key.length());
			}
		}

		return text;
	}

	/**
	 * k 1 is the font's height and 2 its baseline; the font has no other metrics, they read 0.
	 */
	public static int getMetric(int font, int k) {
		Font f = TextLabel.defaultFont;

		switch (k) {
		case 1:
			return f.getHeight();
		case 2:
			return f.getBaselinePosition();
		default:
			return 0;
		}
	}

	public static void setPageMode(int mode) {
		pageMode = mode;
	}

	/**
	 * Reads len bytes, or to the end of the stream when len is negative, and closes it.
	 */
	public static byte[] readAll(InputStream in, int len) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];

		try {
			while (len < 0 || out.size() < len) {
				int n = in.read(buf, 0, (len < 0) ? buf.length : Math.min(buf.length, len - out.size()));

				if (n < 0) {
					break;
				}

				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}

		return out.toByteArray();
	}

	private static Image sprite(int id) {
		Integer key = Integer.valueOf(id);
		Object img = sprites.get(key);

		if (img == null) {
			try {
				img = Image.createImage("/sprites/" + id + ".png");
			} catch (Exception e) {
				img = Boolean.FALSE;
			}

			sprites.put(key, img);
		}

		return (img instanceof Image) ? (Image) img : null;
	}

	public static void drawSprite(int x, int y, int id, Graphics g) {
		Image img = sprite(id);

		if (img != null) {
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * k 0 gives the sprite's width, any other k its height; 0 without art.
	 */
	public static int getSpriteWidth(int id, int k) {
		Image img = sprite(id);

		if (img == null) {
			return 0;
		}

		return (k == 0) ? img.getWidth() : img.getHeight();
	}

	/**
	 * The objects of 3D resource id; none when it is missing.
	 */
	public static Object3D[] loadResource(int id) {
		try {
			return Loader.load("/m3g/" + id + ".txt");
		} catch (Exception e) {
			return new Object3D[0];
		}
	}

	public static void beginLoad() {
		levelLoads = new int[0];
	}

	public static void endLoad() {
		levelResources = levelLoads;
		levelLoads = null;
	}
}
