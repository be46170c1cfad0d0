/*
 * Each test boots the MIDlet through Phone in MicroEmulator's headless phone and plays it as a
 * player would, with keys, touches and menu choices, then checks the canvas's public fields.
 * Phone.press and Phone.choose wait until the key is taken and a frame is drawn, so a check right
 * after them sees the result. Tests that edit the board press the star key before and after, so
 * the figure is paused while cells are written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

// the jobs of a game: start, play, lines, game over, pause, save and continue, touch, a turned screen
public class GameTest {
	private TetrisCanvas game;

	/**
	 * Phone.close clears running and joins the loop thread, so one test's MIDlet never runs into
	 * the next.
	 */
	@After
	public void close() throws Exception {
		Phone.close();
	}

	@Test
	public void startPassesTheSplashAndTheAudioQuestion() throws Exception {
		// A first start deletes the emulator's record stores, so the audio question always follows
		// the splash.
		game = Phone.boot(true);
		Phone.waitForStartLine();
		assertEquals("Tap to start", game.splashText);
		Phone.press(-5);
		Phone.waitForAudioQuestion();
		assertFalse(game.inSplash);
		Phone.choose("On");
		Phone.waitFor("the main menu", () -> Phone.menu() == 1);
		assertTrue(TetrisCanvas.soundEnabled);
		assertTrue(game.menuShown && game.menuActive);
	}

	@Test
	public void playMovesTurnsAndDropsTheFigure() throws Exception {
		game = Phone.toMainMenu(true, true); // sound on: the headless phone has no audio line, so every sound fails
		Phone.newGame();
		int startY = game.pieceY;
		// pieceY counts rows up from the floor, so a fall makes it smaller.
		Phone.waitFor("the figure to fall", () -> game.pieceY < startY);
		int x = game.pieceX;
		Phone.press(-3);
		assertEquals(x - 1, game.pieceX);
		Phone.press(-4);
		Phone.press(-4);
		assertEquals(x + 1, game.pieceX);
		int[][] before = copy(game.currentPiece);
		Phone.press(-5);
		// The test takes figure 0 as the square, the one figure that looks the same after a turn.
		if (game.pieceSequence[0] == 0) {
			assertTrue("the square doesn't turn", Arrays.deepEquals(before, game.currentPiece));
		} else {
			assertFalse("the figure turns", Arrays.deepEquals(before, game.currentPiece));
		}
		// Only pressed, not released as Phone.press would do, so the key stays held long enough
		// for a soft drop to begin.
		game.keyPressed(-2);
		Phone.waitFor("a soft drop", () -> game.softDropping);
		game.keyReleased(-2);
		Phone.press(-1);
		// The figure lands first, and only then does the next figure start.
		Phone.waitFor("the figure to land", () -> game.state == 25);
		Phone.waitFor("the next figure", () -> game.state == 0);
		int cells = 0;
		for (int row = 0; row < game.rowCount; row++) {
			for (int col = 0; col < game.colCount; col++) {
				cells += game.board[row][col] > 0 ? 1 : 0;
			}
		}
		// An empty board plus one landed figure, with no full row, leaves exactly its four cells.
		assertEquals(4, cells);
	}

	@Test
	public void aFullRowClearsScoresAndBringsTheRowsAboveDown() throws Exception {
		game = Phone.toMainMenu(true, false);
		Phone.newGame();
		Phone.press(42);
		// Cells shifted so the lowest is row 0, which is where the figure lands on an empty board.
		int[][] cells = Phone.landingCells();
		Phone.fillRow(0, cells);
		int free = freeColumn(cells);
		// cells[0] comes from the figure's first matrix row, its top board row, so the marker sits
		// just above the landed figure. For a figure in rows 0 and 1 the marker goes in row 2 and
		// must end in row 1.
		int markerRow = cells[0][0] + 1;
		Phone.fillCell(markerRow, free);
		Phone.press(42);
		Phone.press(-1);
		Phone.waitFor("the figure to land", () -> game.state == 25);
		// Read after landing, before the clear, so the difference is only what the line adds.
		int score = game.score;
		Phone.waitFor("the line to clear", () -> game.totalLines > 0 && game.state == 0);
		assertEquals(1, game.totalLines);
		assertEquals(score + 2, game.score);
		assertEquals(1, game.board[markerRow - 1][free]);
		assertEquals(0, game.board[markerRow][free]);
		Block marker = game.blocks[(markerRow - 1) * game.colCount + free];
		// The block must also have fallen in pixels, not only on the board.
		assertEquals((markerRow - 1) * game.cellHeight, marker.y);
		assertEquals(5 - 1, Phone.linesLeft());
	}

	@Test
	public void aFigureWithNoRoomEndsTheGame() throws Exception {
		game = Phone.toMainMenu(true, false);
		Phone.newGame();
		Phone.dropAFigure();
		Phone.press(42);
		// Every row lacks one cell, so nothing clears and the next figure finds no room.
		Phone.fillAllBut(game.colCount - 1);
		Phone.press(42);
		Phone.waitFor("the game-over message", () -> game.messageBox.visible);
		Phone.waitFor("the game-over popup", () -> game.menuScreen.popupVisible && game.menuScreen.popupType == 2);
		assertFalse(game.playing);
		Phone.press(-5);
		Phone.waitFor("the records", () -> Phone.menu() == 4 && game.menuShown);
		// A first start has no earlier record, so this game's score becomes the best.
		assertEquals(game.score, game.bestScore);
	}

	@Test
	public void starPausesAndPoundOpensThePauseMenu() throws Exception {
		game = Phone.toMainMenu(true, false);
		Phone.newGame();
		Phone.press(42);
		assertTrue(game.paused && !game.playing && game.menuScreen.popupVisible && game.menuScreen.popupType == 3);
		int y = game.pieceY;
		// Long enough for an unpaused figure to fall at least one row.
		Thread.sleep(700);
		assertEquals("a paused figure doesn't fall", y, game.pieceY);
		Phone.press(42);
		assertTrue(game.playing && !game.menuScreen.popupVisible);
		Phone.press(42);
		// Fire also ends a pause started by star.
		Phone.press(-5);
		assertTrue("fire goes on too", game.playing && !game.paused);
		Phone.press(35);
		Phone.waitFor("the pause menu", () -> Phone.menu() == 8);
		assertFalse(game.playing);
		Phone.choose("Resume");
		assertTrue(game.playing && !game.menuShown);
		Phone.press(35);
		// Sound was chosen off, so this item turns it on and changes its label.
		Phone.choose("Music: off");
		assertTrue(TetrisCanvas.soundEnabled);
		assertEquals("Music: on", MenuScreen.texts[8][3]);
		Phone.choose("Vibration: on");
		assertFalse(TetrisCanvas.vibrationEnabled);
		assertEquals("Vibration: off", MenuScreen.texts[8][4]);
		Phone.choose("Resume");
		game.score = 50;
		Phone.press(35);
		Phone.choose("Restart");
		Phone.waitForPlay();
		assertEquals(0, game.score);
		Phone.press(35);
		Phone.choose("Exit");
		Phone.waitFor("the exit question", () -> Phone.menu() == 9);
		Phone.choose("Yes");
		// Choosing Yes must end the MIDlet's loop thread.
		game.activity.join(10000);
		assertFalse("the MIDlet ends", game.activity.isAlive());
	}

	@Test
	public void restartingACampaignLevelShowsItsPresetCells() throws Exception {
		game = Phone.toMainMenu(true, false);
		Phone.newGame();
		game.gameMode = 1; // the tests' t2levels: level 1 is one row with blocks at its ends
		Phone.press(35);
		Phone.choose("Restart");
		Phone.waitForPlay();
		// Value 2 marks a preset cell, unlike the 1 the tests write.
		assertEquals(2, game.board[0][0]);
		for (int col = 0; col < game.colCount; col++) {
			// Row 0 blocks take indexes 0 to colCount - 1.
			assertEquals("a preset cell is drawn", game.board[0][col] > 0, game.blocks[col].data > 0);
		}
	}

	@Test
	public void leavingSavesTheGameAndContinueBringsItBack() throws Exception {
		game = Phone.toMainMenu(true, false);
		Phone.newGame();
		Phone.dropAFigure();
		game.score = 40000;
		game.totalLines = 300;
		// Each row is cloned because the game writes into the same arrays.
		byte[][] board = new byte[game.rowCount][];
		for (int row = 0; row < game.rowCount; row++) {
			board[row] = (byte[]) game.board[row].clone();
		}
		int level = game.level;
		Phone.press(35);
		Phone.choose("Main menu");
		Phone.choose("Yes");
		Phone.waitFor("the main menu", () -> Phone.menu() == 1);
		Phone.choose("Continue");
		Phone.waitForPlay();
		assertEquals(40000, game.score);
		assertEquals(300, game.totalLines);
		assertEquals(level, game.level);
		for (int row = 0; row < game.rowCount; row++) {
			for (int col = 0; col < game.colCount; col++) {
				// Only whether a cell is filled is compared.
				assertEquals(board[row][col] > 0, game.board[row][col] > 0);
			}
		}
		Phone.press(35);
		Phone.choose("Main menu");
		Phone.choose("Yes");
		Phone.choose("New game");
		// A saved game makes New game ask first; fire accepts and starts afresh.
		Phone.waitFor("the question", () -> game.menuScreen.popupVisible && game.menuScreen.popupType == 4);
		Phone.press(-5);
		Phone.waitForPlay();
		assertEquals(0, game.score);
	}

	@Test
	public void touchStartsPicksAndDrags() throws Exception {
		game = Phone.boot(true);
		Phone.waitForStartLine();
		Phone.tap(50, 50);
		Phone.waitForAudioQuestion();
		// Tapping by position only works once the cursor has stopped at its target.
		Phone.waitFor("the cursor", () -> game.menuScreen.cursorY == targetY());
		// One row spacing above the cursor, one pixel inside that row; the next check shows this
		// is On.
		Phone.tap(50, game.menuScreen.cursorY - game.menuScreen.rowSpacing + 1);
		Phone.waitFor("the main menu", () -> Phone.menu() == 1);
		assertTrue("On was tapped", TetrisCanvas.soundEnabled);
		Phone.newGame();
		int x = game.pieceX;
		// One cell in from the board's left edge; a drag of two cell widths should move the figure
		// two columns.
		int left = game.boardLeft + game.cellWidth;
		Phone.touch(0, left, 100);
		Phone.touch(1, left + 2 * game.cellWidth, 100);
		Phone.waitFor("the drag", () -> game.pieceX == x + 2);
		Phone.touch(2, left + 2 * game.cellWidth, 100);
	}

	@Test
	public void aTurnedScreenShowsItsNoticeInReadableText() throws Exception {
		game = Phone.toMainMenu(true, false);
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		Rectangle screen = display.getDisplayRectangle();
		// Width and height swapped, then sizeChanged, give the canvas a turned screen.
		display.setDisplayRectangle(new Rectangle(screen.x, screen.y, screen.height, screen.width));
		MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
		Image image = Image.createImage(screen.height, screen.width);
		try {
			game.paint(image.getGraphics());
		} finally {
			display.setDisplayRectangle(screen);
			MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
		}
		int[] pixels = new int[screen.width * screen.height];
		// The scan length is the turned image's width, screen.height.
		image.getRGB(pixels, 0, screen.height, 0, 0, screen.height, screen.width);
		int white = 0;
		int dark = 0;
		for (int i = 0; i < pixels.length; i++) {
			white += (pixels[i] & 0xffffff) == 0xffffff ? 1 : 0;
			dark += (pixels[i] & 0xffffff) == 0 ? 1 : 0;
		}
		// A notice mostly white, with some black text on it.
		assertTrue("the notice is white", white > pixels.length / 2);
		assertTrue("its text stands out", dark > 0);
	}

	private int targetY() {
		return ((Integer) Phone.call(game.menuScreen, "targetCursorY")).intValue();
	}

	/**
	 * Returns the first column, counting from 0, that none of the cells uses.
	 */
	private static int freeColumn(int[][] cells) {
		for (int col = 0; ; col++) {
			boolean used = false;
			for (int i = 0; i < cells.length; i++) {
				used |= cells[i][1] == col;
			}
			if (!used) {
				return col;
			}
		}
	}

	/**
	 * Each row is cloned; a copy of only the outer array would share rows with currentPiece, and
	 * deepEquals would see no turn.
	 */
	private static int[][] copy(int[][] figure) {
		int[][] copy = new int[figure.length][];
		for (int i = 0; i < figure.length; i++) {
			copy[i] = (int[]) figure[i].clone();
		}
		return copy;
	}
}
