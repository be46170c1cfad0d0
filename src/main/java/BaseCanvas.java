import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends Canvas {
	private int startWidth;
	private int startHeight;

	public BaseCanvas() {
		setFullScreenMode(true);
		startWidth = getWidth();
		startHeight = getHeight();
	}

	public final int getStartWidth() {
		return startWidth;
	}

	public final int getStartHeight() {
		return startHeight;
	}

	// Motorola handsets send -20 for fire and -21/-22 for the soft keys
	public static int translateKey(int keyCode) {
		switch (keyCode) {
			case -20:
				return -5;
			case -21:
				return -6;
			case -22:
				return -7;
			default:
				return keyCode;
		}
	}

	// fills a rectangle with a colour of the given alpha (0 clear, 255 opaque), a line of an ARGB image at a time
	public static void fillAlphaRect(Graphics graphics, int x, int y, int width, int height, int color, int alpha) {
		int[] row = new int[width];
		int argb = (alpha << 24) | (color & 0xffffff);
		for (int i = 0; i < width; i++) {
			row[i] = argb;
		}
		Image line = Image.createRGBImage(row, width, 1, true);
		for (int i = 0; i < height; i++) {
			graphics.drawImage(line, x, y + i, 20);
		}
	}
}
