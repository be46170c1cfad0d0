import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// resources, record stores, random numbers and the frame clock
public final class ResourceLoader {
	public static ResourceLoader store;
	// set before images load
	public static boolean forceReload;
	private static Random randomizer;
	private static long frameStart;
	private static long lastUpdate;
	private static int delta;

	public static void init() {
		store = new ResourceLoader();
		randomizer = new Random();
	}

	// 0 .. n-1
	public static int random(int n) {
		return randomizer.nextInt(n);
	}

	public static void tick() {
		frameStart = System.currentTimeMillis();
	}

	public static void updateTimer() {
		long now = System.currentTimeMillis();
		if (lastUpdate != 0) {
			delta = (int) (now - lastUpdate);
		}
		lastUpdate = now;
	}

	// milliseconds of the last frame
	public static int getDelta() {
		return delta;
	}

	// keeps a frame at no less than 20 ms
	public static void limitFps() {
		long spent = System.currentTimeMillis() - frameStart;
		if (spent < 20) {
			try {
				Thread.sleep(20 - spent);
			} catch (Exception ex) {}
		}
	}

	// false when there is no such record store
	public static boolean loadRecord(String name, byte[] buffer) {
		try {
			RecordStore records = RecordStore.openRecordStore(name, false);
			byte[] data = records.getRecord(1);
			records.closeRecordStore();
			System.arraycopy(data, 0, buffer, 0, Math.min(data.length, buffer.length));
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static void saveRecord(String name, byte[] buffer) {
		try {
			RecordStore records = RecordStore.openRecordStore(name, true);
			if (records.getNumRecords() == 0) {
				records.addRecord(buffer, 0, buffer.length);
			} else {
				records.setRecord(1, buffer, 0, buffer.length);
			}
			records.closeRecordStore();
		} catch (Exception ex) {}
	}

	public static int readShort(byte[] buffer, int pos) {
		return (buffer[pos] & 0xff) << 8 | buffer[pos + 1] & 0xff;
	}

	// returns the position after the two bytes
	public static int writeShort(int value, byte[] buffer, int pos) {
		buffer[pos] = (byte) (value >> 8);
		buffer[pos + 1] = (byte) value;
		return pos + 2;
	}

	// a resource's bytes, null when it is absent
	public final byte[] readBytes(String name) {
		try {
			InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) >= 0) {
				out.write(b);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception ex) {
			return null;
		}
	}

	// loads "/<name>.png"; its size row gets width, height, no source offset and one frame each way
	public static boolean loadSprite(Image[] images, int[][] sizes, int index, String name) {
		Image image = Utils.tryLoadImage(new StringBuffer().append("/").append(name).append(".png").toString());
		if (image == null) {
			return false;
		}
		images[index] = image;
		sizes[index] = new int[]{image.getWidth(), image.getHeight(), 0, 0, 1, 1};
		return true;
	}

	// turns the size of a sheet into the size of one frame, from the frame counts in [4] and [5]
	public static void prepareSprite(int[][] sizes, int index) {
		if (sizes[index][4] > 0) {
			sizes[index][0] /= sizes[index][4];
		}
		if (sizes[index][5] > 0) {
			sizes[index][1] /= sizes[index][5];
		}
	}

	public static void prepareSprite(int[][] sizes, int first, int end) {
		for (int i = first; i < end; i++) {
			prepareSprite(sizes, i);
		}
	}

	// a bounce that falls from -amplitude to 0 as the phase (in degrees) goes on
	public static int wave(int phase, int amplitude) {
		return -Math.abs((int) (amplitude * Math.cos(Math.toRadians(phase))));
	}
}
