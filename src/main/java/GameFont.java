import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A HUD font, drawn with a system font in one colour.
 */
public final class GameFont {
	public Font font;

	public int color;

	public GameFont(int size, int color) {
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
		this.color = color;
	}

	public void drawString(int x, int y, String s, int flags, Graphics g) {
		g.setFont(font);
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public int stringWidth(String s, int flags) {
		return font.stringWidth(s);
	}
}
