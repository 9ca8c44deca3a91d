import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One row of a Menu: an icon and text lines split at '\n' and wrapped to the menu's width. style
 * bit 1 makes the row selectable, bit 16 centres it. Line i is drawn in textColors[i]
 * (highlightColors[i] when selected), aligned by alignment[i] (0 centre, 1 left, 2 right) at
 * padding[i] from its side.
 */
public final class MenuItem {
	public Menu menu;

	public int icon = -1;

	public int style = 1;

	public boolean enabled = true;

	/**
	 * The event posted when the row is chosen, or -1.
	 */
	public int event = -1;

	/**
	 * The menu opened when the row is chosen, or -1.
	 */
	public int submenu = -1;

	public String[] lines;

	private int color = 16777215;

	private int[] textColors;

	private int[] highlightColors;

	private int[] alignment;

	private int[] padding;

	public MenuItem(String text, int icon, Menu menu) {
		this(text, icon, menu, null, null, true, null, null, null, 0);
	}

	public MenuItem(String text, int icon, Menu menu, int[] textColors, int[] highlightColors, boolean focusable, int[] layout, int[] alignment,
			int[] padding, int spacing) {
		this.menu = menu;
		this.textColors = textColors;
		this.highlightColors = highlightColors;
		this.alignment = alignment;
		this.padding = padding;
		style = focusable ? 1 : 0;
		setText(text, icon);
	}

	public void setText(String text, int icon) {
		this.icon = icon;
		lines = new TextLabel(text, menu.getWidth() - 8).lines;
	}

	/**
	 * Property 12 is the text colour.
	 */
	public void setProperty(int key, int value) {
		if (key == 12) {
			color = value;
		}
	}

	public boolean isSelectable() {
		return enabled && (style & 1) != 0;
	}

	public int getHeight() {
		int h = lines.length * TextLabel.defaultFont.getHeight();
		return Math.max(h, SpriteRenderer.getSpriteWidth(icon, 1)) + (menu.getParam(7) << 1);
	}

	public void paint(Graphics g, int x, int y, int width, boolean selected) {
		Font font = TextLabel.defaultFont;
		g.setFont(font);
		SpriteRenderer.drawSprite(x, y, icon, g);
		int left = x + SpriteRenderer.getSpriteWidth(icon, 0);
		y += menu.getParam(7);

		for (int i = 0; i < lines.length; i++) {
			int c = selected ? 16776960 : color;

			if (!enabled) {
				c = 8421504;
			} else if (textColors != null) {
				c = (selected && highlightColors != null) ? highlightColors[i] : textColors[i];
			}

			int align = (alignment != null) ? alignment[i] : (((style & 16) != 0) ? 0 : 1);
			int pad = (padding != null) ? padding[i] : 2;
			g.setColor(c);

			if (align == 0) {
				g.drawString(lines[i], left + (x + width - left) / 2, y, Graphics.TOP | Graphics.HCENTER);
			} else if (align == 2) {
				g.drawString(lines[i], x + width - pad, y, Graphics.TOP | Graphics.RIGHT);
			} else {
				g.drawString(lines[i], left + pad, y, Graphics.TOP | Graphics.LEFT);
			}

			y += font.getHeight();
		}
	}
}
