import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. One event thread hands each posted event to GameScreen.handleEvent, ticks the current
 * page and repaints it about 20 times a second.
 */
public final class GameMidlet extends MIDlet implements Runnable {
	public static GameMidlet midlet;

	private static Page screen;

	private static Vector events = new Vector();

	private static boolean running = false;

	/**
	 * busy is set while the event thread changes the game, painting while a page paints; a page
	 * skips a paint that would meet a change half done, the next tick paints again.
	 */
	static boolean busy = false;

	static boolean painting = false;

	static final Object paintLock = new Object();

	public GameMidlet() {
		midlet = this;
	}

	protected void startApp() {
		if (GameScreen.instance != null) {
			GameScreen.instance.handleCommand(3);
			return;
		}

		new GameScreen();
		running = true;
		new Thread(this).start();
		// handleCommand(1) blocks until the intro that the event thread runs has ended.
		new Thread() {
			public void run() {
				GameScreen.instance.handleCommand(1);
			}
		}.start();
	}

	protected void pauseApp() {
		GameScreen.instance.handleCommand(2);
	}

	protected void destroyApp(boolean unconditional) {
		GameScreen.instance.handleCommand(4);
		running = false;
	}

	public static void postEvent(int type, Object src) {
		synchronized (events) {
			events.addElement(new Object[] { Integer.valueOf(type), src });
			events.notify();
		}
	}

	public void run() {
		long last = System.currentTimeMillis();

		while (running) {
			Object[] event = null;

			synchronized (events) {
				if (events.size() > 0) {
					event = (Object[]) events.elementAt(0);
					events.removeElementAt(0);
				}
			}

			if (event != null) {
				setBusy(true);

				try {
					GameScreen.instance.handleEvent(((Integer) event[0]).intValue(), event[1]);
				} finally {
					setBusy(false);
				}

				continue;
			}

			long now = System.currentTimeMillis();
			Page page = screen;

			if (page != null) {
				setBusy(true);

				try {
					page.adjustProgress((int) (now - last));
				} finally {
					setBusy(false);
				}

				page.repaint();
			}

			last = now;

			synchronized (events) {
				try {
					events.wait(50);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private static void setBusy(boolean on) {
		synchronized (paintLock) {
			while (on && painting) {
				try {
					paintLock.wait();
				} catch (InterruptedException e) {
				}
			}

			busy = on;
		}
	}

	/**
	 * Shows page when show is set; null shows nothing.
	 */
	public static void setScreen(Page page, boolean show) {
		screen = page;

		if (page != null && show) {
			Display.getDisplay(midlet).setCurrent(page);
		}
	}

	public static Page getScreen() {
		return screen;
	}

	/**
	 * Saves through destroyApp and ends the MIDlet.
	 */
	public static void quit() {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * Keeps data as the one record of store name.
	 */
	public static void writeRecord(byte[] data, String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);

		try {
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}

	public static byte[] readRecord(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);

		try {
			return store.getRecord(store.getNextRecordID() - 1);
		} finally {
			store.closeRecordStore();
		}
	}
}
