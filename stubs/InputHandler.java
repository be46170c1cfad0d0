import javax.microedition.lcdui.Graphics;

// Stand-in for the outside overlay layer (an ad or portal module) that this repository doesn't have:
// it draws nothing, takes no key, never asks to exit or to open the menu and has no site URL of its own.
public final class InputHandler {
	public static void init(TetrisCanvas canvas, TextRenderer renderer) {}

	public static boolean configure(boolean menuOnInput) {
		return menuOnInput;
	}

	public static boolean isExitRequested() {
		return false;
	}

	public static String getSiteUrl() {
		return null;
	}

	public static boolean readDeviceFlag() {
		return false;
	}

	public static boolean shouldOpenMenu(boolean inMenu) {
		return false;
	}

	public static boolean needsRepaint() {
		return false;
	}

	public static boolean isBusy() {
		return false;
	}

	public static boolean handleKey(int keyCode) {
		return false;
	}

	public static boolean isBlocking() {
		return false;
	}

	public static boolean paint(Graphics graphics) {
		return false;
	}
}
