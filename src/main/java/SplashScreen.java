/*
 * Fills the 128x160 screen with the background colour and centres a sprite, or a text wrapped to
 * 120 pixels, on it. adjustProgress adds up the elapsed time it is given and, once setDuration's
 * span is reached with nextEvent set, posts nextEvent through GameMidlet.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen image or text on a plain background. When its duration is up it posts nextEvent
 * once.
 */
public final class SplashScreen extends Page {
	public int nextEvent = -1;

	private int duration = 0;

	private int shownTime = 0;

	private int imageId = -1;

	private TextLabel text = null;

	private int background;

	/**
	 * The plain loading screen for id -1; otherwise the text id on black.
	 */
	public static SplashScreen create(int id) {
		return createText(id, 0);
	}

	public static SplashScreen createImage(int id, int bg) {
		SplashScreen splash = new SplashScreen();
		splash.imageId = id;
		splash.background = bg;
		return splash;
	}

	public static SplashScreen createText(int textId, int bg) {
		SplashScreen splash = createImage(-1, bg);

		if (textId > -1) {
			splash.text = new TextLabel(SpriteRenderer.getText(textId), 120);
		}

		return splash;
	}

	public void setDuration(int ms) {
		duration = ms;
		shownTime = 0;
	}

	public void adjustProgress(int elapsed) {
		if (duration <= 0) {
			return;
		}

		shownTime += elapsed;

		// Clearing duration makes later calls return early, so each setDuration posts the event at
		// most once.
		if (shownTime >= duration && nextEvent > -1) {
			duration = 0;
			GameMidlet.postEvent(nextEvent, this);
		}
	}

	public void paintScene(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(background);
		g.fillRect(0, 0, 128, 160);

		if (imageId > -1) {
			// Centred on (64, 80).
			SpriteRenderer.drawSprite(64 - SpriteRenderer.getSpriteWidth(imageId, 0) / 2, 80 - SpriteRenderer.getSpriteWidth(imageId, 1) / 2, imageId, g);
		}

		if (text != null) {
			// White on a black (0) background, black on any other.
			int c = (background == 0) ? 16777215 : 0;
			text.drawLines(g, 64, 80 - text.height / 2, c, c, 0, text.lines.length, true);
		}
	}

	public void onKeyPressed(int key) {
	}
}
