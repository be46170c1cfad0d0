/*
 * Drives the menus through Phone's helpers and checks menu ids, item labels in MenuScreen.texts
 * and the static settings flags. One test exits and boots again without deleting the record
 * stores, so the records and settings it checks can only come from what the first run saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

// the jobs of the menus: records and settings, options, help and about, exit
public class MenuTest {
	private TetrisCanvas game;

	@After
	public void close() throws Exception {
		Phone.close();
	}

	@Test
	public void recordsAndSettingsSurviveARestart() throws Exception {
		// Sound on, so the check after the restart sees a stored setting rather than the default.
		game = Phone.toMainMenu(true, true);
		Phone.choose("Options");
		Phone.choose("Vibration: on");
		Phone.choose("Back");
		Phone.newGame();
		Phone.dropAFigure();
		Phone.press(42);
		// No row full and no room left, so the game ends.
		Phone.fillAllBut(0);
		Phone.press(42);
		Phone.waitFor("the game-over popup", () -> game.menuScreen.popupVisible);
		Phone.press(-5);
		Phone.waitFor("the records", () -> Phone.menu() == 4);
		int score = game.bestScore;
		int lines = game.bestLines;
		Phone.press(35);
		Phone.choose("Exit");
		Phone.choose("Yes");
		game.activity.join(10000);
		// false keeps the record stores of the first run.
		game = Phone.boot(false);
		Phone.waitForStartLine();
		Phone.press(-5);
		Phone.waitForAudioQuestion();
		assertTrue(score > 0);
		assertEquals(score, game.bestScore);
		assertEquals(lines, game.bestLines);
		assertEquals(0, game.bestLevel);
		assertTrue(TetrisCanvas.soundEnabled);
		assertFalse(TetrisCanvas.vibrationEnabled);
	}

	@Test
	public void optionsHelpAndAboutDoWhatTheySay() throws Exception {
		game = Phone.toMainMenu(true, false);
		Phone.choose("Options");
		assertEquals(5, Phone.menu());
		Phone.choose("Music: off");
		assertTrue(TetrisCanvas.soundEnabled);
		assertEquals("Music: on", MenuScreen.texts[5][1]);
		String sound = MenuScreen.texts[5][2];
		Phone.choose(sound);
		assertFalse(sound.equals(MenuScreen.texts[5][2]));
		// The sound item's new label matches texts[12][1] exactly when sound is on.
		assertEquals(MenuScreen.texts[5][2].equals(MenuScreen.texts[12][1]), TetrisCanvas.soundEnabled);
		Phone.choose("Vibration: on");
		assertFalse(TetrisCanvas.vibrationEnabled);
		assertEquals("Vibration: off", MenuScreen.texts[5][3]);
		Phone.choose("Back");
		Phone.choose("Help");
		assertEquals(6, Phone.menu());
		int scroll = game.menuScreen.textScroll;
		// Help scrolls by itself; more than one line proves it moves.
		Phone.waitFor("the text to scroll", () -> game.menuScreen.textScroll > scroll + game.menuScreen.textLineHeight);
		Phone.press(35);
		assertEquals(1, Phone.menu());
		Phone.choose("About");
		assertEquals(7, Phone.menu());
		// These five keys turn the cheat on; the same keys again turn it off, and each time the
		// main menu follows.
		pressAll(new int[]{35, 50, 50, 50, 53});
		assertTrue(TetrisCanvas.cheatEnabled);
		assertEquals("fire leaves the About screen", 1, Phone.menu());
		Phone.choose("About");
		pressAll(new int[]{35, 50, 50, 50, 53});
		assertFalse(TetrisCanvas.cheatEnabled);
	}

	private static void pressAll(int[] keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			Phone.press(keys[i]);
		}
	}

	@Test
	public void exitAsksThenSavesAndEnds() throws Exception {
		game = Phone.toMainMenu(true, false);
		Phone.choose("Exit");
		assertEquals(9, Phone.menu());
		Phone.choose("No");
		assertEquals(1, Phone.menu());
		// Nothing is saved before Exit is confirmed.
		assertFalse(ResourceLoader.loadRecord("NETLIZARD_MTETRIS", new byte[827]));
		Phone.choose("Exit");
		Phone.choose("Yes");
		game.activity.join(10000);
		assertFalse(game.activity.isAlive());
		assertTrue("the settings are saved", ResourceLoader.loadRecord("NETLIZARD_MTETRIS", new byte[827]));
	}
}
