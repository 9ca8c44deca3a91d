// Plain stand-in for the M3G renderer (javax.microedition.m3g): it draws nothing but the
// world's background. Own code, written from its callers in this game.
package javax.microedition.m3g;

public class Background extends Object3D {
	private int color;

	public Background() {
	}

	public void setColor(int argb) {
		color = argb;
	}

	public int getColor() {
		return color;
	}
}
