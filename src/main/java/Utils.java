import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

// images and the text store; the texts are "key=value" lines of /text.txt, a menu row's items split by ';'
public final class Utils {
	public static Utils text;
	public static boolean canVibrate;
	private Hashtable strings;

	public static void init() {
		text = new Utils();
		text.strings = new Hashtable();
		try {
			String data = new String(ResourceLoader.store.readBytes("text.txt"), "UTF-8");
			int start = 0;
			while (start < data.length()) {
				int end = data.indexOf('\n', start);
				if (end < 0) {
					end = data.length();
				}
				String line = data.substring(start, end);
				int split = line.indexOf('=');
				if (split > 0) {
					text.strings.put(line.substring(0, split), line.substring(split + 1));
				}
				start = end + 1;
			}
		} catch (Exception ex) {}
		canVibrate = Display.getDisplay(NET_Lizard.instance).vibrate(0);
	}

	public static void release() {
		text = null;
	}

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception ex) {
			throw new IllegalArgumentException(path);
		}
	}

	// null when the image is absent
	public static Image tryLoadImage(String path) {
		try {
			return loadImage(path);
		} catch (Exception ex) {
			return null;
		}
	}

	// scales a part of an image to a new size, nearest pixel; transform and filter are not applied
	public static Image scaleImage(Image image, int x, int y, int width, int height, int newWidth, int newHeight, int transform,
			boolean alpha, boolean filter) {
		int[] source = new int[width * height];
		image.getRGB(source, 0, width, x, y, width, height);
		int[] scaled = new int[newWidth * newHeight];
		for (int row = 0; row < newHeight; row++) {
			for (int col = 0; col < newWidth; col++) {
				scaled[row * newWidth + col] = source[row * height / newHeight * width + col * width / newWidth];
			}
		}
		return Image.createRGBImage(scaled, newWidth, newHeight, alpha);
	}

	// "\n" in a text starts a new line
	public final String getString(String key) {
		String value = (String) strings.get(key);
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) == '\\' && i + 1 < value.length() && value.charAt(i + 1) == 'n') {
				result.append('\n');
				i++;
			} else {
				result.append(value.charAt(i));
			}
		}
		return result.toString();
	}

	// the rows <name>0, <name>1, ... as long as they go on
	public final String[][] getStrings(String name) {
		Vector rows = new Vector();
		String row;
		while ((row = (String) strings.get(new StringBuffer().append(name).append(rows.size()).toString())) != null) {
			rows.addElement(split(row, ';'));
		}
		String[][] result = new String[rows.size()][];
		rows.copyInto(result);
		return result;
	}

	private static String[] split(String line, char separator) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = line.indexOf(separator, start)) >= 0) {
			parts.addElement(line.substring(start, end));
			start = end + 1;
		}
		parts.addElement(line.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// breaks a text into lines that fit the width; with breakLines a new line in the text starts a new line,
	// and a line's leading '/' or '|' (its alignment) goes on each line it is broken into
	public final String[] wrapText(String value, TextRenderer renderer, int width, boolean breakLines) {
		if (!breakLines) {
			value = value.replace('\n', ' ');
		}
		Vector lines = new Vector();
		String[] paragraphs = split(value, '\n');
		for (int i = 0; i < paragraphs.length; i++) {
			String paragraph = paragraphs[i];
			String mark = "";
			if (paragraph.startsWith("/") || paragraph.startsWith("|")) {
				mark = paragraph.substring(0, 1);
			}
			String line = "";
			String[] words = split(paragraph, ' ');
			for (int j = 0; j < words.length; j++) {
				String next = line.length() == 0 ? words[j] : new StringBuffer().append(line).append(' ').append(words[j]).toString();
				if (line.length() > 0 && renderer.stringWidth(next) > width) {
					lines.addElement(line);
					next = new StringBuffer().append(mark).append(words[j]).toString();
				}
				line = next;
			}
			lines.addElement(line);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
