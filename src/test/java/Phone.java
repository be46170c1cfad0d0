import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Boots the MIDlet in MicroEmulator's headless phone and drives it as a player: keys, touches, menus.
public final class Phone {
	/**
	 * the canvas of the last boot, read by every helper
	 */
	public static TetrisCanvas game;

	// starts the MIDlet; a first start has no record stores
	public static TetrisCanvas boot(boolean firstStart, String... options) throws Exception {
		// a running MIDlet is ended first, so that two never run together
		close();
		if (firstStart) {
			// the file record stores live under this folder, so deleting it gives a first start
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		}
		// the three fixed arguments, then the options, then the MIDlet class last: options.length
		// + 4
		final String[] args = new String[options.length + 4];
		args[0] = "--usesystemclassloader";
		args[1] = "--rms";
		args[2] = "file";
		System.arraycopy(options, 0, args, 3, options.length);
		args[args.length - 1] = "NET_Lizard";
		// the old canvas is kept so that the wait doesn't take the last run's canvas for the new
		// one
		final TetrisCanvas old = NET_Lizard.canvas;
		// the emulator runs on its own thread; this one polls for the canvas
		new Thread(() -> Headless.main(args)).start();
		waitFor("the MIDlet", () -> NET_Lizard.canvas != old && NET_Lizard.canvas != null);
		game = NET_Lizard.canvas;
		return game;
	}

	// boots and answers the audio question, up to the main menu
	public static TetrisCanvas toMainMenu(boolean firstStart, boolean sound) throws Exception {
		boot(firstStart);
		waitForStartLine();
		press(-5);
		waitForAudioQuestion();
		choose(sound ? "On" : "Off");
		waitFor("the main menu", () -> menu() == 1);
		return game;
	}

	// the splash's last stage, which takes a key or a tap
	public static void waitForStartLine() throws Exception {
		waitFor("the start line", () -> game.inSplash && game.splashStage == 4 && game.blinkTimer >= 0 && game.splashFade == 0);
	}

	// the first menu, once the game has loaded
	public static void waitForAudioQuestion() throws Exception {
		// menuWidth > 0 once the menu has been laid out
		waitFor("the audio question", () -> menu() == 0 && game.menuWidth > 0);
	}

	// from the main menu: a new game, up to its first falling figure
	public static void newGame() throws Exception {
		choose("New game");
		waitForPlay();
	}

	// drops the falling figure at once, which scores, and waits for the next one
	public static void dropAFigure() throws Exception {
		press(-1);
		// score > 0 tells that the drop has happened, and state 0 that the next figure falls
		waitFor("the next figure", () -> game.state == 0 && game.score > 0);
	}

	public static void waitForPlay() throws Exception {
		waitFor("a falling figure", () -> game.playing && !game.loading && game.state == 0 && !game.messageBox.visible);
	}

	// ends a running MIDlet the way its loop ends
	public static void close() throws Exception {
		if (game != null && game.activity.isAlive()) {
			game.running = false;
			game.activity.join(10000);
		}
	}

	public static int menu() {
		// -1 before a menu screen exists
		return game.menuScreen == null ? -1 : game.menuScreen.menuId;
	}

	// a press and release, waiting until the game has taken it
	public static void press(int key) throws Exception {
		game.keyPressed(key);
		game.keyReleased(key);
		waitForKeys();
	}

	// waits until the game has taken the key, or the key that a touch gave, and for a frame after it
	private static void waitForKeys() throws Exception {
		// every latch and the key code must be back at rest, or the next press could be taken as
		// held
		waitFor("the key to be taken", () -> game.currentKeyCode == 0 && game.firstPress && !game.fireLatch && !game.poundLatch
				&& !game.rotateLatch && !game.hardDropLatch && !game.cheatKeyLatch);
		nextFrame();
	}

	// waits for a frame to be drawn after the one running now, so that what a key does is done, or for the end
	public static void nextFrame() throws Exception {
		// the flag is cleared first, so that a frame drawn earlier doesn't count
		TetrisCanvas.pointerFrameDone = false;
		waitFor("a frame", () -> TetrisCanvas.pointerFrameDone || !game.running);
	}

	// moves the cursor to the item with this label and chooses it
	public static void choose(String label) throws Exception {
		MenuScreen menu = game.menuScreen;
		int id = menu.menuId;
		int position = 0;
		// item 0 is skipped; position counts shown items only, so with item 2 hidden item 3 is at
		// position 2
		for (int i = 1; i < MenuScreen.texts[id].length; i++) {
			if (menu.enabledItems[id][i] > 0) {
				position++;
			}
			if (MenuScreen.texts[id][i].equals(label)) {
				Assert.assertTrue(label + " is shown", menu.enabledItems[id][i] > 0);
				// at most 20 steps down, so that a cursor that never reaches the item can't hang
				// the test
				for (int moves = 0; menu.menuSelection[id] != position && moves < 20; moves++) {
					press(-2);
				}
				press(-5);
				return;
			}
		}
		Assert.fail(label + " is not in menu " + id);
	}

	// a finger down for a frame at one point, then up
	public static void tap(int x, int y) throws Exception {
		touch(0, x, y);
		touch(2, x, y);
	}

	// hands a touch to the phone's display as its screen does (0 down, 1 a move, 2 up), which passes it to the game
	// between frames, and waits until the game has acted on it
	public static void touch(int kind, int x, int y) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		if (kind == 0) {
			display.pointerPressed(x, y);
		} else if (kind == 1) {
			display.pointerDragged(x, y);
		} else {
			display.pointerReleased(x, y);
		}
		AtomicBoolean taken = new AtomicBoolean();
		// callSerially runs after the touch queued before it, so once it has run the touch is
		// handed over
		display.getDisplay().callSerially(() -> taken.set(true));
		waitFor("the touch to be taken", taken::get);
		nextFrame();
		waitForKeys();
	}

	// waits up to 30 s for a condition, polling
	public static void waitFor(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				// the state in the message tells where the game was stuck
				Assert.fail("timed out waiting for " + what + " menu=" + menu() + " playing=" + game.playing + " loading=" + game.loading + " state=" + game.state + " menuShown=" + game.menuShown + " active=" + game.menuActive + " popup=" + (game.menuScreen != null && game.menuScreen.popupVisible));
			}
			Thread.sleep(5);
		}
	}

	// a full row of blocks, as the game leaves one, without the cells given as {row, col}
	public static void fillRow(int row, int[][] gaps) {
		for (int col = 0; col < game.colCount; col++) {
			if (!contains(gaps, row, col)) {
				fillCell(row, col);
			}
		}
	}

	public static boolean contains(int[][] cells, int row, int col) {
		for (int i = 0; i < cells.length; i++) {
			if (cells[i][0] == row && cells[i][1] == col) {
				return true;
			}
		}
		return false;
	}

	// blocks in every row but for one column, so that no row is full and no figure has room
	public static void fillAllBut(int column) {
		for (int row = 0; row < game.rowCount; row++) {
			for (int col = 0; col < game.colCount; col++) {
				// only the board is written, no drawn blocks, unlike fillCell
				game.board[row][col] = (byte) (col == column ? 0 : 1);
			}
		}
	}

	public static void clearBoard() {
		for (int row = 0; row < game.rowCount; row++) {
			for (int col = 0; col < game.colCount; col++) {
				game.board[row][col] = 0;
				// clears both the board and its drawn blocks, so that no block is left drawn
				game.blocks[row * game.colCount + col].data = 0;
			}
		}
	}

	public static void fillCell(int row, int col) {
		game.board[row][col] = 1;
		// the block is placed at x = col * cellWidth, y = row * cellHeight, so column 3 with 10 px
		// cells gives x = 30
		game.blocks[row * game.colCount + col].set(col * game.cellWidth, row * game.cellHeight, (1 << 16) + 30);
	}

	// the board cells {row, col} of the falling figure if it dropped straight to the floor
	public static int[][] landingCells() {
		int[][] cells = figureCells();
		// the lowest row is moved to row 0, the floor
		int lowest = cells[0][0];
		for (int i = 0; i < cells.length; i++) {
			lowest = Math.min(lowest, cells[i][0]);
		}
		for (int i = 0; i < cells.length; i++) {
			cells[i][0] -= lowest;
		}
		return cells;
	}

	// how many of the bottom rows the figure can fill when they are full but for its landing cells:
	// as many as every column of it reaches down from its top
	public static int clearableRows(int[][] cells) {
		int rows = game.pieceSize;
		for (int i = 0; i < cells.length; i++) {
			int top = 0;
			for (int j = 0; j < cells.length; j++) {
				if (cells[j][1] == cells[i][1]) {
					top = Math.max(top, cells[j][0]);
				}
			}
			rows = Math.min(rows, top + 1);
		}
		return rows;
	}

	// the board cells {row, col} of the falling figure where it is now
	public static int[][] figureCells() {
		// every figure has 4 cells
		int[][] cells = new int[4][];
		int count = 0;
		for (int row = 0; row < game.pieceSize; row++) {
			for (int col = 0; col < game.pieceSize; col++) {
				if (game.currentPiece[row][col] > 0) {
					// figure rows grow downwards and board rows grow upwards, so the row is
					// mirrored round the pivot
					cells[count++] = new int[]{game.pieceY + game.pivotRow - row, game.pieceX - game.pivotCol + col};
				}
			}
		}
		return cells;
	}

	// the lines the level still asks for, as the game screen shows them
	public static int linesLeft() throws Exception {
		return ((Integer) get(game, "levelGoal")).intValue() - ((Integer) get(game, "linesThisLevel")).intValue();
	}

	public static Object get(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	public static Object call(Object owner, String name) {
		try {
			Method method = owner.getClass().getDeclaredMethod(name);
			method.setAccessible(true);
			return method.invoke(owner);
		} catch (Exception ex) {
			// the checked exceptions are wrapped so that this can be called inside a waitFor
			// lambda
			throw new IllegalStateException(ex.toString());
		}
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		// listFiles gives null for a plain file, which is then just deleted
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}
}
