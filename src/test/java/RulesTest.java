/*
 * Drives a TetrisCanvas through the Phone helper with simulated key presses and checks its rules:
 * walls and surrounding blocks stop moves and turns, a dropped figure lands on blocks, cleared
 * rows score and count toward the level goal, and a first start has default settings. Each test
 * starts at the main menu, and close shuts the phone after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

// the rules the jobs rest on: collisions, rows cleared together, the level goal, the first start
public class RulesTest {
	private TetrisCanvas game;

	@After
	public void close() throws Exception {
		Phone.close();
	}

	@Test
	public void wallsAndBlocksStopTheFigure() throws Exception {
		game = Phone.toMainMenu(true, false);
		Phone.newGame();
		game.dropDelay = 100000; // the figure stays where it is unless dropped
		// Key -3 moves left; the asserts require the leftmost cell to end at column 0 after these
		// presses.
		for (int i = 0; i < 6; i++) {
			Phone.press(-3);
		}
		assertEquals("the left wall", 0, leftmost());
		for (int i = 0; i < 10; i++) {
			Phone.press(-4);
		}
		assertEquals("the right wall", game.colCount - 1, rightmost());
		Phone.press(-3);
		Phone.press(-3);
		int[][] cells = cells();
		// Fills every cell within four rows of pieceY except the figure's own, so any move or turn
		// must collide.
		for (int row = game.pieceY - 4; row <= game.pieceY + 4; row++) {
			for (int col = 0; col < game.colCount; col++) {
				if (row >= 0 && row < game.rowCount && !Phone.contains(cells, row, col)) {
					game.board[row][col] = 1;
				}
			}
		}
		int x = game.pieceX;
		Phone.press(-3);
		Phone.press(-4);
		Phone.press(-5);
		assertEquals(x, game.pieceX);
		assertTrue("blocks all round: no move, no turn", Arrays.deepEquals(cells, cells()));
		Phone.clearBoard();
		// Stacks three blocks in rows 0 to 2 of the figure's column, so the dropped figure must
		// rest at row 3 or higher.
		for (int row = 0; row < 3; row++) {
			game.board[row][game.pieceX] = 1;
		}
		Phone.press(-1);
		Phone.waitFor("the figure to land", () -> game.state == 25);
		int[][] landed = cells();
		for (int i = 0; i < landed.length; i++) {
			assertTrue("it lands on the blocks", landed[i][0] >= 3);
		}
	}

	@Test
	public void rowsClearedTogetherScoreMoreAndRaiseTheLevel() throws Exception {
		game = Phone.toMainMenu(true, false);
		Phone.newGame();
		assertEquals(5, Phone.linesLeft());
		boolean together = false;
		// Repeats until the first level-up has happened and at least one drop has cleared more
		// than one row at once.
		while (game.level == 0 || !together) {
			Phone.press(42);
			Phone.clearBoard(); // what the last figure left above the cleared rows
			int[][] cells = Phone.landingCells();
			int rows = Phone.clearableRows(cells);
			for (int row = 0; row < rows; row++) {
				Phone.fillRow(row, cells);
			}
			int column = game.pieceX + 3;
			// One block sits just above the filled rows; after the clear it must fall by rows to
			// row 0.
			Phone.fillCell(rows, column);
			int lines = game.totalLines;
			int level = game.level;
			Phone.press(42);
			Phone.press(-1);
			Phone.waitFor("the figure to land", () -> game.state == 25);
			int score = game.score;
			Phone.waitFor("the rows to clear", () -> game.totalLines > lines && game.state == 0);
			assertEquals(lines + rows, game.totalLines);
			// Score grows by rows * rows * 2; for example, two rows cleared together add 8.
			assertEquals(score + rows * rows * 2, game.score);
			assertEquals("the block above comes down as many rows", 1, game.board[0][column]);
			assertEquals(0, game.blocks[column].y);
			together |= rows > 1;
			if (level == 0 && game.level == 1) {
				assertEquals(52, game.dropDelay);
				assertEquals(10, Phone.linesLeft());
			}
		}
	}

	@Test
	public void aFirstStartHasTheDefaults() throws Exception {
		game = Phone.toMainMenu(true, false);
		assertTrue(TetrisCanvas.vibrationEnabled && TetrisCanvas.ghostEnabled);
		assertEquals(0, game.bestScore + game.bestLines + game.bestLevel + game.slotSaved);
		assertEquals("no Continue", 0, game.menuScreen.enabledItems[1][4]);
		assertEquals(-1, game.slotLevels[0]);
	}

	/**
	 * Each entry is a row and column pair, row first.
	 */
	private int[][] cells() {
		return Phone.figureCells();
	}

	/**
	 * Starting at colCount means any real cell's column is smaller.
	 */
	private int leftmost() {
		int[][] cells = cells();
		int min = game.colCount;
		for (int i = 0; i < cells.length; i++) {
			min = Math.min(min, cells[i][1]);
		}
		return min;
	}

	private int rightmost() {
		int[][] cells = cells();
		int max = -1;
		for (int i = 0; i < cells.length; i++) {
			max = Math.max(max, cells[i][1]);
		}
		return max;
	}
}
