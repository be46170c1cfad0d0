import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// draws white text with a dark outline, which reads on dark and light screens; the bitmap fonts are not here, so the system font stands in at a matching size
public final class TextRenderer {
	public int descent;
	public int letterSpacing;
	private Font font;

	private TextRenderer(int size) {
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
		descent = font.getHeight() - font.getBaselinePosition();
	}

	public static TextRenderer getDefault() {
		return new TextRenderer(Font.SIZE_SMALL);
	}

	// "2" is the font for screens from 204 pixels, "3" for larger ones
	public static TextRenderer load(String image, String metrics) {
		if (image.equals("2")) {
			return new TextRenderer(Font.SIZE_MEDIUM);
		}
		return new TextRenderer(Font.SIZE_LARGE);
	}

	public int getHeight() {
		return font.getHeight();
	}

	public int stringWidth(String text) {
		return font.stringWidth(text);
	}

	public void drawString(Graphics graphics, String text, int x, int y, int anchor) {
		drawSubstring(graphics, text, 0, text.length(), x, y, anchor);
	}

	// takes every anchor, VCENTER too, which Graphics.drawString refuses
	public void drawSubstring(Graphics graphics, String text, int offset, int length, int x, int y, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= font.getHeight() >> 1;
			anchor &= ~Graphics.VCENTER;
		}
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
			anchor |= Graphics.TOP;
		}
		if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
			anchor |= Graphics.LEFT;
		}
		graphics.setFont(font);
		graphics.setColor(0);
		for (int i = 0; i < 4; i++) { // the outline: one pixel left, up, right and down
			graphics.drawSubstring(text, offset, length, x + (i - 1) % 2, y + (i - 2) % 2, anchor);
		}
		graphics.setColor(0xffffff);
		graphics.drawSubstring(text, offset, length, x, y, anchor);
	}
}
