import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text word-wrapped to a width; '\n' breaks a line. width is the widest line's width.
 */
public final class TextLabel {
	public static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public Font font = defaultFont;

	public int width = 0;

	public int height = 0;

	public String[] lines;

	public TextLabel(String text, int maxWidth) {
		Vector out = new Vector();
		int start = 0;

		while (start <= text.length()) {
			int end = text.indexOf('\n', start);

			if (end < 0) {
				end = text.length();
			}

			wrap(text.substring(start, end), maxWidth, out);
			start = end + 1;
		}

		lines = new String[out.size()];
		out.copyInto(lines);

		for (int i = 0; i < lines.length; i++) {
			width = Math.max(width, font.stringWidth(lines[i]));
		}

		height = lines.length * font.getHeight();
	}

	private void wrap(String para, int maxWidth, Vector out) {
		String line = "";
		int start = 0;

		while (start < para.length()) {
			int end = para.indexOf(' ', start);

			if (end < 0) {
				end = para.length();
			}

			String word = para.substring(start, end);
			String longer = (line.length() == 0) ? word : line + " " + word;

			if (line.length() > 0 && font.stringWidth(longer) > maxWidth) {
				out.addElement(line);
				line = word;
			} else {
				line = longer;
			}

			start = end + 1;
		}

		out.addElement(line);
	}

	public void draw(Graphics g, int x, int y, int color, int shadowColor) {
		drawLines(g, x, y, color, shadowColor, 0, lines.length, false);
	}

	/**
	 * Lines from to to - 1 at their own place below y; a shadow colour other than color is drawn one
	 * pixel down and right first. centered centres each line on x.
	 */
	public void drawLines(Graphics g, int x, int y, int color, int shadowColor, int from, int to, boolean centered) {
		g.setFont(font);
		int anchor = Graphics.TOP | (centered ? Graphics.HCENTER : Graphics.LEFT);

		for (int i = from; i < to; i++) {
			int ly = y + i * font.getHeight();

			if (shadowColor != color) {
				g.setColor(shadowColor);
				g.drawString(lines[i], x + 1, ly + 1, anchor);
			}

			g.setColor(color);
			g.drawString(lines[i], x, ly, anchor);
		}
	}
}
