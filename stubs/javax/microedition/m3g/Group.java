// Plain stand-in for the M3G renderer (javax.microedition.m3g): it draws nothing but the
// world's background. Own code, written from its callers in this game.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
	private final Vector<Node> children = new Vector<Node>();

	public Group() {
	}

	public void addChild(Node child) {
		if (child == null || child == this) {
			throw new IllegalArgumentException();
		}
		if (child.parent instanceof Group) {
			((Group) child.parent).removeChild(child);
		}
		children.addElement(child);
		child.parent = this;
	}

	public void removeChild(Node child) {
		if (children.removeElement(child)) {
			child.parent = null;
		}
	}

	public Object3D find(int userID) {
		if (this.userID == userID) {
			return this;
		}
		for (int i = 0; i < children.size(); i++) {
			Object3D found = children.elementAt(i).find(userID);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
