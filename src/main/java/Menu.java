import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A list of MenuItems, shown as a page of its own or drawn inside another page. Params: 7 row
 * padding, 11 top, 12 width, 13 view height, 14 item spacing. Menu resource id is /menu/id.txt: a
 * first line "screen backEvent backMenu titleText", then one row a line, "textId event submenu", -1
 * for none.
 */
public final class Menu extends Page {
	/**
	 * The GameScreen that receives the items' events, through GameMidlet's event queue.
	 */
	public static GameScreen listener;

	public int menuId;

	public int selectedIndex = 0;

	public int scrollOffset = 0;

	private Vector items = new Vector();

	private int[] params = new int[16];

	private String title;

	private boolean headerVisible = true;

	private int backEvent = -1;

	private int backMenu = -1;

	private Graphics graphics;

	public Menu() {
		params[12] = 128;
	}

	public static Menu create(int id) {
		Menu menu = new Menu();
		InputStream in = Menu.class.getResourceAsStream("/menu/" + id + ".txt");
		String[] rows;

		try {
			rows = new TextLabel(new String(SpriteRenderer.readAll(in, -1), "UTF-8"), 1000).lines;
		} catch (Exception e) {
			rows = new String[] { "-1 -1 -1 -1" };
		}

		for (int i = 0; i < rows.length; i++) {
			int[] row = rows[i].startsWith("#") ? new int[0] : numbers(rows[i]);

			if (row.length == 4) {
				menu.menuId = row[0];
				menu.backEvent = row[1];
				menu.backMenu = row[2];
				menu.title = (row[3] > -1) ? SpriteRenderer.getText(row[3]) : null;
			} else if (row.length == 3) {
				MenuItem item = new MenuItem(SpriteRenderer.getText(row[0]), -1, menu);
				item.event = row[1];
				item.submenu = row[2];
				menu.addItem(item);
			}
		}

		GameScreen.buildMenu(menu, menu.menuId);
		menu.layout();
		return menu;
	}

	private static int[] numbers(String row) {
		Vector out = new Vector();
		int start = 0;
		row = row.trim() + " ";

		while (start < row.length()) {
			int end = row.indexOf(' ', start);

			if (end > start) {
				out.addElement(Integer.valueOf(row.substring(start, end)));
			}

			start = end + 1;
		}

		int[] result = new int[out.size()];

		for (int i = 0; i < result.length; i++) {
			result[i] = ((Integer) out.elementAt(i)).intValue();
		}

		return result;
	}

	public void setParam(int key, int value) {
		params[key] = value;
	}

	public int getParam(int key) {
		return params[key];
	}

	public void setHeaderVisible(boolean visible) {
		headerVisible = visible;
	}

	public void setTitle(String text, int icon) {
		title = text;
	}

	/**
	 * The title's height; 0 without a title.
	 */
	public int getHeaderHeight() {
		return (title == null) ? 0 : TextLabel.defaultFont.getHeight() + 4;
	}

	/**
	 * GameScreen.paintMenu draws the soft keys of every menu, so a label set here is not shown.
	 */
	public void setSoftKey(String label, int side) {
	}

	public void addItem(MenuItem item) {
		items.addElement(item);
	}

	public void insertItem(MenuItem item, int index) {
		items.insertElementAt(item, index);
	}

	public void removeItem(int index) {
		items.removeElementAt(index);
	}

	public MenuItem getItem(int index) {
		return (MenuItem) items.elementAt(index);
	}

	public int getItemCount() {
		return items.size();
	}

	public void clear() {
		items.removeAllElements();
		selectedIndex = 0;
		scrollOffset = 0;
	}

	public int getWidth() {
		return params[12];
	}

	public int getViewHeight() {
		return params[13];
	}

	public int getContentHeight() {
		int h = 0;

		for (int i = 0; i < items.size(); i++) {
			h += getItem(i).getHeight() + ((i > 0) ? params[14] : 0);
		}

		return h;
	}

	public int getVisibleHeight() {
		return Math.min(getContentHeight(), getViewHeight());
	}

	private int itemTop(int index) {
		int y = 0;

		for (int i = 0; i < index; i++) {
			y += getItem(i).getHeight() + params[14];
		}

		return y;
	}

	/**
	 * Selects row index and scrolls it into view.
	 */
	public void select(int index) {
		selectedIndex = index;

		if (index < 0 || index >= items.size()) {
			return;
		}

		int top = itemTop(index);
		int bottom = top + getItem(index).getHeight();

		if (top < scrollOffset) {
			scrollOffset = top;
		} else if (bottom > scrollOffset + getViewHeight()) {
			scrollOffset = bottom - getViewHeight();
		}

		layout();
	}

	/**
	 * Moves to the next selectable row; without one the view scrolls down a line.
	 */
	public void selectNext() {
		for (int i = selectedIndex + 1; i < items.size(); i++) {
			if (getItem(i).isSelectable()) {
				select(i);
				return;
			}
		}

		scrollOffset += TextLabel.defaultFont.getHeight();
		layout();
	}

	public void selectPrevious() {
		for (int i = selectedIndex - 1; i >= 0; i--) {
			if (getItem(i).isSelectable()) {
				select(i);
				return;
			}
		}

		scrollOffset -= TextLabel.defaultFont.getHeight();
		layout();
	}

	/**
	 * Keeps the scroll inside the content and the selection on a selectable row when there is one.
	 */
	public void layout() {
		scrollOffset = Math.max(0, Math.min(scrollOffset, getContentHeight() - getVisibleHeight()));

		if (selectedIndex >= 0 && selectedIndex < items.size() && getItem(selectedIndex).isSelectable()) {
			return;
		}

		for (int i = 0; i < items.size(); i++) {
			if (getItem(i).isSelectable()) {
				selectedIndex = i;
				return;
			}
		}
	}

	/**
	 * Draws the rows in the view at x, y, scrolled by scrollOffset.
	 */
	public void paint(Graphics g, int x, int y) {
		g.setClip(x, y, getWidth(), getViewHeight());
		int rowY = y - scrollOffset;

		for (int i = 0; i < items.size(); i++) {
			MenuItem item = getItem(i);
			item.paint(g, x, rowY, getWidth(), i == selectedIndex && item.isSelectable());
			rowY += item.getHeight() + params[14];
		}

		g.setClip(0, 0, 128, 160);
	}

	public void paintBackground() {
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);

		if (title != null) {
			graphics.setColor(headerVisible ? 1976898 : 0);
			graphics.fillRect(0, 0, 128, getHeaderHeight());
			graphics.setColor(16777215);
			graphics.setFont(TextLabel.defaultFont);
			graphics.drawString(title, 64, 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public void paintItems() {
		paint(graphics, 0, getHeaderHeight() + params[11]);
	}

	public void paintScene(Graphics g) {
		graphics = g;
		GameScreen.paintMenu(g, this, menuId);
	}

	public void adjustProgress(int elapsed) {
	}

	/**
	 * Up and down move the selection, fire and the left soft key choose the row, the right soft key
	 * goes back.
	 */
	public void onKeyPressed(int key) {
		switch (key) {
		case 1:
		case 12:
			selectPrevious();
			break;
		case 2:
		case 18:
			selectNext();
			break;
		case 5:
		case 7:
		case 15:
			if (selectedIndex < items.size() && getItem(selectedIndex).isSelectable()) {
				choose(getItem(selectedIndex).event, getItem(selectedIndex).submenu, getItem(selectedIndex));
			}
			break;
		case 6:
			choose(backEvent, backMenu, this);
			break;
		}
	}

	private void choose(int event, int submenu, Object src) {
		if (event > -1) {
			GameMidlet.postEvent(event, src);
		} else if (submenu > -1) {
			GameMidlet.setScreen(Menu.create(submenu), true);
		}
	}
}
