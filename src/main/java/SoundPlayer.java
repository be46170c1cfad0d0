import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// sounds /sound0.wav .. /sound5.wav: 0 game over, 1 lines cleared, 2 piece locked, 3 level done, 4 menu music, 5 the forced one;
// a sound that can't be played is left out, so a device without sound plays nothing
public final class SoundPlayer {
	public static Player player;
	private static Player[] players;

	public static void init(TetrisCanvas canvas) {
		players = new Player[6];
		for (int i = 0; i < players.length; i++) {
			try {
				players[i] = Manager.createPlayer(canvas.getClass().getResourceAsStream(
						new StringBuffer().append("/sound").append(i).append(".wav").toString()), "audio/x-wav");
				players[i].realize();
			} catch (Exception ex) {
				players[i] = null;
			}
		}
		player = players[4];
	}

	public static void play(int sound) {
		stop();
		player = players[sound];
		try {
			player.setLoopCount(sound == 4 ? -1 : 1);
			player.start();
		} catch (Exception ex) {}
	}

	public static void stop() {
		try {
			player.stop();
		} catch (Exception ex) {}
	}

	public static void release() {
		stop();
		for (int i = 0; players != null && i < players.length; i++) {
			if (players[i] != null) {
				players[i].close();
			}
		}
		players = null;
		player = null;
	}

	public static void click() {
		play(2);
	}

	public static void vibrate() {
		vibrateFor(200);
	}

	public static void vibrateFor(int duration) {
		Display.getDisplay(NET_Lizard.instance).vibrate(duration);
	}
}
