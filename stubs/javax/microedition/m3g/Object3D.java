// Plain stand-in for the M3G renderer (javax.microedition.m3g): it draws nothing but the
// world's background. Own code, written from its callers in this game.
package javax.microedition.m3g;

public abstract class Object3D {
	protected int userID;

	public void setUserID(int id) {
		userID = id;
	}

	public Object3D find(int userID) {
		return this.userID == userID ? this : null;
	}
}
