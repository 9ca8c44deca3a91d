import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen canvas of the game. Device keys become the game's key numbers: 1 up, 2 down, 3 left,
 * 4 right, 5 left soft key, 6 right soft key, 7 fire, 10 + d for the digit d.
 */
public abstract class Page extends Canvas {
	/**
	 * Game keys held down now, by key number; the race reads them every frame.
	 */
	public static boolean[] keysHeld = new boolean[25];

	public Page() {
		setFullScreenMode(true);
	}

	public abstract void onKeyPressed(int key);

	public abstract void adjustProgress(int elapsed);

	public abstract void paintScene(Graphics g);

	public void onKeyChar(int keyCode, int modifiers, char ch) {
		int key = gameKey(keyCode);
		if (key > 0) {
			onKeyPressed(key);
		}
	}

	public void onVisibilityChanged(boolean visible) {
		for (int i = 0; i < keysHeld.length; i++) {
			keysHeld[i] = false;
		}
	}

	/**
	 * Soft keys come as -6 (left) and -7 (right), digits as their characters, the rest through their
	 * game action. 0 means the key has no game number.
	 */
	public int gameKey(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 10 + keyCode - KEY_NUM0;
		}
		switch (keyCode) {
		case -6:
			return 5;
		case -7:
			return 6;
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		switch (action) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 3;
		case RIGHT:
			return 4;
		case FIRE:
			return 7;
		default:
			return 0;
		}
	}

	protected void keyPressed(int keyCode) {
		keysHeld[gameKey(keyCode)] = true;
		onKeyChar(keyCode, 0, (char) keyCode);
	}

	protected void keyReleased(int keyCode) {
		keysHeld[gameKey(keyCode)] = false;
	}

	protected void showNotify() {
		onVisibilityChanged(true);
	}

	protected void hideNotify() {
		onVisibilityChanged(false);
	}

	protected void paint(Graphics g) {
		synchronized (GameMidlet.paintLock) {
			if (GameMidlet.busy) {
				return;
			}

			GameMidlet.painting = true;
		}

		try {
			paintScene(g);
		} finally {
			synchronized (GameMidlet.paintLock) {
				GameMidlet.painting = false;
				GameMidlet.paintLock.notifyAll();
			}
		}
	}
}
