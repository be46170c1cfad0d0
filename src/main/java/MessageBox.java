/*
 * Shows a wrapped message centred on the screen and hides it after 1500 ms of frame time. init
 * must come before show, which reads the canvas's text renderer, and update adds each frame's
 * delta to the timer.
 */
import javax.microedition.lcdui.Graphics;

// a message over the board that hides itself after a short time
public final class MessageBox {
	public boolean visible;
	private TetrisCanvas canvas;
	private String[] lines;
	private int timer;

	public final void init(TetrisCanvas canvas) {
		this.canvas = canvas;
	}

	public final void show(int id) {
		// Wraps the text "msg<id>" to seven eighths of the screen width, keeping its own line
		// breaks.
		lines = Utils.text.wrapText(Utils.text.getString(new StringBuffer().append("msg").append(id).toString()),
				canvas.textRenderer, TetrisCanvas.screenWidth - (TetrisCanvas.screenWidth >> 3), true);
		timer = 0;
		visible = true;
	}

	public final void update() {
		timer += ResourceLoader.getDelta();
		if (timer >= 1500) {
			visible = false;
		}
	}

	public final void paint(Graphics graphics) {
		if (!visible) {
			return;
		}
		TextRenderer font = canvas.textRenderer;
		int lineHeight = font.getHeight();
		// One extra line height of padding, half above and half below, so three 16-pixel lines
		// give a 64-pixel box.
		int boxHeight = lineHeight * lines.length + lineHeight;
		int y = (TetrisCanvas.screenHeight >> 1) - (boxHeight >> 1);
		graphics.setClip(0, 0, TetrisCanvas.screenWidth, TetrisCanvas.screenHeight);
		BaseCanvas.fillAlphaRect(graphics, 0, y, TetrisCanvas.screenWidth, boxHeight, 0, 192);
		y += lineHeight >> 1;
		for (int i = 0; i < lines.length; i++) {
			font.drawString(graphics, lines[i], TetrisCanvas.screenWidth >> 1, y, 17);
			y += lineHeight;
		}
	}
}
