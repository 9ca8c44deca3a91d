// Plain stand-in for the M3G renderer (javax.microedition.m3g): it draws nothing but the
// world's background. Own code, written from its callers in this game.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader {
	private Loader() {
	}

	/**
	 * Reads a plain-text placeholder: one node a line, "<Type> <userID>", '#' starts a comment
	 * line. The first node is the root; every later one is added to it.
	 */
	public static Object3D[] load(String name) throws IOException {
		InputStream in = Loader.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("no resource " + name);
		}
		StringBuffer text = new StringBuffer();
		try {
			int c;
			while ((c = in.read()) != -1) {
				text.append((char) c);
			}
		} finally {
			in.close();
		}
		String lines = text.toString();
		Object3D root = null;
		int start = 0;
		while (start < lines.length()) {
			int end = lines.indexOf('\n', start);
			if (end < 0) {
				end = lines.length();
			}
			String line = lines.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			Object3D node = create(line);
			if (root == null) {
				root = node;
			} else if (node instanceof Background && root instanceof World) {
				((World) root).setBackground((Background) node);
			} else if (node instanceof Node && root instanceof Group) {
				((Group) root).addChild((Node) node);
				if (node instanceof Camera && root instanceof World) {
					((World) root).setActiveCamera((Camera) node);
				}
			} else {
				throw new IOException("cannot add " + line + " in " + name);
			}
		}
		if (root == null) {
			throw new IOException("no nodes in " + name);
		}
		return new Object3D[] { root };
	}

	private static Object3D create(String line) throws IOException {
		int space = line.indexOf(' ');
		if (space < 0) {
			throw new IOException("bad line " + line);
		}
		String type = line.substring(0, space);
		Object3D node;
		if (type.equals("World")) {
			node = new World();
		} else if (type.equals("Group")) {
			node = new Group();
		} else if (type.equals("Camera")) {
			node = new Camera();
		} else if (type.equals("Mesh")) {
			node = new Mesh();
		} else if (type.equals("Background")) {
			node = new Background();
		} else {
			throw new IOException("unknown type " + type);
		}
		try {
			node.setUserID(Integer.parseInt(line.substring(space + 1).trim()));
		} catch (NumberFormatException e) {
			throw new IOException("bad id in " + line);
		}
		return node;
	}
}
