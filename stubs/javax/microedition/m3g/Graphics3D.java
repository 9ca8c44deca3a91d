// Plain stand-in for the M3G renderer (javax.microedition.m3g): it draws nothing but the
// world's background. Own code, written from its callers in this game.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
	private static Graphics3D instance;

	private Graphics target;
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget(Object target) {
		if (this.target != null) {
			throw new IllegalStateException();
		}
		if (!(target instanceof Graphics)) {
			throw new IllegalArgumentException();
		}
		this.target = (Graphics) target;
	}

	public void releaseTarget() {
		target = null;
	}

	public void setViewport(int x, int y, int width, int height) {
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * Only fills the viewport with the background colour (black when none is set), unlike M3G,
	 * which also draws the world's nodes from its active camera.
	 */
	public void render(World world) {
		if (target == null) {
			throw new IllegalStateException();
		}
		Background background = world.getBackground();
		int color = target.getColor();
		target.setColor(background == null ? 0 : background.getColor() & 0xffffff);
		target.fillRect(viewX, viewY, viewWidth, viewHeight);
		target.setColor(color);
	}
}
