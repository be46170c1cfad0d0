/*
 * Runs a falling-block puzzle game on a MIDP canvas. A background thread in run loops until
 * running is false: it reads key and pointer state, advances either the game state machine
 * (updateGame) or the menu, then repaints and sleeps to pace the frame. Painting goes paint →
 * render → renderScreen, which shows the splash, the menu over a buffered game frame, or drawGame.
 * The board is held twice: board stores occupancy bytes for collision and line clearing, while
 * blocks holds one Block per cell with pixel position and packed color and edge data for drawing
 * and the falling animation. Settings and one saved game per mode are packed into byte buffers and
 * stored through ResourceLoader records. Key and pointer callbacks run on the event thread and
 * only set fields that the loop consumes later.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TetrisCanvas extends BaseCanvas implements Runnable {
	/**
	 * Set once in run from checkAlpha; when false, translucent overlays become solid fills or are
	 * skipped.
	 */
	public static boolean alphaSupported;
	public static int alphaLevels;
	public static int screenHeight;
	/**
	 * Code that the raw key code -7 is rewritten to in keyPressed and pressKey; the constructor
	 * sets it to KEY_POUND.
	 */
	public int poundKeyCode;
	public static String siteUrl;
	public static int screenWidth;
	/**
	 * True from a press until the release has been seen by a finished frame; pointerIn and
	 * pressedIn require it.
	 */
	public static boolean pointerActive;
	/**
	 * Counts soft-drop ticks; every second tick adds one point in updateGame.
	 */
	public int dropCounter;
	/**
	 * Cleared by hideNotify and set again by showNotify; while false the main loop skips all game
	 * work.
	 */
	public boolean active;
	/**
	 * Full-screen image the game frame is drawn into while a menu is shown, so the menu paints
	 * over it.
	 */
	public Image buffer;
	public Image backgroundImage;
	/**
	 * This and the other latches stop a held key from repeating its action; resetLatches clears
	 * them once no key is held.
	 */
	public boolean poundLatch;
	/**
	 * Background grid, 0 drawn as an outline and anything else filled; sized by initBackgroundGrid
	 * and filled from bgPatterns by newBackground.
	 */
	public int[][] bgCells;
	public int bgCellSize;
	public int bgRows;
	public int paletteIndex;
	public int bgCols;
	/**
	 * One row per background color: entry 0 is the loaded color and later entries darken step by
	 * step; paintBackground uses entry n for background row n.
	 */
	public int[][] bgPalette;
	public int[][] bgPatterns;
	/**
	 * False only after startAtLevel; saveGame then stores a mode-1 game only when its level beats
	 * the recorded slot level.
	 */
	public boolean regularStart;
	public int cellHeight;
	public int cellWidth;
	/**
	 * Keys entered so far in the menu cheat code, compared with the three sequences by
	 * matchesCheat.
	 */
	public static int[] cheatBuffer;
	public boolean cheatKeyLatch;
	public int cheatProgress;
	public static final int[] cheatSequence;
	public static final int[] cheatSequence2;
	public static final int[] cheatSequence3;
	public static boolean cheatEnabled;
	public boolean running;
	public int colorCount;
	/**
	 * The quota fields are filled by computeQuotas or cleared, and travel with the saved game
	 * record.
	 */
	private int quota3;
	private int quota0;
	/**
	 * Lines needed to finish the current level, from levelGoalFor; the HUD shows levelGoal minus
	 * linesThisLevel.
	 */
	private int levelGoal;
	private int quota4;
	private int quota2;
	private int quota1;
	/**
	 * Half-brightness copy of each fill color, drawn on the bottom and right edges of a cell.
	 */
	public int[] edgeColors;
	public static boolean menuOnInput;
	public int playTime;
	public boolean softDropLatch;
	public boolean pieceVisible;
	public boolean gameShown;
	public boolean graphicsEnabled;
	public boolean boardVisible;
	public boolean menuShown;
	public boolean ghostVisible;
	public boolean bufferDrawn;
	/**
	 * Counts down from screenHeight/16 by splashSpeed each splash frame; in stage 4 it sets the
	 * fade overlay alpha.
	 */
	public int splashFade;
	public boolean softDropping;
	public int rowCount;
	public int colCount;
	/**
	 * Pixel position of the board; row 0 sits at boardBottom and rows grow upward.
	 */
	public int boardLeft;
	public int boardBottom;
	/**
	 * 4x4 figure of the falling piece; values above 0 are filled cells and 2 marks the pivot.
	 */
	public int[][] currentPiece;
	/**
	 * Pivot cell inside the figure, set by measurePiece; board positions of the piece refer to
	 * this cell.
	 */
	public int pivotCol;
	public int pivotRow;
	/**
	 * Board row the pivot would occupy after landing, from updateGame's ghost search.
	 */
	public int ghostRow;
	public int lockTimer;
	/**
	 * Board column and row of the piece's pivot; row 0 is the bottom line.
	 */
	public int pieceX;
	public int pieceY;
	/**
	 * Index 0 is the falling figure, indices 1 to 4 are the queued previews.
	 */
	public int[] pieceSequence;
	public boolean rotateLatch;
	/**
	 * Row pieces appear at, computed in gameInit from how many rows fit on the screen.
	 */
	public int spawnRow;
	/**
	 * Each preview figure keeps the pivot loadFigure found for it, because measurePiece overwrites
	 * the shared pivot fields on the next load.
	 */
	public int[][] previewA;
	public int[][] previewB;
	public int previewBOffX;
	public int previewBOffY;
	public int[][] previewC;
	public int previewCOffX;
	public int previewCOffY;
	public int[][] previewD;
	public int previewDOffX;
	public int previewDOffY;
	public int previewAOffX;
	public int previewAOffY;
	public int[][] rotatedPiece;
	public int pieceSize;
	/**
	 * First row and column of the figure holding a cell; the drawing and collision loops start
	 * there.
	 */
	public int minCol;
	public int minRow;
	public int[][] transposed;
	/**
	 * Color index per figure index, assigned in runs by loadFigures and loadLevel.
	 */
	public int[] colorIndices;
	public int figureCount;
	/**
	 * Four rows by 100 bytes; figure n occupies columns n*pieceSize to n*pieceSize+3.
	 */
	public byte[][] figureData;
	public boolean fireLatch;
	/**
	 * Set when a key press is synthesized from touch; the loop then releases that key after one
	 * frame.
	 */
	public static boolean keyReleasePending;
	public Graphics bufferGraphics;
	public TextRenderer textRenderer;
	public byte slotSaved;
	public byte difficulty;
	public static boolean ghostEnabled;
	public byte speed;
	public byte controlMode;
	public byte menuOption;
	public int level;
	/**
	 * Two bytes per cell (edges, color) followed by score, level, quotas, bonus color, delay and
	 * counters, in the order saveGame writes.
	 */
	public byte[] saveBuffer;
	/**
	 * State the machine moves to once the current transitional state is done.
	 */
	public int nextState;
	public boolean paused;
	public boolean playing = false;
	public int[] slotUsed;
	public int score;
	/**
	 * Only bytes 0 to 13 and 49 to 55 are read or written by loadSettings and saveSettings.
	 */
	public byte[] settingsBuffer;
	public byte[] slotLevels;
	public static boolean soundEnabled;
	/**
	 * Gravity setting; the drop interval is dropDelay times 10 ms, so 20 gives a row every 200 ms.
	 */
	public int dropDelay;
	/**
	 * Game state code handled in updateGame; 0 means a piece is falling under player control.
	 */
	public int state;
	public int gameSeconds;
	public static int loadingDelay;
	public int totalLines;
	public int gameMode;
	public static boolean vibrationEnabled;
	public long frameTime;
	/**
	 * Six values per sprite; columns 0 and 1 are the frame width and height used by drawSprite.
	 */
	public int[][] spriteSizes;
	public Image[] spriteImages;
	public int bottomMargin;
	public int topMargin;
	public boolean spritesInitialized;
	public boolean newRecord;
	/**
	 * Board row indices cleared in the last lock, in ascending order, counted by clearedCount.
	 */
	public int[] clearedRows;
	public int clearedCount;
	/**
	 * Counts down from 4 in 50 ms steps after a clear; odd values highlight the cleared rows.
	 */
	public int flashTimer;
	public static boolean inGame;
	public boolean singleKey;
	public boolean repeatKey;
	public int currentKeyCode;
	public int lastKeyCode;
	public boolean keyDown;
	public boolean keyProcessed;
	public boolean releaseDeferred;
	/**
	 * Sounds with this index or higher play only when forced.
	 */
	public static int soundLimit;
	public static int minBlockSize;
	public int secondsCounter;
	/**
	 * Cached drawing of the settled board, redrawn only when boardDirty is set.
	 */
	public Image boardImage;
	public boolean boardDirty;
	public boolean freshGame;
	/**
	 * Occupancy per cell, row 0 at the bottom; any value above 0 blocks movement.
	 */
	public byte[][] board;
	private int clearedLines;
	private int bonusCount;
	private int bonusColorIndex;
	public Image splashImage;
	/**
	 * Loading bar length with 8 fraction bits.
	 */
	public int progress;
	public int progressWidth;
	public Image loadingImage;
	public String splashText;
	public Image titleImage;
	/**
	 * 0 while the title drops to titleBounceY, 1 while it rises to titleRestY, 2 once it rests.
	 */
	public int titleStage;
	public int titleBounceY;
	public int titleRestY;
	public int titleX;
	public int titleOffset;
	public int titleY;
	/**
	 * -1 disables the splash prompt; otherwise it grows by 16 per frame and the prompt shows while
	 * it is above 128.
	 */
	public int blinkTimer;
	public int splashStage;
	public int splashOffset;
	public int splashSpeed;
	public boolean gameOver;
	public int[] fillColors;
	public MenuScreen menuScreen;
	public boolean menuActive;
	public static boolean hidden;
	public int menuHeight;
	public int menuWidth;
	public static boolean firstRun = true;
	public boolean firstPress;
	public boolean landing;
	public int bgColorCount;
	public int shadeSteps;
	public int spriteCount;
	public int specialLevel;
	public int blockCount;
	/**
	 * One Block per board cell at index row*colCount+col, moved and swapped during clears.
	 */
	public Block[] blocks;
	/**
	 * Set after each rendered frame; a release arriving after that ends the pointer at once
	 * instead of being queued.
	 */
	public static boolean pointerFrameDone;
	public static boolean hasUrl;
	public MessageBox messageBox;
	public int loadProgress;
	public static boolean messagesEnabled;
	/**
	 * Set during a tick when lines clear, so one sound plays at the end of updateGame.
	 */
	public boolean clearedThisTick;
	public boolean loading;
	public boolean inSplash;
	public boolean lockRequested;
	public static boolean introEnabled = true;
	public static boolean pointerDown;
	public static boolean pointerJustPressed;
	public static boolean pointerJustReleased;
	public Image pauseIcon;
	public int frameDuration;
	public int bestLevel;
	public int bestLines;
	public int bestScore;
	public static boolean pointerReleaseQueued;
	public String[] messageLines;
	public Image backBuffer;
	/**
	 * -1 until the first paint decides; 0 draws directly, 1 draws through backBuffer.
	 */
	public int bufferMode;
	public int secondTimer;
	public static boolean deviceFlag;
	/**
	 * Accumulated correction that keeps pointerY inside the screen; it persists across events.
	 */
	public static int pointerOffsetY;
	/**
	 * 0 normal, 1 after hideNotify, 2 after showNotify; the next input at 2 restarts the music and
	 * resets it to 0.
	 */
	public static int resumeState;
	public int fallStep;
	public int fallStepY;
	public boolean notStarted;
	public boolean hardDrop;
	public boolean hardDropLatch;
	public boolean cheatArmed;
	public int[] cheatTaps;
	public boolean pointerUp;
	public Thread activity;
	public static long pressTime;
	public static long releaseTime;
	public int fallTimer;
	public int flashTick;
	public int dropTimer;
	public int dropInterval;
	private int linesThisLevel;
	/**
	 * Frames a downward swipe survives without further downward motion.
	 */
	public int swipeHold;
	public boolean swipeDown;
	/**
	 * Pointer movement not yet turned into moves or soft drops.
	 */
	public int dragX;
	public int dragY;
	public int lastPointerX;
	public int lastPointerY;
	public static boolean vibrateRequested;
	public static boolean touchScreen;
	/**
	 * Cached device check, -1 until isOldDevice first runs.
	 */
	public int oldDeviceFlag;
	/**
	 * Cached result of checkAlpha, -1 until tested.
	 */
	public int alphaState;
	public boolean vibrateMedium;
	public boolean vibrateSoft;
	public boolean vibrateTap;
	public boolean vibrateLong;
	public static int pointerX;
	public static int pressX;
	public static int pointerY;
	public static int pressY;
	public int maxLevel;
	public boolean soundAvailable;
	public static boolean demoMode;
	public static boolean purchasePending;

	static {
		messagesEnabled = true;
		loadingDelay = 250;
		cheatEnabled = false;
		minBlockSize = 32;
		resumeState = 0;
		hidden = false;
		inGame = false;
		alphaSupported = false;
		deviceFlag = false;
		// Each cheat code is five key codes; handleKey substitutes -7 for the pound key while menu
		// 7 is open, so each code is pound, three equal digits, then 5.
		cheatSequence = new int[]{-7, '2', '2', '2', '5'};
		cheatSequence2 = new int[]{-7, '7', '7', '7', '5'};
		cheatSequence3 = new int[]{-7, '1', '1', '1', '5'};
		cheatBuffer = new int[6];
		menuOnInput = false;
		hasUrl = false;
		soundLimit = 5;
		pointerActive = false;
		pointerFrameDone = false;
		pointerReleaseQueued = false;
		pointerJustPressed = false;
		pointerJustReleased = false;
		pointerDown = false;
	}

	/**
	 * Only resets fields and creates the loop thread; start() runs the thread, and run and
	 * gameInit load resources later.
	 */
	public TetrisCanvas() {
		gameShown = false;
		menuShown = false;
		menuActive = false;
		bufferMode = -1;
		backBuffer = null;
		bufferGraphics = null;
		notStarted = true;
		alphaState = -1;
		active = true;
		running = true;
		poundLatch = false;
		cheatProgress = 0;
		cheatKeyLatch = false;
		softDropLatch = false;
		poundKeyCode = KEY_POUND;
		repeatKey = false;
		singleKey = false;
		currentKeyCode = 0;
		keyProcessed = true;
		releaseDeferred = false;
		dropTimer = 0;
		dropInterval = 8;
		spriteCount = 0;
		specialLevel = 0;
		flashTick = 0;
		fallTimer = 0;
		secondTimer = 0;
		frameDuration = 0;
		dropCounter = 0;
		lockTimer = 0;
		landing = false;
		loadProgress = 0;
		boardDirty = true;
		oldDeviceFlag = -1;
		pointerUp = false;
		cheatArmed = false;
		cheatTaps = new int[10];
		splashOffset = 0;
		inSplash = false;
		// Screen size is cached in statics; the layout code reads these rather than calling
		// getWidth again.
		screenWidth = getWidth();
		screenHeight = getHeight();
		activity = new Thread(this);
	}

	// repaints the screen and keeps a frame at no less than 47 ms
	private final void repaintAndWait() {
		long start = System.currentTimeMillis();
		// While hidden nothing is painted and the loop idles for 77 ms instead.
		if (hidden) {
			try {
				Thread.sleep(77L);
				return;
			} catch (Exception ex) {
				return;
			}
		}
		repaint();
		serviceRepaints();
		// Elapsed time includes the blocking serviceRepaints, so a 30 ms paint is followed by 17
		// ms of sleep and a 60 ms paint by none.
		long elapsed = System.currentTimeMillis() - start;
		long frame = 47L;
		if (elapsed < frame) {
			try {
				Thread.sleep(frame - elapsed);
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}

	/**
	 * Switches from the menu to play after setupGame: showIntro replaces the state with 7 followed
	 * by 9, and loading makes drawGame show the progress screen first.
	 */
	private void beginGame() {
		menuScreen.active = false;
		loading = true;
		showIntro();
		playing = true;
		gameShown = true;
		menuActive = false;
		menuShown = false;
		inGame = true;
	}

	/**
	 * Compares the first length entries of code with cheatBuffer; a length of 0 matches any code.
	 */
	private static boolean matchesCheat(int[] code, int length) {
		for (int i = 0; i < length; i++) {
			if (code[i] != cheatBuffer[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Called by the loop once no key is held, so each latched action can fire again on the next
	 * press.
	 */
	public final void resetLatches() {
		rotateLatch = false;
		softDropping = false;
		softDropLatch = false;
		hardDropLatch = false;
		poundLatch = false;
		fireLatch = false;
		cheatKeyLatch = false;
	}

	// compares two characters, optionally ignoring Latin and Cyrillic case
	private static boolean charsEqual(char first, char second, boolean ignoreCase) {
		if (first == second) {
			return true;
		}
		if (ignoreCase) {
			// 65 and 97 are the codes of A and a, so the test pairs letters by their alphabet
			// position.
			if (first >= 'A' && first <= 'Z' && second >= 'a' && second <= 'z' && first - 65 == second - 97) {
				return true;
			}
			if (first >= 'a' && first <= 'z' && second >= 'A' && second <= 'Z' && first - 97 == second - 65) {
				return true;
			}
			// 1040 and 1072 are the codes of the two characters in the range tests, covering the
			// 32 basic Cyrillic letters only.
			if (first >= '\u0410' && first <= '\u042f' && second >= '\u0430' && second <= '\u044f' && first - 1040 == second - 1072) {
				return true;
			}
			if (first >= '\u0430' && first <= '\u044f' && second >= '\u0410' && second <= '\u042f' && first - 1072 == second - 1040) {
				return true;
			}
		}
		return false;
	}

	private final void initBackgroundGrid() {
		// One extra row and column cover the remainder when the screen is not a multiple of
		// bgCellSize, e.g. 240/18 gives 13+1 = 14 columns.
		bgRows = screenHeight / bgCellSize + 1;
		bgCols = screenWidth / bgCellSize + 1;
		bgCells = new int[bgRows][bgCols];
	}

	/**
	 * Draws a preview figure near (x, y): it counts the rows and columns that hold cells, then
	 * shifts the figure by half its spare width and by pivot-dependent amounts so different shapes
	 * line up in the side column.
	 */
	private final void drawPreview(Graphics graphics, int[][] figure, int index, int x, int y, int pivotX, int pivotY) {
		int usedCols = 0;
		int usedRows = 0;
		boolean rowFound = false;
		boolean colFound = false;
		// Row i and column i are scanned in the same loop, so usedRows counts non-empty rows and
		// usedCols non-empty columns.
		for (int i = 0; i < pieceSize; i++) {
			for (int j = 0; j < pieceSize; j++) {
				if (figure[i][j] > 0 && !rowFound) {
					rowFound = true;
					usedRows++;
				}
				if (figure[j][i] > 0 && !colFound) {
					colFound = true;
					usedCols++;
				}
			}
			colFound = false;
			rowFound = false;
		}
		int offsetY = 0;
		if (pivotY == 0) {
			if (usedRows == 3) {
				offsetY = -cellHeight;
			}
			if (usedRows == 2) {
				offsetY = -(cellHeight >> 1);
			}
		} else if (pivotY > 0) {
			if (pivotY > 1 && usedRows == 3) {
				offsetY = cellHeight;
			}
			if (usedRows == 2) {
				offsetY = cellHeight >> 1;
			}
			if (usedRows == 4) {
				offsetY = (cellHeight >> 1) + (cellHeight >> 2);
			}
		}
		// Centres by half the used width: with 3 used columns and cellWidth 12, offsetX = -(2*12
		// >> 1) = -12.
		int offsetX = -((usedCols - 1) * cellWidth >> 1);
		if (pivotX == 2) {
			offsetX -= cellWidth;
		}
		if (pivotX == 0 && usedCols == 3) {
			offsetX += cellWidth;
		}
		if (pivotX == 0 && usedCols == 1) {
			offsetX += cellWidth;
		}
		int color = colorIndices[index];
		for (int row = pieceSize - 1; row >= 0; row--) {
			for (int col = pieceSize - 1; col >= 0; col--) {
				if (figure[row][col] > 0) {
					int cellX = x + offsetX + (pivotX + col) * cellWidth;
					// Rows above the pivot (smaller index) get smaller y, so the figure is drawn
					// upward from its pivot.
					int cellY = y + offsetY - (pivotY - row) * cellHeight;
					int above = 0;
					// A neighbour outside the 4x4 array throws and stays 0, so cells on the
					// figure's border get an edge line.
					try {
						above = figure[row - 1][col];
					} catch (Exception ex) {}
					int below = 0;
					try {
						below = figure[row + 1][col];
					} catch (Exception ex) {}
					int left = 0;
					try {
						left = figure[row][col - 1];
					} catch (Exception ex) {}
					int right = 0;
					try {
						right = figure[row][col + 1];
					} catch (Exception ex) {}
					// packCell followed by unpackLow yields just the edge flags for this cell.
					drawCell(graphics, cellX, cellY, unpackLow(packCell(color, above, below, left, right)), color);
				}
			}
		}
	}

	public final void paintBackground(Graphics graphics, boolean redraw) {
		// With redraw it paints gradient rows and the cell grid, as newBackground does into
		// backgroundImage; otherwise it copies backgroundImage, which newBackground must have
		// created.
		if (redraw) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			for (int row = 0; row < bgRows; row++) {
				graphics.setColor(bgPalette[paletteIndex][row]);
				// Background row 0 is at the bottom: its top is screenHeight - bgCellSize, each
				// later row one cell higher.
				graphics.fillRect(0, screenHeight - bgCellSize - row * bgCellSize, screenWidth, bgCellSize);
				// Grid cells use palette entry 0, outlined where bgCells is 0 and filled
				// otherwise.
				graphics.setColor(bgPalette[paletteIndex][0]);
				for (int col = 0; col < bgCols; col++) {
					if (bgCells[row][col] == 0) {
						graphics.drawRect(bgCellSize * col, screenHeight - bgCellSize - row * bgCellSize, bgCellSize, bgCellSize);
					} else {
						graphics.fillRect(bgCellSize * col, screenHeight - bgCellSize - row * bgCellSize, bgCellSize, bgCellSize);
					}
				}
			}
			return;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(backgroundImage, 0, 0, 20);
	}

	// edge bits: 2 top, 4 bottom, 8 left, 16 right
	private void drawCellEdges(Graphics graphics, int x, int y, int edges, int color, boolean filled, int lightColor,
			int darkColor) {
		// Filled cells use fillColors with a white highlight and the edgeColors shadow;
		// outline-only cells, as drawn for the ghost, use the two colors the caller passes.
		if (filled) {
			graphics.setColor(fillColors[color]);
			graphics.fillRect(x, y, cellWidth, cellHeight);
		}
		int light = 16777215;
		int dark = edgeColors[color];
		if (!filled) {
			light = lightColor;
			dark = darkColor;
		}
		// Light top and left edges with dark bottom and right edges give each cell a raised look.
		if ((edges & 2) != 0) {
			graphics.setColor(light);
			graphics.drawLine(x, y, x + cellWidth - 1, y);
		}
		if ((edges & 8) != 0) {
			graphics.setColor(light);
			graphics.drawLine(x, y, x, y + cellHeight - 1);
		}
		if ((edges & 4) != 0) {
			graphics.setColor(dark);
			graphics.drawLine(x, y + cellHeight - 1, x + cellWidth - 1, y + cellHeight - 1);
		}
		if ((edges & 0x10) != 0) {
			graphics.setColor(dark);
			graphics.drawLine(x + cellWidth - 1, y, x + cellWidth - 1, y + cellHeight - 1);
		}
	}

	private void drawCell(Graphics graphics, int x, int y, int edges, int color) {
		drawCellEdges(graphics, x, y, edges, color, true, 0, 0);
	}

	private void drawPiece(Graphics graphics) {
		// Nothing is drawn while cleared rows flash or in states 3, 4 and 30, when no piece is
		// under control.
		if (flashTimer <= 0 && state != 4 && state != 3 && state != 30) {
			if (pieceVisible) {
				// The ghost is drawn first so the piece covers it where they overlap.
				if (ghostVisible && ghostEnabled) {
					for (int row = minRow; row < pieceSize; row++) {
						for (int col = minCol; col < pieceSize; col++) {
							if (currentPiece[row][col] > 0) {
								int cellX = boardLeft + (pieceX - pivotCol + col) * cellWidth;
								// Same layout as the piece below, but anchored at ghostRow instead
								// of pieceY.
								int cellY = boardBottom - (ghostRow + (pivotRow - row)) * cellHeight;
								int color = colorIndices[pieceSequence[0]];
								int above = 0;
								try {
									above = currentPiece[row - 1][col];
								} catch (Exception ex) {}
								int below = 0;
								try {
									below = currentPiece[row + 1][col];
								} catch (Exception ex) {}
								int left = 0;
								try {
									left = currentPiece[row][col - 1];
								} catch (Exception ex) {}
								int right = 0;
								try {
									right = currentPiece[row][col + 1];
								} catch (Exception ex) {}
								int packed = packCell(color, above, below, left, right);
								drawCellEdges(graphics, cellX, cellY, unpackLow(packed), unpackHigh(packed), false,
										bgPalette[paletteIndex][0], bgPalette[paletteIndex][2]);
							}
						}
					}
				}
				for (int row = minRow; row < pieceSize; row++) {
					for (int col = minCol; col < pieceSize; col++) {
						if (currentPiece[row][col] > 0) {
							int cellX = boardLeft + (pieceX - pivotCol + col) * cellWidth;
							int cellY = boardBottom - (pieceY + pivotRow - row) * cellHeight;
							int color = colorIndices[pieceSequence[0]];
							int above = 0;
							try {
								above = currentPiece[row - 1][col];
							} catch (Exception ex) {}
							int below = 0;
							try {
								below = currentPiece[row + 1][col];
							} catch (Exception ex) {}
							int left = 0;
							try {
								left = currentPiece[row][col - 1];
							} catch (Exception ex) {}
							int right = 0;
							try {
								right = currentPiece[row][col + 1];
							} catch (Exception ex) {}
							int packed = packCell(color, above, below, left, right);
							drawCell(graphics, cellX, cellY, unpackLow(packed), unpackHigh(packed));
						}
					}
				}
				// While a piece is shown, a tap anywhere acts as key 5, which rotates in state 0.
				if (tapped(0, 0, screenWidth, screenHeight)) {
					pressKey(KEY_NUM5);
				}
				return;
			}
			return;
		}
	}

	public final void drawSprite(Graphics graphics, int x, int y, int frameX, int frameY, int sprite) {
		// Clips to one frame and shifts the sheet so frame (frameX, frameY) lands at (x, y);
		// anchor 20 is TOP|LEFT.
		graphics.setClip(x, y, spriteSizes[sprite][0], spriteSizes[sprite][1]);
		graphics.drawImage(spriteImages[sprite], x - frameX * spriteSizes[sprite][0], y - frameY * spriteSizes[sprite][1], 20);
	}

	private void drawBoard(Graphics graphics, int x, int y) {
		// Draws from blocks rather than board so animated positions are used; y minus block.y
		// because board pixels grow upward.
		for (int row = 0; row < rowCount; row++) {
			for (int col = 0; col < colCount; col++) {
				int index = row * colCount + col;
				if (blocks[index].data > 0) {
					int data = blocks[index].data;
					// The high half of the data holds the color index plus one so that zero data
					// means empty; one is taken off to index fillColors.
					drawCell(graphics, x + blocks[index].x, y - blocks[index].y, unpackLow(data), unpackHigh(data) - 1);
				}
			}
		}
	}

	private boolean drawSplash(Graphics graphics) {
		// Returns false once the splash is over; while inSplash, renderScreen draws only this.
		if (!inSplash) {
			return false;
		}
		try {
			if (splashImage != null) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(splashImage, (screenWidth >> 1) - (splashImage.getWidth() >> 1),
						(screenHeight >> 1) - (splashImage.getHeight() >> 1) + splashOffset, 20);
				if (splashOffset != 0) {
					// The image slides up by splashSpeed pixels per frame until its offset reaches
					// 0.
					splashOffset -= splashSpeed;
					if (splashOffset <= 0) {
						splashOffset = 0;
					}
				}
				if (splashFade != 0) {
					splashFade -= splashSpeed;
					if (splashFade <= 0) {
						splashFade = 0;
					}
				}
				if (splashStage <= 4) {
					int alpha = 0;
					if (splashStage == 2) {
						// The black overlay fades as the image settles: with screenHeight 320,
						// offset 20 gives alpha 255 and offset 10 gives 127.
						alpha = 255 * splashOffset / (screenHeight >> 4);
					}
					if (splashStage == 4) {
						alpha = 255 * splashFade / (screenHeight >> 4);
					}
					if (alphaSupported && alpha > 0) {
						fillAlphaRect(graphics, (screenWidth >> 1) - (splashImage.getWidth() >> 1),
								(screenHeight >> 1) - (splashImage.getHeight() >> 1) + splashOffset,
								splashImage.getWidth(), splashImage.getHeight(), 0, alpha);
					}
				}
				if (loadingImage != null) {
					if (splashStage < 4 && splashOffset == 0 && splashFade == 0) {
						int barY = (screenHeight >> 1) + (screenHeight >> 2) + (screenHeight >> 3);
						graphics.drawImage(loadingImage, screenWidth - loadingImage.getWidth() >> 1,
								barY - (loadingImage.getHeight() << 1), 6);
						graphics.setColor(16777215);
						// The bar adds progressWidth/32 per frame in 8-bit fixed point, so it
						// fills in 32 frames; once full it advances splashStage so loadSplash runs
						// stage 3.
						if (progress >= progressWidth << 8) {
							splashStage++;
							progress = progressWidth << 8;
						}
						graphics.fillRect((screenWidth >> 1) - (progressWidth >> 1), barY, progress >> 8, 2);
						progress += progressWidth << 8 >> 5;
					}
				} else if (splashStage < 3 && splashOffset == 0 && splashFade == 0) {
					splashStage++;
				}
			}
			if (splashFade == 0) {
				if (titleImage != null) {
					graphics.drawImage(titleImage, titleX, titleY, 17);
				}
				if (titleImage != null) {
					// The title first steps toward the centre by a sixteenth of its width (at
					// least 2), then drops to titleBounceY and rises back to titleRestY one pixel
					// per frame faster.
					if (titleX != screenWidth >> 1) {
						int step;
						if ((step = titleImage.getWidth() >> 4) < 2) {
							step = 2;
						}
						titleX -= step;
						if (titleX <= screenWidth >> 1) {
							titleX = screenWidth >> 1;
						}
					} else if (titleImage != null) {
						int step;
						if ((step = titleImage.getHeight() >> 2) < 2) {
							step = 2;
						}
						if (titleStage == 0) {
							if (titleY < titleBounceY) {
								titleY += step;
								if (titleY >= titleBounceY) {
									titleY = titleBounceY;
									titleStage++;
								}
							}
						} else if (titleStage == 1) {
							step++;
							if (titleY > titleRestY) {
								titleY -= step;
								if (titleY <= titleRestY) {
									titleY = titleRestY;
									titleStage++;
								}
							}
						}
					}
				}
				// The prompt blinks: blinkTimer rises by 16 per frame, the text shows for values
				// 144 to 256, then 256 is taken off, giving about 8 frames on and 8 off.
				if (blinkTimer >= 0 && splashFade == 0 && titleStage > 0) {
					blinkTimer += 16;
					if (blinkTimer > 128) {
						int boxHeight = textRenderer.getHeight() + (textRenderer.getHeight() >> 1);
						if (alphaSupported) {
							fillAlphaRect(graphics, 0, (screenHeight >> 1) - (boxHeight >> 1), screenWidth, boxHeight, 0, 128);
						} else {
							graphics.setColor(4473924);
							graphics.fillRect(0, (screenHeight >> 1) - (boxHeight >> 1), screenWidth, boxHeight);
						}
						textRenderer.drawString(graphics, splashText, screenWidth >> 1, screenHeight >> 1, 3);
						if (blinkTimer > 256) {
							blinkTimer -= 256;
						}
					}
					// A tap acts as key 5, the key handleKey accepts to leave the splash.
					if (tapped(0, 0, screenWidth, screenHeight)) {
						pressKey(KEY_NUM5);
						keyReleasePending = true;
						requestVibration();
					}
				}
			}
		} catch (Exception ex) {}
		return true;
	}

	private final void dropBlock(int col, int row, int rows) {
		// Passes a pixel distance of rows cells to the block; clearLines gives negative row
		// counts.
		blocks[row * colCount + col].drop(cellHeight * rows);
	}

	// finds the pivot cell (value 2) and the first used row and column
	private final void measurePiece(int[][] figure) {
		// All four results stay 0 when the figure has no pivot cell or no cells.
		pivotCol = 0;
		pivotRow = 0;
		minCol = 0;
		minRow = 0;
		boolean pivotFound = false;
		for (int row = 0; row < pieceSize; row++) {
			for (int col = 0; col < pieceSize; col++) {
				if (figure[row][col] == 2) {
					pivotCol = col;
					pivotRow = row;
					pivotFound = true;
					break;
				}
			}
			if (pivotFound) {
				break;
			}
		}
		boolean rowFound = false;
		for (int row = 0; row < pieceSize; row++) {
			for (int col = 0; col < pieceSize; col++) {
				if (figure[row][col] > 0) {
					minRow = row;
					rowFound = true;
					break;
				}
			}
			if (rowFound) {
				break;
			}
		}
		boolean colFound = false;
		// Scanning column by column makes minCol the leftmost column that holds any cell.
		for (int col = 0; col < pieceSize; col++) {
			for (int row = 0; row < pieceSize; row++) {
				if (figure[row][col] > 0) {
					minCol = col;
					colFound = true;
					break;
				}
			}
			if (colFound) {
				return;
			}
		}
	}

	private final boolean collides(int[][] figure, int x, int y) {
		// Maps each filled cell to the board: column x - pivotCol + col, row y - (row - pivotRow),
		// since figure rows grow downward. For pivot (1,1), cell (2,1) at x 5, y 10 lands on
		// column 6, row 10.
		for (int row = minRow; row < pieceSize; row++) {
			for (int col = minCol; col < pieceSize; col++) {
				if (figure[row][col] > 0) {
					int boardCol = x - pivotCol + col;
					int boardRow;
					// Below row 0 or outside the columns counts as a collision, while cells above
					// the top row do not, so a piece may stick out above the board.
					if ((boardRow = y - row + pivotRow) < 0 || boardCol < 0 || boardCol >= colCount) {
						return true;
					}
					if (boardRow >= 0 && boardRow < rowCount && board[boardRow][boardCol] > 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private final void moveLeft() {
		// The piece moves only when the shifted figure fits, and the ghost row is recomputed.
		if (!collides(currentPiece, pieceX - 1, pieceY)) {
			pieceX--;
			updateGhost();
		}
	}

	private final void moveRight() {
		if (!collides(currentPiece, pieceX + 1, pieceY)) {
			pieceX++;
			updateGhost();
		}
	}

	private final void nextPiece() {
		// Shifts the queue, draws a new last figure that differs from the one before it, and loads
		// the four previews and then the falling piece.
		for (int i = 0; i < 4; i++) {
			pieceSequence[i] = pieceSequence[i + 1];
		}
		do {
			pieceSequence[4] = ResourceLoader.random(figureCount);
		} while (pieceSequence[4] == pieceSequence[3]);
		// Keeps the drawn index inside the figure range.
		if (pieceSequence[4] >= figureCount) {
			pieceSequence[4] = 0;
		}
		// loadFigure resets the shared pivot fields, so each preview's pivot is copied right after
		// its load, and the falling piece is loaded last so its pivot and bounds stay set.
		loadFigure(pieceSequence[1], previewA);
		previewAOffX = pivotCol;
		previewAOffY = pivotRow;
		loadFigure(pieceSequence[2], previewB);
		previewBOffX = pivotCol;
		previewBOffY = pivotRow;
		loadFigure(pieceSequence[3], previewC);
		previewCOffX = pivotCol;
		previewCOffY = pivotRow;
		loadFigure(pieceSequence[4], previewD);
		previewDOffX = pivotCol;
		previewDOffY = pivotRow;
		loadFigure(pieceSequence[0], currentPiece);
		// Spawns at column 5 of 10; a pivot below the top row starts one row lower, and figure 1
		// starts one row higher.
		pieceX = 5;
		pieceY = spawnRow - 1;
		if (pivotRow > 0) {
			pieceY = spawnRow - 2;
		}
		if (pieceSequence[0] == 1) {
			pieceY = spawnRow;
		}
		updateGhost();
		rotateLatch = false;
		softDropping = false;
		// A piece that cannot spawn ends the game through state 5.
		if (collides(currentPiece, pieceX, pieceY)) {
			state = 5;
			return;
		}
		state = 0;
		pieceVisible = true;
	}

	private final void lockPiece(int x, int y) {
		// Board bytes store the color index plus one so that 0 stays empty.
		int color = colorIndices[pieceSequence[0]] + 1;
		for (int row = minRow; row < pieceSize; row++) {
			for (int col = minCol; col < pieceSize; col++) {
				if (currentPiece[row][col] > 0) {
					int above = 0;
					try {
						above = currentPiece[row - 1][col];
					} catch (Exception ex) {}
					int below = 0;
					try {
						below = currentPiece[row + 1][col];
					} catch (Exception ex) {}
					int left = 0;
					try {
						left = currentPiece[row][col - 1];
					} catch (Exception ex) {}
					int right = 0;
					try {
						right = currentPiece[row][col + 1];
					} catch (Exception ex) {}
					int packed = packCell(color, above, below, left, right);
					int boardCol = x - pivotCol + col;
					int boardRow;
					// Cells at or above rowCount are dropped; the rest go into both board and
					// blocks with their edge flags.
					if ((boardRow = y + pivotRow - row) < rowCount) {
						board[boardRow][boardCol] = (byte) (colorIndices[pieceSequence[0]] + 1);
						blocks[boardRow * colCount + boardCol].set(boardCol * cellWidth, boardRow * cellHeight, packed);
					}
				}
			}
		}
		// Forces drawGame to redraw the cached board image.
		boardDirty = true;
	}

	private final void rotate() {
		// In modes 0 and 1 figure 0 never rotates; in mode 2 figure figureCount-6 does not; other
		// figures rotate.
		if (gameMode != 0 && gameMode != 1) {
			if (gameMode == 2 && pieceSequence[0] == figureCount - 6) {
				return;
			}
		} else if (pieceSequence[0] == 0) {
			return;
		}
		rotatePiece();
		updateGhost();
	}

	private final void loadFigure(int index, int[][] figure) {
		// Figure index selects a 4-column block of figureData; measurePiece then sets the pivot
		// and bounds for the copied figure.
		int offset = index * pieceSize;
		for (int row = 0; row < pieceSize; row++) {
			for (int col = 0; col < pieceSize; col++) {
				figure[row][col] = figureData[row][col + offset];
			}
		}
		measurePiece(figure);
	}

	// finds the row where the falling piece would land
	private final void updateGhost() {
		if (!ghostEnabled) {
			return;
		}
		ghostRow = 0;
		try {
			// Scans down from the piece's row; the first colliding row means the landing row is
			// one above, and row -1 always collides through the bounds check in collides.
			for (int row = pieceY; row >= 0; row--) {
				if (collides(currentPiece, pieceX, row)) {
					ghostRow = row + 1;
					return;
				}
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private void resetSettings() {
		// Defaults used when no settings record exists; a slot level of -1 marks a slot with no
		// recorded level.
		controlMode = 0;
		speed = 1;
		for (int i = 0; i < 3; i++) {
			slotUsed[i] = 0;
			slotLevels[i] = -1;
			level = 0;
			score = 0;
		}
		difficulty = 1;
		menuOption = 1;
		vibrationEnabled = true;
		ghostEnabled = true;
		bestLevel = 0;
		bestScore = 0;
		bestLines = 0;
		slotSaved = 0;
		secondsCounter = 0;
		gameSeconds = 0;
	}

	public final void stopGame() {
		playing = false;
		gameShown = false;
		menuShown = false;
		// Clearing running ends the loop in run, which saves settings and exits.
		running = false;
	}

	private final void gameInit() {
		// One-time setup after the splash: sprites, cell size, images, colors, board and blocks,
		// buffers, settings and menus, then the number of board rows that fit on screen.
		try {
			loadSprites();
			int size = screenWidth;
			if (screenHeight < size) {
				size = screenHeight;
			}
			// Cells are a sixteenth of the shorter side less a quarter: 240 gives 15 - 3 = 12, and
			// screens narrower than 176 lose one more pixel.
			cellWidth = size >> 4;
			cellWidth -= cellWidth >> 2;
			if (screenWidth < 176) {
				cellWidth--;
			}
			// Large tall screens get bigger cells: 360x640 gives 17 first, then 22 - 2 + 1 = 21.
			if (screenWidth >= 360 && screenHeight >= 360 && screenHeight > screenWidth) {
				cellWidth = (size >> 4) - (cellWidth >> 3) + 1;
			}
			cellHeight = cellWidth;
			// Background cells are one and a half board cells.
			bgCellSize = cellWidth + (cellWidth >> 1);
			fallStepY = cellWidth;
			fallStep = cellWidth;
			topMargin = textRenderer.getHeight() + 2;
			bottomMargin = cellHeight >> 1;
			buffer = Image.createImage(screenWidth, screenHeight);
			loadColors();
			loadBackgroundFigures();
			initBackgroundGrid();
			initBoard();
			blockCount = colCount * rowCount;
			blocks = new Block[blockCount];
			for (int i = 0; i < blockCount; i++) {
				blocks[i] = new Block();
			}
			slotLevels = new byte[3];
			settingsBuffer = new byte[827];
			// Two bytes per cell plus room for the 16 bytes of statistics that saveGame appends.
			saveBuffer = new byte[25 + colCount * rowCount * 2];
			slotUsed = new int[3];
			clearedRows = new int[rowCount];
			flashTimer = 0;
			loadSettings(true);
			clearKeyStates();
			menuScreen = new MenuScreen();
			menuScreen.init(this);
			messageBox = new MessageBox();
			messageBox.init(this);
			boardBottom = screenHeight - cellHeight - bottomMargin;
			int available = boardBottom - (textRenderer.getHeight() + 2);
			int boardHeight = rowCount * cellHeight;
			int hiddenRows = 0;
			// Drops rows until the board fits; hiddenRows ends one ahead of the rows removed. With
			// 30 rows, 12 px cells and 260 px available, boardHeight ends at 252 (21 rows) and
			// hiddenRows at 10, so spawnRow is 30 - 10 + 2 = 22.
			while (boardHeight > available) {
				boardHeight = (rowCount - hiddenRows) * cellHeight;
				hiddenRows++;
			}
			spawnRow = rowCount - hiddenRows + 2;
			playing = false;
			gameShown = false;
			menuShown = true;
			menuActive = true;
			clearedThisTick = false;
			lockRequested = false;
			paused = false;
			freshGame = true;
			hardDrop = false;
			// Menu popups are 90 percent of the screen width.
			menuWidth = screenWidth - screenWidth / 10;
			menuHeight = spriteSizes[3][1] * 2 + menuScreen.font.getHeight();
			playTime = 0;
			return;
		} catch (Exception ex) {
			System.out.println("gameInit() - ERROR");
			return;
		}
	}

	private void loadGame() {
		// One record per mode: a fixed name prefix followed by the mode number.
		if (!ResourceLoader.loadRecord(new StringBuffer().append("NETLIZARD_MTETRIS_LVL").append(gameMode).toString(), saveBuffer)) {
			for (int i = 0; i < colCount * rowCount; i++) {
				saveBuffer[i] = 0;
			}
		}
		int pos = 0;
		for (int row = 0; row < rowCount; row++) {
			for (int col = 0; col < colCount; col++) {
				// Each cell was stored as an edges byte then a color byte; board keeps 1 for any
				// non-empty cell.
				int edges = saveBuffer[pos++] & 0xff;
				int color = saveBuffer[pos++] & 0xff;
				int data = pack(color, edges);
				board[row][col] = (byte) (data > 0 ? 1 : 0);
				blocks[row * colCount + col].data = data;
			}
		}
		// Fields are read in the exact order saveGame writes them; any change must be made in
		// both.
		score = ResourceLoader.readShort(saveBuffer, pos);
		pos += 2;
		level = saveBuffer[pos++];
		quota0 = saveBuffer[pos++];
		quota1 = saveBuffer[pos++];
		quota2 = saveBuffer[pos++];
		quota3 = saveBuffer[pos++];
		quota4 = saveBuffer[pos++];
		bonusColorIndex = saveBuffer[pos++];
		dropDelay = saveBuffer[pos++];
		gameSeconds = ResourceLoader.readShort(saveBuffer, pos);
		pos += 2;
		totalLines = ResourceLoader.readShort(saveBuffer, pos);
		pos += 2;
		linesThisLevel = ResourceLoader.readShort(saveBuffer, pos);
		// levelGoalFor also sets dropDelay from the level, replacing the value read above.
		levelGoal = levelGoalFor(level);
	}

	public final void saveGame() {
		// After startAtLevel in mode 1, only a level above the slot's recorded level is saved, and
		// never while cheats are on.
		if (!regularStart && gameMode == 1) {
			if (level <= slotLevels[gameMode] || cheatEnabled) {
				return;
			}
			slotLevels[gameMode] = (byte) level;
		}
		int pos = 0;
		for (int row = 0; row < rowCount; row++) {
			for (int col = 0; col < colCount; col++) {
				int data = blocks[row * colCount + col].data;
				int edges = unpackLow(data);
				int color = unpackHigh(data);
				saveBuffer[pos++] = (byte) edges;
				saveBuffer[pos++] = (byte) color;
			}
		}
		// writeShort returns the position after the two bytes it wrote, which the next writes
		// continue from.
		int next = ResourceLoader.writeShort(score, saveBuffer, pos);
		saveBuffer[next++] = (byte) level;
		saveBuffer[next++] = (byte) quota0;
		saveBuffer[next++] = (byte) quota1;
		saveBuffer[next++] = (byte) quota2;
		saveBuffer[next++] = (byte) quota3;
		saveBuffer[next++] = (byte) quota4;
		saveBuffer[next++] = (byte) bonusColorIndex;
		saveBuffer[next++] = (byte) dropDelay;
		next = ResourceLoader.writeShort(gameSeconds, saveBuffer, next);
		next = ResourceLoader.writeShort(totalLines, saveBuffer, next);
		ResourceLoader.writeShort(linesThisLevel, saveBuffer, next);
		ResourceLoader.saveRecord(new StringBuffer().append("NETLIZARD_MTETRIS_LVL").append(gameMode).toString(), saveBuffer);
		slotUsed[gameMode] = 1;
		slotSaved = 1;
	}

	private final void loadBackgroundFigures() {
		byte[] data;
		// Each pattern is 16 bytes forming a 4x4 grid; trailing bytes short of 16 are ignored.
		int count = (data = ResourceLoader.store.readBytes("bgfigures")).length >> 4;
		bgPatterns = new int[count][16];
		for (int i = 0; i < count; i++) {
			for (int j = 0; j < 16; j++) {
				bgPatterns[i][j] = data[i * 16 + j];
			}
		}
	}

	private final void loadSprites() {
		spriteImages = new Image[11];
		spriteSizes = new int[11][6];
		ResourceLoader.forceReload = true;
		spriteCount = 0;
		spritesInitialized = true;
		// Tries sprite names 01 to 20 and stops at the first that fails to load.
		for (int i = 0; i < 20; i++) {
			String name;
			if (i < 9) {
				name = new StringBuffer().append("0").append(i + 1).toString();
			} else {
				name = new StringBuffer().append(i + 1).toString();
			}
			ResourceLoader.forceReload = true;
			if (!ResourceLoader.loadSprite(spriteImages, spriteSizes, 10, name)) {
				break;
			}
			spriteCount++;
		}
		// With no sprites, sprite-based graphics are switched off.
		if (spriteCount == 0) {
			spritesInitialized = false;
			graphicsEnabled = false;
		}
		// Fixed values in columns 4 and 5 are set for particular sprites after loading.
		spriteSizes[0][4] = 7;
		spriteSizes[1][4] = 7;
		spriteSizes[2][4] = 8;
		spriteSizes[3][4] = 4;
		spriteSizes[3][5] = 4;
		spriteSizes[4][4] = 2;
		spriteSizes[5][4] = 7;
		spriteSizes[9][4] = 3;
		for (int i = 0; i < 11; i++) {
			if (spriteImages[i] != null) {
				ResourceLoader.prepareSprite(spriteSizes, i);
			}
		}
		shadeSteps = 4;
	}

	private final void loadSettings(boolean fromStore) {
		// With fromStore false the current buffer is parsed without reading storage.
		if (fromStore && !ResourceLoader.loadRecord("NETLIZARD_MTETRIS", settingsBuffer)) {
			resetSettings();
			return;
		}
		int pos = 0;
		// Layout: eight single-byte settings, three slot levels, three slot flags, then best
		// level, score and lines as shorts at 49, 51 and 53 and the slot flag at 55; saveSettings
		// writes the same layout.
		soundEnabled = settingsBuffer[pos++] == 1;
		difficulty = settingsBuffer[pos++];
		controlMode = settingsBuffer[pos++];
		speed = settingsBuffer[pos++];
		menuOption = settingsBuffer[pos++];
		vibrationEnabled = settingsBuffer[pos++] == 1;
		ghostEnabled = settingsBuffer[pos++] == 1;
		graphicsEnabled = settingsBuffer[pos++] == 1;
		for (int i = 0; i < 3; i++) {
			slotLevels[i] = settingsBuffer[pos++];
		}
		for (int i = 0; i < 3; i++) {
			slotUsed[i] = settingsBuffer[pos++];
		}
		bestLevel = ResourceLoader.readShort(settingsBuffer, 49);
		bestScore = ResourceLoader.readShort(settingsBuffer, 51);
		bestLines = ResourceLoader.readShort(settingsBuffer, 53);
		slotSaved = settingsBuffer[55];
	}

	private final void checkRecords() {
		newRecord = false;
		// A score of 0 skips the record check and returns to the main menu.
		if (score == 0) {
			showMainMenu();
			return;
		}
		if (bestLevel < level) {
			bestLevel = level;
			newRecord = true;
		}
		if (bestScore < score) {
			bestScore = score;
			newRecord = true;
		}
		if (bestLines < totalLines) {
			bestLines = totalLines;
			newRecord = true;
		}
		// Any improved best opens menu 4 instead of the main menu.
		if (newRecord) {
			menuScreen.open(4);
			playing = false;
			gameShown = false;
			menuActive = true;
			menuShown = true;
			return;
		}
		showMainMenu();
	}

	private final void updateGame() {
		// One tick of the game state machine. 0 falls, 25 waits before locking, 3 flashes cleared
		// rows, 4 animates falling blocks, 30 spawns; 5 and 13 play a sound and lead through 6 and
		// 9 to the popups of 15 and 14, then to 12 (records) or 10 (rebuild the level); 7 shows
		// the intro message.
		if (loading) {
			return;
		}
		// The game clock runs only in the play states 0, 3 and 4.
		if (state == 0 || state == 3 || state == 4) {
			if (secondTimer >= 1000) {
				secondTimer = 0;
				gameSeconds++;
				secondsCounter++;
			}
			secondTimer += frameDuration;
		}
		playTime += ResourceLoader.getDelta();
		int moving = 0;
		int step = fallStep >> 1;
		// While landing, the interval moves halfway toward 60: dropDelay 20 gives (20 + 20)*10 =
		// 400 ms instead of 200.
		if (!landing) {
			dropInterval = dropDelay * 10;
		} else {
			dropInterval = (dropDelay + (60 - dropDelay >> 1)) * 10;
		}
		switch (state) {
			case 0:
				// A hard drop moves up to four rows per tick for 2 points per tick and stops once
				// stepDown reports landing.
				if (hardDrop) {
					dropTimer = 0;
					score += 2;
					for (int i = 0; i < 4; i++) {
						if (stepDown()) {
							hardDrop = false;
							break;
						}
					}
					break;
				}
				if (!softDropping) {
					// A dropDelay of 0 skips the wait so the piece falls every tick.
					if (dropTimer <= dropInterval && dropDelay > 0) {
						dropTimer += ResourceLoader.getDelta();
						break;
					}
					stepDown();
					break;
				}
				// Soft drop moves up to two rows per tick and scores a point every other tick.
				if (dropCounter++ % 2 > 0) {
					score++;
				}
				for (int i = 0; i < 2 && !stepDown(); i++) {}
				break;
			case 3:
				// cleared rows flash, then the emptied blocks move to the top
				flashTick += ResourceLoader.getDelta();
				if (flashTick >= 50) {
					flashTimer--;
					flashTick = 0;
					if (flashTimer < 0) {
						// Once the flash ends, each cleared row's blocks are rotated to the top
						// row and emptied; cleared rows are handled from the highest index down so
						// lower indices stay valid.
						for (int i = clearedCount - 1; i >= 0; i--) {
							for (int col = 0; col < colCount; col++) {
								int row = clearedRows[i];
								Block block = blocks[row * colCount + col];
								for (int r = row; r < rowCount - 1; r++) {
									blocks[r * colCount + col] = blocks[(r + 1) * colCount + col];
								}
								int topRow = rowCount - 1;
								blocks[topRow * colCount + col] = block;
								block.x = (short) (cellWidth * col);
								block.y = (short) (cellHeight * topRow);
								block.targetY = block.y;
								block.data = 0;
							}
						}
						// nextState was set to 4 by startClearAnim, so the falling animation runs
						// next, followed by spawning.
						state = nextState;
						nextState = 30;
					}
				}
				break;
			case 4:
				ghostVisible = false;
				fallTimer += ResourceLoader.getDelta();
				// Every 10 ms of accumulated time, blocks above their target move by fallSpeed
				// times half a fall step and are clamped at the target; when none moved, the level
				// check runs and the machine continues.
				if (fallTimer >= 10) {
					for (int row = 0; row < rowCount; row++) {
						for (int col = 0; col < colCount; col++) {
							Block block = blocks[row * colCount + col];
							if (block.y > block.targetY) {
								moving++;
								block.y += block.fallSpeed * step;
								if (block.y < block.targetY) {
									block.y = block.targetY;
								}
							} else {
								block.y = block.targetY;
								block.fallSpeed = 0;
							}
						}
					}
					if (moving == 0) {
						afterFall();
						state = nextState;
						// gameOver decides what follows the next transition: state 5 when set,
						// state 13 otherwise.
						nextState = gameOver ? 5 : 13;
						pieceVisible = true;
						ghostVisible = true;
						updateGhost();
					}
					fallTimer = 0;
				}
				break;
			case 5:
				playSound(0);
				if (!messagesEnabled) {
					state = 15;
					break;
				}
				state = 6;
				nextState = 15;
				break;
			case 6:
				if (messagesEnabled) {
					// Picks one of three messages at random.
					int message = ResourceLoader.random(3);
					messageBox.show(message);
					state = 9;
					ghostVisible = false;
					break;
				}
				state = nextState;
				break;
			case 7:
				if (introEnabled) {
					// Shows message 102 and moves to nextState, which showIntro set to 9, so play
					// starts once the message closes.
					messageBox.show(102);
					state = nextState;
					nextState = 0;
					ghostVisible = false;
					boardVisible = true;
					break;
				}
				state = 0;
				break;
			case 9:
				if (!messageBox.visible) {
					state = nextState;
					if (state == 0) {
						ghostVisible = true;
					}
					break;
				}
				messageBox.update();
				break;
			case 10:
				setupGame(true);
				break;
			case 12:
				checkRecords();
				break;
			case 13:
				playSound(3);
				if (!messagesEnabled) {
					state = 14;
					break;
				}
				state = 6;
				nextState = 14;
				break;
			case 14:
				state = 10;
				menuScreen.showPopup(1, menuHeight);
				break;
			case 15:
				state = 12;
				menuScreen.showPopup(2, menuHeight);
				break;
			case 25:
				// The piece rests 500 ms before locking; state becomes 30 before scoreLines so a
				// line clear can replace it with state 3.
				lockTimer += ResourceLoader.getDelta();
				if (lockTimer >= 500) {
					lockTimer = 0;
					lockPiece(pieceX, pieceY);
					state = 30;
					scoreLines();
					lockRequested = true;
				}
				break;
			case 30:
				nextPiece();
				landing = false;
				break;
			default:
				break;
		}
		// One sound per tick; a line clear takes precedence over the lock sound.
		if (clearedThisTick) {
			playSound(1);
		} else if (lockRequested) {
			playSound(2);
		}
		clearedThisTick = false;
		lockRequested = false;
	}

	public final void returnToMenu() {
		showMainMenu();
	}

	private void drawGame(Graphics graphics) {
		// Loading screen: progress grows by 5 to 14 per frame and is capped at exactly 100, so 100
		// is shown for one frame before the next step ends loading.
		if (loading) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			int step = ResourceLoader.random(10) + 5;
			if (loadProgress < 100 && loadProgress + step > 100) {
				step = 100 - loadProgress;
			}
			loadProgress += step;
			if (loadProgress > 100) {
				loadProgress = 0;
				loading = false;
				menuScreen.releaseImages(true);
				try {
					Thread.sleep(ResourceLoader.random(300) + 300);
					return;
				} catch (Exception ex) {
					return;
				}
			}
			menuScreen.paintLoading(graphics, loadProgress);
			try {
				Thread.sleep(loadingDelay);
				return;
			} catch (Exception ex) {
				return;
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		paintBackground(graphics, false);
		// Touch zones: the pause icon acts as pound, the area left of the board as 4 and the area
		// right of it as 6.
		if (touchScreen && !menuShown) {
			if (pauseIcon != null) {
				graphics.drawImage(pauseIcon, 0, screenHeight >> 1, 6);
			}
			int size = screenWidth;
			if (screenHeight > screenWidth) {
				size = screenHeight;
			}
			int iconWidth = size >> 3;
			int iconHeight = iconWidth;
			if (pauseIcon != null) {
				iconWidth = pauseIcon.getWidth() * 5 >> 1;
				iconHeight = pauseIcon.getHeight() + (pauseIcon.getHeight() >> 3);
			}
			if (tapped(0, (screenHeight >> 1) - (iconHeight >> 1), iconWidth, iconHeight)) {
				pressKey(KEY_POUND);
				pointerClear();
			}
			if (tapped(0, 0, boardLeft, screenHeight)) {
				pressKey(KEY_NUM4);
				pointerClear();
			}
			if (tapped(boardLeft + colCount * cellWidth, 0, screenWidth - boardLeft + colCount * cellWidth, screenHeight)) {
				pressKey(KEY_NUM6);
				pointerClear();
			}
		}
		int boardWidth = colCount * cellWidth;
		// Centres the board; sideWidth is the margin on each side.
		int sideWidth = screenWidth - boardWidth >> 1;
		boardLeft = sideWidth;
		boardBottom = screenHeight - cellHeight - bottomMargin;
		int available = boardBottom - (textRenderer.getHeight() + 2);
		int boardHeight = rowCount * cellHeight;
		int hiddenRows = 0;
		// Same fitting of rows to the available height as in gameInit.
		while (boardHeight > available) {
			boardHeight = (rowCount - hiddenRows) * cellHeight;
			hiddenRows++;
		}
		// A cell is added back because boardBottom is the top edge of row 0.
		int boardTop = boardBottom - boardHeight + cellHeight;
		int infoY = screenHeight - (textRenderer.getHeight() * 2 + (textRenderer.getHeight() >> 1));
		int leftX = boardLeft >> 1;
		int rightX = screenWidth - leftX;
		textRenderer.drawString(graphics, MenuScreen.texts[22][2], leftX, infoY, 17);
		textRenderer.drawString(graphics, MenuScreen.texts[22][1], rightX, infoY, 17);
		int valueY = infoY + textRenderer.getHeight();
		int linesLeft;
		// Lines left is shown clamped at 0.
		if ((linesLeft = levelGoal - linesThisLevel) < 0) {
			linesLeft = 0;
		}
		textRenderer.drawString(graphics, new StringBuffer().append(linesLeft).toString(), leftX, valueY, 17);
		textRenderer.drawString(graphics, new StringBuffer().append(score).toString(), rightX, valueY, 17);
		int levelY = (boardTop >> 1) - (textRenderer.getHeight() >> 1);
		textRenderer.drawString(graphics, new StringBuffer().append(MenuScreen.texts[22][3]).append(" ").append(level + 1).toString(),
				screenWidth >> 1, levelY, 17);
		// Previews sit in the middle of the right margin.
		int previewX = screenWidth - (sideWidth >> 1) - cellWidth - (cellWidth >> 1);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int previewY = topMargin + 2 * cellHeight;
		drawPreview(graphics, previewA, pieceSequence[1], previewX, previewY, previewAOffX, previewAOffY);
		// Each preview is followed by its height in cells plus one; figure 1 counts as four rows
		// and gets half a cell more.
		int nextY = previewY + (previewHeight(pieceSequence[1]) + 1) * cellHeight;
		if (pieceSequence[1] == 1) {
			nextY += cellHeight >> 1;
		}
		if (touchScreen) {
			if (pointerJustReleased) {
				if (swipeDown) {
					softDropping = true;
				}
				swipeDown = false;
			}
			// dragging moves the piece sideways, a downward swipe drops it faster
			if (pointerDown) {
				int deltaY = 0;
				int deltaX = 0;
				int stepX = cellWidth;
				int stepY = cellHeight;
				if (pointerJustPressed) {
					lastPointerY = pointerY;
					lastPointerX = pointerX;
					dragY = 0;
					dragX = 0;
					swipeDown = false;
					swipeHold = 0;
				} else {
					deltaY = pointerY - lastPointerY;
					deltaX = pointerX - lastPointerX;
					lastPointerX = pointerX;
					lastPointerY = pointerY;
				}
				// Motion counts as vertical only when the horizontal part is under half of it: dx
				// 3, dy 10 is vertical, dx 6, dy 10 is horizontal.
				if (Math.abs(deltaX) < Math.abs(deltaY) >> 1) {
					dragY += deltaY;
					dragX = 0;
				} else {
					dragX += deltaX;
					dragY = 0;
					deltaY = 0;
				}
				// Each full cell of horizontal drag moves the piece once, and the remainder
				// carries to the next frame.
				if (dragX <= -stepX) {
					while (dragX <= -stepX) {
						moveLeft();
						dragX += stepX;
					}
				}
				if (dragX >= stepX) {
					while (dragX >= stepX) {
						moveRight();
						dragX -= stepX;
					}
				}
				if (dragX < -stepX) {
					dragX += stepX;
				}
				if (dragX > stepX) {
					dragX -= stepX;
				}
				softDropping = false;
				// Each full cell of downward drag turns on soft drop for that frame.
				if (dragY > stepY) {
					softDropping = true;
					dragY -= stepY;
				}
				// A downward swipe survives one frame without further downward motion; if the
				// pointer is lifted while it is set, soft drop stays on.
				if (deltaY > 0) {
					swipeDown = true;
				} else if (swipeDown && swipeHold < 1) {
					swipeHold++;
				} else {
					swipeDown = false;
					swipeHold = 0;
				}
				if (dragY < 0) {
					dragY = 0;
				}
			}
		}
		// Further previews are drawn only while they start above the lowest seven cells of the
		// screen.
		int previewLimit = screenHeight - 7 * cellHeight;
		if (nextY < previewLimit) {
			drawPreview(graphics, previewB, pieceSequence[2], previewX, nextY, previewBOffX, previewBOffY);
			nextY += (previewHeight(pieceSequence[2]) + 1) * cellHeight;
			if (pieceSequence[2] == 1) {
				nextY += cellHeight >> 1;
			}
		}
		if (nextY < previewLimit) {
			drawPreview(graphics, previewC, pieceSequence[3], previewX, nextY, previewCOffX, previewCOffY);
			nextY += (previewHeight(pieceSequence[3]) + 1) * cellHeight;
			if (pieceSequence[3] == 1) {
				nextY += cellHeight >> 1;
			}
		}
		if (nextY < previewLimit) {
			drawPreview(graphics, previewD, pieceSequence[4], previewX, nextY, previewDOffX, previewDOffY);
		}
		graphics.setClip(boardLeft, boardTop + 1, boardWidth, boardHeight - 1);
		if (boardVisible) {
			// In state 0 the settled board comes from boardImage, redrawn only when dirty; in
			// other states blocks move, so they are drawn directly and the cache is marked stale.
			if (state == 0) {
				if (boardImage == null) {
					boardImage = Image.createImage(boardWidth, boardHeight);
					boardImage.getGraphics().setClip(0, 0, boardWidth, boardHeight);
				}
				if (boardDirty) {
					Graphics boardGraphics = boardImage.getGraphics();
					int baseY = boardHeight - cellHeight;
					boardGraphics.setColor(0);
					boardGraphics.fillRect(0, 0, boardWidth, boardHeight);
					drawBoard(boardGraphics, 0, baseY);
					boardDirty = false;
				}
				graphics.drawImage(boardImage, boardLeft, boardTop, 20);
			} else {
				boardDirty = true;
				graphics.setColor(0);
				graphics.setClip(boardLeft, boardTop, boardWidth, boardHeight);
				graphics.fillRect(boardLeft, boardTop, boardWidth, boardHeight);
				if (state == 9) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
				drawBoard(graphics, boardLeft, boardBottom);
			}
			// On odd flashTimer values the cleared rows are overlaid with white at alpha 192.
			if (flashTimer >= 0 && flashTimer % 2 > 0) {
				for (int row = 0; row < rowCount; row++) {
					for (int i = 0; i < clearedCount; i++) {
						if (clearedRows[i] == row) {
							fillAlphaRect(graphics, boardLeft, boardBottom - row * cellHeight, cellHeight * colCount, cellHeight,
									16777215, 192);
						}
					}
				}
			}
		} else {
			graphics.setColor(0);
			graphics.fillRect(boardLeft, boardTop, boardWidth, boardHeight);
		}
		graphics.setClip(boardLeft, boardTop + 1, boardWidth, boardHeight - 1);
		drawPiece(graphics);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(16777215);
		graphics.drawRect(boardLeft - 1, boardTop, boardWidth + 1, boardHeight);
		messageBox.paint(graphics);
	}

	public final void restartLevel() {
		// Mode 1 restarts the same level; other modes start a new game from level 0.
		if (gameMode == 1) {
			startAtLevel(level);
			loading = false;
		} else {
			level = 0;
			score = 0;
			totalLines = 0;
			linesThisLevel = 0;
			newGame(gameMode);
		}
		resumeGame();
	}

	public final void saveSettings(boolean store) {
		// Writes the layout loadSettings reads; with store false only the buffer is filled.
		int pos = 0;
		settingsBuffer[pos++] = (byte) (soundEnabled ? 1 : 0);
		settingsBuffer[pos++] = difficulty;
		settingsBuffer[pos++] = controlMode;
		settingsBuffer[pos++] = speed;
		settingsBuffer[pos++] = menuOption;
		settingsBuffer[pos++] = (byte) (vibrationEnabled ? 1 : 0);
		settingsBuffer[pos++] = (byte) (ghostEnabled ? 1 : 0);
		settingsBuffer[pos++] = (byte) (graphicsEnabled ? 1 : 0);
		for (int i = 0; i < 3; i++) {
			settingsBuffer[pos++] = slotLevels[i];
		}
		for (int i = 0; i < 3; i++) {
			settingsBuffer[pos++] = (byte) slotUsed[i];
		}
		ResourceLoader.writeShort(bestLevel, settingsBuffer, 49);
		ResourceLoader.writeShort(bestScore, settingsBuffer, 51);
		ResourceLoader.writeShort(bestLines, settingsBuffer, 53);
		settingsBuffer[55] = slotSaved;
		if (store) {
			ResourceLoader.saveRecord("NETLIZARD_MTETRIS", settingsBuffer);
		}
	}

	public final void setGhostEnabled(boolean enabled) {
		ghostEnabled = enabled;
		if (ghostEnabled) {
			updateGhost();
		}
	}

	private void showMainMenu() {
		playing = false;
		gameShown = false;
		menuShown = true;
		menuActive = true;
		inGame = false;
		menuScreen.open(1);
	}

	public static void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		// Turning sound on plays sound 4 at once.
		if (soundEnabled) {
			playSound(4);
			return;
		}
		stopSound();
	}

	public static void setVibrationEnabled(boolean enabled) {
		vibrationEnabled = enabled;
		if (vibrationEnabled) {
			SoundPlayer.vibrate();
		}
	}

	public final void start() {
		// Shows the canvas and starts the loop thread; a Java thread can be started only once.
		Display.getDisplay(NET_Lizard.instance).setCurrent(this);
		activity.start();
	}

	private void loadSplash() {
		// Called each loop pass while inSplash; it acts only in stages 1, 3 and 6, while
		// drawSplash advances stages 2 and 4.
		inSplash = true;
		try {
			switch (splashStage) {
				case 1:
					splashImage = Utils.loadImage("/lz.png");
					// The first image is scaled to the screen width when wider than the screen or
					// no more than three quarters of it: on a 240 px screen a 160 px image becomes
					// 240 wide and 1.5 times taller.
					if (splashImage.getWidth() > screenWidth || splashImage.getWidth() <= screenWidth * 3 >> 2) {
						try {
							splashImage = Utils.scaleImage(splashImage, 0, 0, splashImage.getWidth(), splashImage.getHeight(), screenWidth,
									splashImage.getHeight() * screenWidth / splashImage.getWidth(), 0, false, true);
						} catch (OutOfMemoryError err) {}
					}
					loadingImage = Utils.loadImage("/ld.png");
					titleImage = null;
					splashOffset = screenHeight >> 4;
					splashSpeed = 1;
					splashStage = 2;
					blinkTimer = -1;
					splashFade = 0;
					progress = 0;
					progressWidth = screenWidth - (screenWidth >> 2);
					break;
				case 3: {
					splashImage = null;
					loadingImage = null;
					try {
						// The first image stays up 2.5 s before the second one loads.
						Thread.sleep(2500L);
					} catch (Exception ex) {}
					if (splashImage == null) {
						splashImage = Utils.tryLoadImage("/or.png");
					}
					try {
						// The second image is scaled to fill the screen exactly.
						if (splashImage != null && (splashImage.getWidth() != screenWidth || splashImage.getHeight() != screenHeight)) {
							splashImage = Utils.scaleImage(splashImage, 0, 0, splashImage.getWidth(), splashImage.getHeight(),
									screenWidth, screenHeight, 0, false, true);
						}
					} catch (OutOfMemoryError err) {}
					if (splashImage != null) {
						try {
							if (titleImage.getWidth() > screenWidth || titleImage.getWidth() <= screenWidth * 3 >> 2) {
								try {
									titleImage = Utils.scaleImage(titleImage, 0, 0, titleImage.getWidth(), titleImage.getHeight(), screenWidth,
											titleImage.getHeight() * screenWidth / titleImage.getWidth(), 0, true, true);
								} catch (OutOfMemoryError err) {}
							}
						} catch (Exception ex) {}
						if (titleImage != null) {
							titleY = -titleImage.getHeight() - 1;
							titleRestY = (titleImage.getHeight() >> 4) + (titleImage.getHeight() >> 1);
							titleBounceY = titleRestY - (titleImage.getHeight() >> 2);
							titleStage = 0;
							titleX = screenWidth >> 1;
							titleOffset = titleX - (screenWidth >> 1);
						} else {
							titleStage = 1;
						}
					}
					splashOffset = 0;
					// Stage 4 fades the second image in from black over screenHeight/16 steps;
					// without alpha support the fade is skipped.
					splashFade = screenHeight >> 4;
					splashStage = 4;
					splashText = MenuScreen.texts[21][14];
					if (touchScreen) {
						splashText = MenuScreen.texts[21][15];
					}
					blinkTimer = 0;
					// Without a second image the splash ends here and the game is set up directly.
					if (splashImage == null) {
						titleImage = null;
						titleStage = 1;
						gameInit();
						inSplash = false;
						break;
					}
					if (!alphaSupported) {
						splashFade = 0;
					}
					break;
				}
				case 6:
					splashImage = null;
					titleImage = null;
					inSplash = false;
					return;
				default:
					return;
			}
		} catch (Exception ex) {}
	}

	// cell data keeps the color index in the high 16 bits and the edge flags in the low 16 bits
	private static int unpackHigh(int data) {
		return data >> 16 & 0xffff;
	}

	private static int previewHeight(int figure) {
		// Figure 1 counts as four rows tall when spacing previews, the others as two.
		if (figure == 1) {
			return 4;
		}
		return 2;
	}

	private static int unpackLow(int data) {
		return data & 0xffff;
	}

	public final int getSpriteSize(int sprite, int index) {
		return spriteSizes[sprite][index];
	}

	public final int screenX(Block block) {
		// Converts a block's board pixel position to the screen; y is flipped because board pixels
		// grow upward.
		return boardLeft + block.x;
	}

	public final int screenY(Block block) {
		return boardBottom - block.y;
	}

	public final void hideNotify() {
		try {
			// A running game is paused into menu 8; resumeState 1 lets showNotify and the next
			// input restart the music.
			active = false;
			hidden = true;
			if (inGame && !menuActive) {
				openPauseMenu();
				menuScreen.open(8);
			}
			resumeState = 1;
			stopSound();
			super.hideNotify();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private final void startClearAnim(int col, int row, int duration) {
		// Switches to the flash state with the falling animation queued after it.
		state = 3;
		nextState = 4;
	}

	public final void newBackground() {
		int index;
		// Picks a palette other than the current one, which needs at least two palettes to finish.
		for (index = ResourceLoader.random(bgPalette.length); index == paletteIndex; index = ResourceLoader.random(bgPalette.length)) {}
		paletteIndex = index;
		// Tiles the grid with random 4x4 patterns: 14 columns take (14 >> 2) + 1 = 4 blocks, and
		// writes past the grid edge are caught and dropped.
		int blocksX = (bgCols >> 2) + 1;
		int blocksY = (bgRows >> 2) + 1;
		for (int by = 0; by < blocksY; by++) {
			for (int bx = 0; bx < blocksX; bx++) {
				int pattern = ResourceLoader.random(bgPatterns.length);
				for (int row = 0; row < pieceSize; row++) {
					for (int col = 0; col < pieceSize; col++) {
						try {
							bgCells[by * 4 + row][bx * 4 + col] = bgPatterns[pattern][row * 4 + col];
						} catch (Exception ex) {}
					}
				}
			}
		}
		if (backgroundImage == null) {
			backgroundImage = Image.createImage(screenWidth, screenHeight);
		}
		// Renders the new background once into backgroundImage, which paintBackground then copies
		// each frame.
		paintBackground(backgroundImage.getGraphics(), true);
	}

	private final void loadColors() {
		colorCount = 0;
		byte[] data = ResourceLoader.store.readBytes("fcolors");
		// Three bytes per color; adding -16777216 sets the alpha byte to opaque.
		colorCount = data.length / 3;
		fillColors = new int[colorCount];
		edgeColors = new int[colorCount];
		for (int i = 0; i < colorCount; i++) {
			fillColors[i] = -16777216 + ((data[i * 3] & 0xff) << 16) + ((data[i * 3 + 1] & 0xff) << 8) + (data[i * 3 + 2] & 0xff);
		}
		for (int i = 0; i < colorCount; i++) {
			int red = fillColors[i] >> 16 & 0xff;
			int green = fillColors[i] >> 8 & 0xff;
			int blue = fillColors[i] & 0xff;
			// Edge colors halve each channel: (200, 100, 50) becomes (100, 50, 25).
			edgeColors[i] = -16777216 + (red >> 1 << 16) + (green >> 1 << 8) + (blue >> 1);
		}
		byte[] bgData = ResourceLoader.store.readBytes("bgcolors");
		bgColorCount = bgData.length / 3;
		int rows = screenHeight / bgCellSize + 1;
		bgPalette = new int[bgColorCount][rows];
		for (int i = 0; i < bgColorCount; i++) {
			bgPalette[i][0] = -16777216 + ((bgData[i * 3] & 0xff) << 16) + ((bgData[i * 3 + 1] & 0xff) << 8)
					+ (bgData[i * 3 + 2] & 0xff);
		}
		int steps = rows - 1;
		for (int i = 0; i < bgColorCount; i++) {
			int red = bgPalette[i][0] >> 16 & 0xff;
			int green = bgPalette[i][0] >> 8 & 0xff;
			int blue = bgPalette[i][0] & 0xff;
			// Entry k becomes color*(rows-1-k)/(rows-1): entry 0 keeps the full color and each
			// later row is darker; with 13 rows, entry 6 is half brightness.
			for (int j = 1; j < rows; j++) {
				bgPalette[i][rows - 1 - j] = -16777216 + ((red * j / steps & 0xff) << 16) + ((green * j / steps & 0xff) << 8)
						+ (blue * j / steps & 0xff);
			}
		}
	}

	private void loadFont() {
		// Font size follows the longer screen side: under 204 the default font, under 240 set 2,
		// otherwise set 3.
		int size = screenHeight;
		if (screenHeight < screenWidth) {
			size = screenWidth;
		}
		if (size < 204) {
			textRenderer = TextRenderer.getDefault();
			return;
		}
		if (size < 240) {
			textRenderer = TextRenderer.load("2", "2");
			return;
		}
		textRenderer = TextRenderer.load("3", "3");
	}

	public final void clearKeyStates() {
		currentKeyCode = 0;
		lastKeyCode = 0;
		keyProcessed = true;
		releaseDeferred = false;
		keyDown = false;
	}

	public final void keyPressed(int keyCode) {
		try {
			keyCode = BaseCanvas.translateKey(keyCode);
		} catch (Exception ex) {}
		resumeSound();
		// The input handler may consume the key completely.
		if (InputHandler.handleKey(keyCode)) {
			return;
		}
		// lastKeyCode keeps the code before the remapping below.
		lastKeyCode = keyCode;
		// Negative codes are remapped to keypad digits so the game logic handles keypad codes
		// only.
		if (keyCode == -1) {
			keyCode = KEY_NUM2;
		}
		if (keyCode == -2) {
			keyCode = KEY_NUM8;
		}
		if (keyCode == -3) {
			keyCode = KEY_NUM4;
		}
		if (keyCode == -4) {
			keyCode = KEY_NUM6;
		}
		if (keyCode == -6 || keyCode == -5) {
			keyCode = KEY_NUM5;
		}
		if (keyCode == -7) {
			keyCode = poundKeyCode;
		}
		// Star, pound and 0 act once per press; other keys auto-repeat in the loop.
		if (keyCode != KEY_STAR && keyCode != poundKeyCode && keyCode != KEY_NUM0) {
			repeatKey = true;
			singleKey = false;
		} else {
			singleKey = true;
			repeatKey = false;
		}
		keyDown = true;
		keyProcessed = false;
		currentKeyCode = keyCode;
	}

	public final void pressKey(int keyCode) {
		// Same mapping for presses synthesized from touch; keyDown is not set, and the loop
		// releases the key after one frame.
		if (InputHandler.handleKey(keyCode)) {
			return;
		}
		lastKeyCode = keyCode;
		if (keyCode == -1) {
			keyCode = KEY_NUM2;
		}
		if (keyCode == -2) {
			keyCode = KEY_NUM8;
		}
		if (keyCode == -3) {
			keyCode = KEY_NUM4;
		}
		if (keyCode == -4) {
			keyCode = KEY_NUM6;
		}
		if (keyCode == -6 || keyCode == -5) {
			keyCode = KEY_NUM5;
		}
		if (keyCode == -7) {
			keyCode = poundKeyCode;
		}
		if (keyCode != KEY_STAR && keyCode != poundKeyCode && keyCode != KEY_NUM0) {
			repeatKey = true;
			singleKey = false;
		} else {
			singleKey = true;
			repeatKey = false;
		}
		keyProcessed = false;
		currentKeyCode = keyCode;
		keyReleasePending = true;
	}

	public final void keyReleased(int keyCode) {
		if (InputHandler.isBlocking()) {
			return;
		}
		// A release that arrives before the press was handled is deferred, so a quick tap still
		// acts once.
		if (keyProcessed) {
			currentKeyCode = 0;
		} else {
			releaseDeferred = true;
		}
		keyDown = false;
	}

	private void releaseKey(int keyCode) {
		if (InputHandler.isBlocking()) {
			return;
		}
		if (keyProcessed) {
			currentKeyCode = 0;
			return;
		}
		releaseDeferred = true;
	}

	private final void handleKey() {
		// Handles the held key for one loop pass, first on the splash, then pause, then the menu,
		// then play.
		keyProcessed = true;
		if (inSplash) {
			// Key 5 skips the splash only once the prompt is active and the fade has finished.
			if (currentKeyCode == KEY_NUM5 && blinkTimer >= 0 && splashFade == 0) {
				splashImage = null;
				inSplash = false;
				clearKeyStates();
				resetLatches();
				gameInit();
			}
			return;
		}
		boolean left = false;
		boolean right = false;
		boolean up = false;
		boolean down = false;
		boolean fire = false;
		switch (currentKeyCode) {
			case KEY_NUM2:
				up = true;
				break;
			case KEY_NUM4:
				left = true;
				break;
			case KEY_NUM5:
				fire = true;
				break;
			case KEY_NUM6:
				right = true;
				break;
			case KEY_NUM8:
				down = true;
				break;
			default:
				break;
		}
		// Star toggles pause, as does 5 while paused, but only when no menu is active and no alert
		// is shown.
		if (!menuScreen.alertVisible && (currentKeyCode == KEY_STAR || fire && paused)) {
			if (!menuActive) {
				paused = !paused;
				if (paused) {
					playing = false;
					menuShown = true;
					menuScreen.showPopup(3, menuHeight);
					menuActive = false;
					return;
				}
				menuScreen.popupVisible = false;
				playing = true;
				menuShown = false;
			}
			return;
		}
		try {
			if (menuActive) {
				if (menuScreen.autoScroll) {
					return;
				}
				// In menu 7 each new key press feeds the cheat buffer; any prefix that matches
				// none of the three codes restarts entry, and five matching keys of the first code
				// toggle cheatEnabled.
				if (menuScreen.menuId == 7) {
					if (lastKeyCode == KEY_POUND) {
						currentKeyCode = -7;
					}
					if (!cheatKeyLatch) {
						cheatKeyLatch = true;
						if (cheatProgress >= 0) {
							if (cheatProgress >= 5) {
								cheatProgress = -1;
							} else {
								cheatBuffer[cheatProgress++] = currentKeyCode;
								if (!matchesCheat(cheatSequence, cheatProgress) && !matchesCheat(cheatSequence2, cheatProgress)
										&& !matchesCheat(cheatSequence3, cheatProgress)) {
									cheatProgress = 0;
								} else if (cheatProgress >= 5) {
									if (matchesCheat(cheatSequence, cheatProgress)) {
										cheatEnabled = !cheatEnabled;
										cheatProgress = 0;
									} else if (matchesCheat(cheatSequence2, cheatProgress)) {
										cheatProgress = 0;
									} else if (matchesCheat(cheatSequence3, cheatProgress)) {
										cheatProgress = 0;
									}
								}
							}
						}
					}
				}
				// fireLatch limits fire to once per press.
				if (fire && !fireLatch) {
					fireLatch = true;
				} else {
					fire = false;
				}
				if (fire) {
					menuScreen.select(0);
				}
				// Pound selects the back action, except in menu 7 where the pound key is taken as
				// a cheat key.
				if (currentKeyCode == KEY_POUND && !poundLatch && (lastKeyCode != KEY_POUND || menuScreen.menuId != 7)) {
					menuScreen.select(1);
					poundLatch = true;
				}
				if (up) {
					menuScreen.moveUp();
				}
				if (down) {
					menuScreen.moveDown();
				}
				if (left) {
					menuScreen.moveLeft();
				}
				if (right) {
					menuScreen.moveRight();
				}
				return;
			}
			if (playing) {
				// Controls act only in state 0: 5 rotates once per press, 2 starts a hard drop, 4
				// and 6 move with repeat, 8 starts a soft drop.
				if (state == 0) {
					if (currentKeyCode == KEY_NUM5) {
						if (!rotateLatch) {
							rotate();
						}
						rotateLatch = true;
					}
					switch (currentKeyCode) {
						case KEY_NUM2:
							if (!hardDropLatch) {
								hardDrop = true;
								hardDropLatch = true;
							}
							break;
						case KEY_NUM4:
							moveLeft();
							break;
						case KEY_NUM6:
							moveRight();
							break;
						default:
							break;
					}
					if (down && !softDropLatch) {
						softDropping = true;
						softDropLatch = true;
					}
				}
				// Pound opens the pause menu 8.
				if (currentKeyCode == KEY_POUND || currentKeyCode == poundKeyCode) {
					openPauseMenu();
					menuScreen.open(8);
				}
				// With cheats on, 0 completes the level, 3 and 7 go down a level and 9 goes up; in
				// mode 1 level changes go through state 13 so the level is rebuilt.
				switch (currentKeyCode) {
					case KEY_NUM0:
						if (cheatEnabled) {
							linesThisLevel = levelGoal;
							checkLevelUp();
						}
						break;
					case KEY_NUM3:
						if (cheatEnabled && state == 0) {
							if (gameMode == 1) {
								resetQuotas();
								level--;
								if (level < 0) {
									level = 0;
								}
								state = 13;
								break;
							}
							linesThisLevel = 0;
							level--;
							if (level < 0) {
								level = 0;
							}
							levelGoal = levelGoalFor(level);
						}
						return;
					case KEY_NUM7:
						if (cheatEnabled) {
							linesThisLevel = 0;
							level--;
							if (level < 0) {
								level = 0;
							}
							levelGoal = levelGoalFor(level);
						}
						return;
					case KEY_NUM9:
						if (cheatEnabled && state == 0) {
							if (gameMode == 1) {
								resetQuotas();
								level++;
								state = 13;
								break;
							}
							linesThisLevel = 0;
							level++;
							levelGoal = levelGoalFor(level);
						}
						return;
					default:
						break;
				}
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private final void processKey() {
		handleKey();
		// A deferred release clears the key once it has been handled.
		if (releaseDeferred) {
			currentKeyCode = 0;
			releaseDeferred = false;
		}
	}

	// figures are stored row by row; an all-empty row ends a figure
	private final void loadFigures(String name) {
		// Clears the figure table before loading.
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 100; j++) {
				figureData[i][j] = 0;
			}
		}
		int emptyCount = 0;
		figureCount = 0;
		int row = 0;
		boolean done = false;
		int pos = 0;
		byte[] data = ResourceLoader.store.readBytes(name);
		try {
			while (!done) {
				if (pos >= data.length) {
					done = true;
				}
				if (!done) {
					emptyCount = 0;
					// A row whose bytes are all 0 ends the current figure; other rows are appended
					// to the figure's column block. The loop stops at the end of the data, so each
					// figure needs a following empty row to be counted.
					for (int i = 0; i < pieceSize; i++) {
						if (data[pos + i] == 0) {
							emptyCount++;
						}
					}
				}
				if (emptyCount != pieceSize && !done) {
					for (int i = 0; i < pieceSize; i++) {
						figureData[row][figureCount * pieceSize + i] = data[pos + i];
					}
					row++;
					pos += pieceSize;
					continue;
				}
				figureCount++;
				row = 0;
				pos += pieceSize;
			}
		} catch (Exception ex) {}
		// Figures get consecutive colors from a random start, wrapping at colorCount.
		int color = ResourceLoader.random(colorCount);
		int i = 0;
		while (i < figureCount) {
			colorIndices[i++] = color++;
			if (color >= colorCount) {
				color = 0;
			}
		}
	}

	// levels are separated by rows starting with -1
	private final boolean loadLevel(String name, int index) {
		// Skips past index separator rows, copies rows up to the next separator or the end, and
		// flips them so the last row read becomes board row 0. Returns false for a missing file,
		// an index past the data, or more rows than the board holds.
		byte[][] rows = new byte[rowCount][colCount];
		int found = 0;
		byte[] data;
		if ((data = ResourceLoader.store.readBytes(name)) == null) {
			return false;
		}
		int pos = 0;
		try {
			while (found != index) {
				if (pos >= data.length) {
					return false;
				}
				if (data[pos] == -1) {
					found++;
				}
				pos += colCount;
			}
			int count = 0;
			while (true) {
				for (int col = 0; col < colCount; col++) {
					rows[count][col] = data[pos + col];
				}
				count++;
				if ((pos += colCount) >= data.length || data[pos] == -1) {
					for (int row = 0; row < count; row++) {
						for (int col = 0; col < colCount; col++) {
							board[row][col] = rows[count - row - 1][col];
						}
					}
					computeQuotas(index);
					break;
				}
			}
		} catch (Exception ex) {
			return false;
		}
		// Colors start at a random index and wrap at the sprite 5 column 4 value, which
		// loadSprites sets to 7.
		int color = ResourceLoader.random(figureCount);
		for (int i = 0; i < figureCount; i++) {
			colorIndices[i] = color++;
			if (color >= getSpriteSize(5, 4)) {
				color = 0;
			}
		}
		return true;
	}

	private final void computeQuotas(int levelIndex) {
		// Simulates levels 0 to levelIndex: four quotas grow in steps, every fifth level keeps
		// only one focused quota, every ninth divides them by three, and the delay falls one step
		// every sixth level. Level 0 on difficulty 1 ends with quota0 = 5, the other three 0, and
		// dropDelay 20.
		int[] steps = {0, 4, 6, 10};
		int[] stepCounters = {0, 0, 0, 0};
		int[] increments = {1, 2, 0, 0};
		int[] growthSteps = {40, 50, 50, 45};
		int[] growthAmounts = {5, 2, 1, 1};
		int[] growthCounters = {0, 0, 0, 0};
		int[] quotas = {0, 0, 0, 0};
		int multiplier = 1;
		int phaseCounter = 0;
		int speedCounter = 0;
		int current = 0;
		int focus = 0;
		int focusCounter = 0;
		int focusPeriod = 4;
		// Base delay 20, or 18 on difficulty 0, where quotas are also doubled.
		dropDelay = 20;
		if (difficulty == 1) {
			if (levelIndex > 10) {
				increments[2] = 1;
			}
			if (levelIndex > 20) {
				increments[3] = 1;
			}
		}
		if (difficulty == 0) {
			multiplier = 2;
			dropDelay = 18;
		}
		if (levelIndex > 45) {
			multiplier++;
		}
		if (levelIndex == 4) {
			increments[0] = 2;
		}
		// Early levels use short step intervals and larger increments, and the focus applies on
		// every level.
		if (levelIndex < 4) {
			focusPeriod = 0;
			steps[0] = 0;
			steps[1] = 1;
			steps[2] = 2;
			steps[3] = 3;
			increments[0] = 5;
			increments[1] = 2;
			increments[2] = 1;
			increments[3] = 1;
		}
		int skipped = -1;
		if (levelIndex > 30) {
			skipped = ResourceLoader.random(4);
		}
		// The special level uses fixed quotas and delay instead of the simulation.
		if (levelIndex == specialLevel) {
			if (difficulty == 1) {
				quotas[0] = 1;
				quotas[1] = 2;
				quotas[2] = 3;
				quotas[3] = 4;
				dropDelay = 10;
			} else {
				quotas[0] = 0;
				quotas[1] = 9;
				quotas[2] = 9;
				quotas[3] = 9;
				dropDelay = 8;
			}
			quota0 = quotas[0];
			quota1 = quotas[1];
			quota2 = quotas[2];
			quota3 = quotas[3];
			return;
		}
		while (current <= levelIndex) {
			for (int i = 0; i < 4; i++) {
				if (stepCounters[i] >= steps[i]) {
					stepCounters[i] = 0;
					quotas[i] += increments[i] * multiplier;
				} else {
					stepCounters[i]++;
				}
				if (growthCounters[i] >= growthSteps[i]) {
					growthCounters[i] = 0;
					increments[i] += growthAmounts[i] * multiplier;
				} else {
					growthCounters[i]++;
				}
			}
			// Beyond level 30 one random quota is zeroed on the target level.
			if (skipped != -1 && current > 30 && current == levelIndex) {
				quotas[skipped] = 0;
			}
			// On a focus level only the focused quota survives, at least 1 and scaled by the
			// multiplier.
			if (focusCounter == focusPeriod) {
				if (current == levelIndex) {
					for (int i = 0; i < 4; i++) {
						if (i != focus) {
							quotas[i] = 0;
						}
					}
					if (skipped == focus) {
						quotas[focus] = 1;
					}
					if (quotas[focus] == 0) {
						quotas[focus] = 1;
					}
					quotas[focus] *= multiplier;
				}
				if (++focus >= 4) {
					focus = 0;
				}
				focusCounter = 0;
			} else {
				focusCounter++;
			}
			if (speedCounter == 5) {
				speedCounter = 0;
				dropDelay--;
			} else {
				speedCounter++;
			}
			// Every ninth level resets the delay to 6 (5 on difficulty 0) and divides positive
			// quotas by three, keeping at least 1.
			if (phaseCounter == 8) {
				phaseCounter = 0;
				if (current == levelIndex) {
					dropDelay = 6;
					if (difficulty == 0) {
						dropDelay = 5;
					}
				}
				if (current == levelIndex) {
					for (int i = 0; i < 4; i++) {
						if (quotas[i] > 0) {
							quotas[i] /= 3;
							if (quotas[i] == 0) {
								quotas[i] = 1;
							}
						}
					}
				}
			} else {
				phaseCounter++;
			}
			current++;
			// Beyond level 35 quotas 0 and 1 are halved each pass, rounding up: 9 becomes 5.
			if (levelIndex > 35) {
				quotas[0] -= quotas[0] / 2;
				quotas[1] -= quotas[1] / 2;
			}
		}
		// The delay never ends below 8, and quotas are capped at 99.
		if (dropDelay < 8) {
			dropDelay = 8;
		}
		for (int i = 0; i < 4; i++) {
			if (quotas[i] > 99) {
				quotas[i] = 99;
			}
		}
		quota0 = quotas[0];
		quota1 = quotas[1];
		quota2 = quotas[2];
		quota3 = quotas[3];
	}

	// sets the drop delay for a level and returns the lines needed to pass it
	private final int levelGoalFor(int levelIndex) {
		// Level 2 gives a delay of 60 - 12 = 48 and a goal of 15 lines; from level 14 on the delay
		// is 0.
		dropDelay = 60 - (levelIndex + 1) * 4;
		if (dropDelay < 0) {
			dropDelay = 0;
		}
		return (levelIndex + 1) * 5;
	}

	private final void afterFall() {
		checkLevelUp();
	}

	private final void clearBoard() {
		// Clears only the occupancy bytes; setupGame rebuilds the blocks when the game is fresh.
		for (int row = 0; row < rowCount; row++) {
			for (int col = 0; col < colCount; col++) {
				board[row][col] = 0;
			}
		}
		quota0 = 0;
		quota1 = 0;
		quota2 = 0;
		quota3 = 0;
		dropDelay = 60;
	}

	private final void resetQuotas() {
		quota0 = 0;
		quota1 = 0;
		quota2 = 0;
		quota3 = 0;
		quota4 = 0;
		dropDelay = 60;
	}

	private final void checkLevelUp() {
		// Lines beyond the goal are dropped when the counter resets.
		if (linesThisLevel >= levelGoal) {
			level++;
			linesThisLevel = 0;
			levelGoal = levelGoalFor(level);
			newBackground();
		}
	}

	// rotates the piece a quarter turn unless the result collides
	private final void rotatePiece() {
		// Transposing and then reversing each row gives a clockwise quarter turn.
		for (int i = 0; i < pieceSize; i++) {
			for (int j = 0; j < pieceSize; j++) {
				transposed[i][j] = currentPiece[j][i];
			}
		}
		for (int i = 0; i < pieceSize; i++) {
			for (int j = 0; j < pieceSize; j++) {
				rotatedPiece[i][j] = transposed[i][pieceSize - 1 - j];
			}
		}
		// The rotated figure is measured so collides uses its own pivot; currentPiece is measured
		// again whether or not the turn was kept.
		measurePiece(rotatedPiece);
		if (!collides(rotatedPiece, pieceX, pieceY)) {
			for (int i = 0; i < pieceSize; i++) {
				for (int j = 0; j < pieceSize; j++) {
					currentPiece[i][j] = rotatedPiece[i][j];
				}
			}
		}
		measurePiece(currentPiece);
	}

	private final boolean stepDown() {
		dropTimer = 0;
		// A blocked step starts the lock delay in state 25 and remembers the current state.
		if (collides(currentPiece, pieceX, pieceY - 1)) {
			nextState = state;
			state = 25;
			landing = true;
			return true;
		}
		pieceY--;
		return false;
	}

	private final void initBoard() {
		// Ten columns; rows cover the screen below the top margin plus five: 320 px high, 14 px
		// margin and 12 px cells give 25 + 5 = 30.
		colCount = 10;
		rowCount = (screenHeight - topMargin) / cellHeight + 5;
		board = new byte[rowCount][colCount];
		for (int row = 0; row < rowCount; row++) {
			for (int col = 0; col < colCount; col++) {
				board[row][col] = 0;
			}
		}
		pieceSequence = new int[5];
		currentPiece = new int[4][4];
		previewB = new int[4][4];
		previewC = new int[4][4];
		previewD = new int[4][4];
		transposed = new int[4][4];
		rotatedPiece = new int[4][4];
		previewA = new int[4][4];
		// 100 columns hold up to 25 figures of width 4, matching the 25 color slots.
		figureData = new byte[4][100];
		colorIndices = new int[25];
		pieceSize = 4;
	}

	private final void prepareArcade() {
		// Arcade and classic setup are the same: an empty board, delay 60 and the intro state
		// queued.
		clearBoard();
		dropDelay = 60;
		nextState = 7;
	}

	private final void loadModeFigures(int mode) {
		// Each game gets a new background; modes 0 and 1 share one figure set and mode 2 uses
		// another.
		newBackground();
		switch (mode) {
			case 0:
				loadFigures("cfigures");
				return;
			case 1:
				loadFigures("cfigures");
				return;
			case 2:
				loadFigures("afigures");
				break;
			default:
				break;
		}
	}

	private final void prepareClassic() {
		clearBoard();
		dropDelay = 60;
		nextState = 7;
	}

	private final void prepareMode(int mode) {
		// levelGoalFor runs first, then the mode setup; classic and arcade set dropDelay back to
		// 60, while the campaign delay comes from computeQuotas.
		dropDelay = 60;
		linesThisLevel = 0;
		levelGoal = levelGoalFor(level);
		switch (mode) {
			case 0:
				prepareClassic();
				return;
			case 1:
				prepareCampaign();
				return;
			case 2:
				prepareArcade();
				break;
			default:
				break;
		}
	}

	private final void prepareCampaign() {
		clearBoard();
		// A missing level opens menu 7 with autoScroll instead of starting play.
		if (!loadLevel("t2levels", level)) {
			playing = false;
			gameShown = false;
			menuShown = true;
			menuActive = true;
			menuScreen.autoScroll = true;
			menuScreen.open(7);
			return;
		}
		nextState = 7;
	}

	private final boolean scoreLines() {
		// Returns whether state is 0 after scoring; updateGame does not use the result.
		addLineScore();
		if (state == 0) {
			return true;
		}
		return false;
	}

	private final void addLineScore() {
		clearLines();
		// Points are 2n² for n lines: 1 line gives 2, 4 lines give 32.
		int points = clearedLines * clearedLines * 2;
		score += points;
	}

	private final void clearLines() {
		// targetRow follows where the current original row now sits in board, so after each
		// removed row the same board row is checked again.
		int shift = 1;
		int targetRow = 0;
		int row = 0;
		clearedLines = 0;
		clearedCount = 0;
		for (; row < rowCount; row++) {
			int filled = 0;
			for (int col = 0; col < colCount; col++) {
				if (board[targetRow][col] > 0) {
					filled++;
				}
			}
			if (filled == colCount) {
				clearedLines++;
				clearedRows[clearedCount++] = row;
				for (int col = 0; col < colCount; col++) {
					startClearAnim(col, row, 120);
					try {
						// The cell above a cleared row gains a bottom edge (4) and the cell below
						// it a top edge (2).
						if (blocks[(row + 1) * colCount + col].data > 0) {
							int data = blocks[(row + 1) * colCount + col].data;
							int edges = unpackLow(data);
							int packed = pack(unpackHigh(data), edges | 4);
							blocks[(row + 1) * colCount + col].data = packed;
						}
					} catch (Exception ex) {}
					try {
						if (blocks[(row - 1) * colCount + col].data > 0) {
							int data = blocks[(row - 1) * colCount + col].data;
							int edges = unpackLow(data);
							int packed = pack(unpackHigh(data), edges | 2);
							blocks[(row - 1) * colCount + col].data = packed;
						}
					} catch (Exception ex) {}
					// Blocks from the cleared row upward are passed to dropBlock with -shift, and
					// shift grows by one for each row cleared earlier in this pass.
					for (int r = row; r < rowCount; r++) {
						dropBlock(col, r, -shift);
					}
					for (int r = targetRow; r < rowCount - 1; r++) {
						board[r][col] = board[r + 1][col];
					}
					board[rowCount - 1][col] = 0;
					if (board[targetRow][col] == bonusColorIndex) {
						bonusCount++;
					}
				}
				shift++;
			} else {
				targetRow++;
			}
		}
		if (clearedCount > 0) {
			// A flashTimer of 4 highlights the rows at 3 and 1.
			flashTimer = 4;
		}
		if (clearedLines > 0) {
			clearedThisTick = true;
		}
		// n cleared lines count 2n - 1 toward the level goal: 4 lines count 7.
		linesThisLevel += clearedLines;
		if (clearedLines > 0) {
			linesThisLevel += clearedLines - 1;
			if (vibrationEnabled) {
				SoundPlayer.vibrate();
			}
		}
		totalLines += clearedLines;
	}

	private static void endPointerFrame() {
		// Runs after each rendered frame so press and release flags are seen by exactly one frame;
		// a release queued during the frame ends the pointer now.
		if (pointerJustReleased) {
			pointerDown = false;
		}
		pointerJustPressed = false;
		pointerJustReleased = false;
		pointerFrameDone = true;
		if (pointerReleaseQueued) {
			pointerActive = false;
		}
	}

	public final void paint(Graphics graphics) {
		if (notStarted) {
			return;
		}
		try {
			// The buffering mode is decided on the first paint and kept.
			if (bufferMode < 0) {
				bufferMode = 0;
				if (isOldDevice() && !isDoubleBuffered()) {
					bufferMode = 1;
				}
			}
			if (bufferMode > 0) {
				if (backBuffer == null) {
					backBuffer = Image.createImage(screenWidth, screenHeight);
				}
				if (bufferGraphics == null) {
					bufferGraphics = backBuffer.getGraphics();
				}
				render(bufferGraphics);
				graphics.drawImage(backBuffer, 0, 0, 20);
				return;
			}
			render(graphics);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private void render(Graphics graphics) {
		// While the rotation notice is shown, the rest of the frame and endPointerFrame are
		// skipped.
		if (drawRotationWarning(graphics, 16777215, textRenderer)) {
			return;
		}
		renderScreen(graphics);
		endPointerFrame();
	}

	private void renderScreen(Graphics graphics) {
		if (InputHandler.paint(graphics)) {
			return;
		}
		try {
			if (inSplash) {
				drawSplash(graphics);
				return;
			}
			// While a menu is shown, the game frame goes into buffer when gameShown, otherwise
			// buffer is copied to the screen, and the menu paints on top.
			if (menuShown) {
				if (!bufferDrawn && gameShown) {
					drawGame(buffer.getGraphics());
				} else {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.drawImage(buffer, 0, 0, 20);
				}
				menuScreen.paint(graphics);
				return;
			}
			if (gameShown) {
				drawGame(graphics);
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private void openPauseMenu() {
		playing = false;
		menuActive = true;
		menuShown = true;
	}

	public final void startAtLevel(int level) {
		// Starts mode 1 at the given level; regularStart false restricts when saveGame stores it.
		gameMode = 1;
		this.level = level;
		totalLines = 0;
		score = 0;
		regularStart = false;
		freshGame = false;
		setupGame(true);
		beginGame();
	}

	public final void pointerDragged(int x, int y) {
		handlePointer(x, y, false, false, true);
	}

	public final void pointerPressed(int x, int y) {
		handlePointer(x, y, true, false, false);
	}

	public final void pointerReleased(int x, int y) {
		handlePointer(x, y, false, true, false);
	}

	private void showIntro() {
		state = 7;
		nextState = 9;
	}

	// restarts the music after the application was hidden
	private static void resumeSound() {
		if (resumeState < 2) {
			// Acts only after the canvas was hidden and shown again, and plays the music only
			// outside active play and outside the splash.
			return;
		}
		resumeState = 0;
		try {
			if ((!inGame || NET_Lizard.canvas.menuActive) && !NET_Lizard.canvas.inSplash) {
				playSound(4);
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	public final void startGame(int mode, boolean resumed) {
		regularStart = true;
		gameMode = mode;
		menuOption = (byte) menuScreen.selection;
		// A resumed game loads the saved record through setupGame(false); otherwise the board is
		// prepared fresh.
		if (resumed) {
			freshGame = false;
		} else {
			freshGame = true;
		}
		setupGame(false);
		beginGame();
	}

	public final void resumeGame() {
		playing = true;
		menuActive = false;
		menuShown = false;
	}

	// shows a notice while the screen is turned away from its start orientation
	private final boolean drawRotationWarning(Graphics graphics, int color, TextRenderer font) {
		int width = getWidth();
		int height = getHeight();
		// Rotated means each current dimension is closer to the other start dimension, e.g.
		// 320x240 on a canvas that started at 240x320.
		boolean rotated = Math.abs(getStartWidth() - height) < Math.abs(getStartWidth() - width)
				&& Math.abs(getStartHeight() - width) < Math.abs(getStartHeight() - height);
		if (!rotated) {
			return false;
		}
		int startWidth = getStartWidth();
		int startHeight = getStartHeight();
		if (messageLines == null || messageLines.length <= 0) {
			try {
				// Text comes from the rot_scr_err string resource, falling back to a fixed English
				// sentence.
				messageLines = Utils.text.wrapText(Utils.text.getString("rot_scr_err"), font, startWidth * 3 >> 2, true);
			} catch (Exception ex) {}
		}
		if (messageLines == null || messageLines.length <= 0) {
			try {
				messageLines = Utils.text.wrapText("This screen orientation is not supported.  Please adjust your screen position to continue.",
						font, startWidth * 3 >> 2, true);
			} catch (Exception ex) {}
		}
		graphics.setClip(0, 0, startWidth, startHeight);
		graphics.setColor(color);
		graphics.fillRect(0, 0, startWidth, startHeight);
		if (messageLines != null) {
			int lineStep = font.getHeight() * 2;
			// Lines are spaced two font heights apart and the block is centred vertically.
			int y = startHeight - (lineStep * messageLines.length - (lineStep - (font.getHeight() - font.letterSpacing))) >> 1;
			for (int i = 0; i < messageLines.length; i++) {
				int x = startWidth - font.stringWidth(messageLines[i]) >> 1;
				font.drawString(graphics, messageLines[i], x, y, 20);
				y += lineStep;
			}
			return true;
		}
		return true;
	}

	public final void run() {
		notStarted = false;
		// Device capabilities, resources and fonts are set up before the loop; the input handler
		// may ask to exit at once.
		touchScreen = hasTouch();
		alphaSupported = checkAlpha();
		ResourceLoader.init();
		Utils.init();
		loadFont();
		InputHandler.init(this, textRenderer);
		menuOnInput = InputHandler.configure(menuOnInput);
		if (InputHandler.isExitRequested()) {
			NET_Lizard.exitApp();
			return;
		}
		MenuScreen.loadMenuTexts();
		siteUrl = InputHandler.getSiteUrl();
		deviceFlag = InputHandler.readDeviceFlag();
		// The site address comes from the input handler, else from the application properties.
		if (siteUrl == null) {
			try {
				siteUrl = NET_Lizard.instance.getAppProperty("SiteURL");
			} catch (Exception ex) {}
		}
		if (siteUrl == null) {
			try {
				siteUrl = NET_Lizard.instance.getAppProperty("MIDlet-Info-URL");
			} catch (Exception ex) {}
		}
		if (siteUrl != null) {
			hasUrl = true;
		}
		active = true;
		inSplash = true;
		splashStage = 1;
		keyDown = false;
		firstPress = true;
		keyReleasePending = false;
		int repeatTimer = 0;
		ResourceLoader.tick();
		ResourceLoader.updateTimer();
		frameDuration = 0;
		while (running) {
			if (menuOnInput && InputHandler.shouldOpenMenu(!inGame)) {
				showMainMenu();
			}
			// While the input handler needs the screen, game logic stops and the screen repaints
			// every 7 ms.
			if (InputHandler.needsRepaint()) {
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(7L);
					continue;
				} catch (Exception ex) {
					continue;
				}
			}
			if (inSplash) {
				loadSplash();
			}
			try {
				Thread.sleep(7L);
			} catch (Exception ex) {}
			// While hidden the loop only sleeps.
			if (!active) {
				continue;
			}
			ResourceLoader.tick();
			long frameStart = System.currentTimeMillis();
			// key repeat: the first press acts at once, held keys repeat after a delay
			if (currentKeyCode != 0) {
				// Repeat delay is 150 ms in play, 700 ms in menus and 0 in menus 6 and 7; once the
				// delay has passed the key is processed on every pass, and star, pound and 0 act
				// only once because singleKey is cleared after the first pass.
				int repeatDelay;
				if (playing) {
					repeatDelay = 150;
				} else {
					repeatDelay = 700;
				}
				if (menuScreen != null && (menuScreen.menuId == 7 || menuScreen.menuId == 6)) {
					repeatDelay = 0;
				}
				if (firstPress) {
					processKey();
					singleKey = false;
					repeatTimer = 0;
					firstPress = false;
				} else {
					if ((repeatTimer += ResourceLoader.getDelta()) >= repeatDelay && (singleKey || repeatKey)) {
						processKey();
						singleKey = false;
					}
					if (!keyDown) {
						firstPress = true;
						repeatTimer = 0;
					}
				}
			}
			// With no key held, the next press counts as a first press and all latches reset.
			if (currentKeyCode == 0 && !firstPress) {
				firstPress = true;
				repeatTimer = 0;
				resetLatches();
			}
			if (InputHandler.isBusy()) {
				continue;
			}
			if (!inSplash) {
				if (playing) {
					try {
						frameTime = System.currentTimeMillis();
						updateGame();
						frameTime = System.currentTimeMillis() - frameTime;
					} catch (Exception ex) {}
				}
				if (menuActive) {
					menuScreen.update();
				}
			}
			// Vibration requests from pointer events are served here on the loop thread.
			if (vibrateRequested) {
				if (vibrationEnabled) {
					vibrateTap = true;
					vibrateIfNeeded();
				}
				vibrateRequested = false;
			}
			// Presses synthesized from touch are released after one pass.
			if (keyReleasePending) {
				releaseKey(lastKeyCode);
				keyReleasePending = false;
			}
			if (!running) {
				break;
			}
			repaintAndWait();
			ResourceLoader.updateTimer();
			ResourceLoader.limitFps();
			frameDuration = (int) (System.currentTimeMillis() - frameStart);
		}
		// After the loop ends, settings are saved, resources released and the application exits.
		saveSettings(true);
		Utils.release();
		releaseSound();
		NET_Lizard.exitApp();
	}

	private static boolean contains(String text, String part, boolean ignoreCase) {
		// Substring search using charsEqual; on a mismatch i moves back by the matched count, so
		// the search restarts one character after the failed start.
		if (text != null && part != null) {
			if (text.length() < part.length()) {
				return false;
			}
			int matched = 0;
			for (int i = 0; i < text.length() && matched < part.length(); i++) {
				if (charsEqual(text.charAt(i), part.charAt(matched), ignoreCase)) {
					matched++;
					if (matched >= part.length()) {
						return true;
					}
				} else {
					i -= matched;
					matched = 0;
				}
			}
			return false;
		}
		return false;
	}

	private static int pack(int high, int low) {
		// Puts the color in the high 16 bits and the edge flags in the low 16: pack(3, 6) is
		// 0x30006.
		return ((high & 0xffff) << 16) + (low & 0xffff);
	}

	// marks an edge wherever the neighbouring cell of the figure is empty
	private int packCell(int color, int above, int below, int left, int right) {
		// A cell with neighbours above and below only gets 8 | 16 = 24, left and right edges.
		int edges = 0;
		if (above == 0) {
			edges = 2;
		}
		if (below == 0) {
			edges |= 4;
		}
		if (left == 0) {
			edges |= 8;
		}
		if (right == 0) {
			edges |= 0x10;
		}
		return pack(color, edges);
	}

	public final void showNotify() {
		try {
			super.showNotify();
			active = true;
			hidden = false;
			// A show after hideNotify moves resumeState to 2, so the next input restarts the
			// music.
			if (resumeState == 1) {
				resumeState++;
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static void startSound(int sound, boolean force) {
		// Nothing plays while hidden or before a resume has completed; indexes at or above
		// soundLimit need force, which plays index soundLimit.
		if (!hidden && resumeState <= 0) {
			if (!force && sound >= soundLimit) {
				return;
			}
			if (soundEnabled) {
				// The player is created on first use, with a 33 ms pause after creation.
				if (SoundPlayer.player == null) {
					SoundPlayer.init(NET_Lizard.canvas);
					try {
						Thread.sleep(33L);
					} catch (Exception ex) {}
				}
				if (force) {
					sound = soundLimit;
				}
				SoundPlayer.play(sound);
			}
			return;
		}
	}

	public static final void playSound(int sound) {
		startSound(sound, false);
	}

	private static void releaseSound() {
		SoundPlayer.release();
	}

	public static void stopSound() {
		SoundPlayer.stop();
	}

	public final void newGame(int mode) {
		// Starts the given mode from level 0 with a freshly prepared board.
		regularStart = true;
		gameMode = mode;
		menuOption = (byte) menuScreen.selection;
		level = 0;
		score = 0;
		totalLines = 0;
		freshGame = false;
		setupGame(true);
		beginGame();
	}

	private void setupGame(boolean fresh) {
		// Figures and colors load first, then the board comes from the mode setup or the save,
		// then every block is placed on its cell; a fresh board gives each filled block all four
		// edges.
		menuScreen.active = false;
		if (pauseIcon == null) {
			pauseIcon = Utils.loadImage("/km.png");
		}
		try {
			loadModeFigures(gameMode);
		} catch (Exception ex) {}
		gameSeconds = 0;
		if (fresh) {
			prepareMode(gameMode);
		} else {
			loadGame();
			freshGame = false;
		}
		gameOver = false;
		state = 0;
		try {
			for (int row = 0; row < rowCount; row++) {
				for (int col = 0; col < colCount; col++) {
					Block block = blocks[row * colCount + col];
					block.x = (short) (cellWidth * col);
					block.y = (short) (cellHeight * row);
					block.targetY = block.y;
					if (fresh) {
						block.data = board[row][col] > 0 ? packCell(board[row][col], 0, 0, 0, 0) : 0;
					}
				}
			}
		} catch (Exception ex) {}
		try {
			// Five random figures with adjacent ones differing, then nextPiece shifts the queue
			// and loads the previews.
			pieceSequence[0] = ResourceLoader.random(figureCount);
			pieceSequence[1] = ResourceLoader.random(figureCount);
			pieceSequence[2] = ResourceLoader.random(figureCount);
			pieceSequence[3] = ResourceLoader.random(figureCount);
			pieceSequence[4] = ResourceLoader.random(figureCount);
			for (int i = 1; i < 5; i++) {
				while (pieceSequence[i] == pieceSequence[i - 1]) {
					pieceSequence[i] = ResourceLoader.random(figureCount);
				}
			}
			nextPiece();
			measurePiece(currentPiece);
		} catch (Exception ex) {}
		// Temporary board origin; drawGame recomputes both values each frame.
		boardLeft = cellWidth;
		boardBottom = cellHeight * rowCount;
		nextPiece();
		hardDrop = false;
		pieceVisible = true;
		ghostVisible = false;
		rotateLatch = false;
		boardVisible = false;
		// Without the intro, play starts directly in state 0.
		if (!introEnabled) {
			state = 0;
			nextState = 5;
			gameShown = true;
			ghostVisible = true;
			boardVisible = true;
			return;
		}
		state = 7;
		nextState = 9;
	}

	// draws a half-transparent black pixel over white and checks the blend
	private boolean checkAlpha() {
		// The test pixel's blue channel ends near 127 when blending works; the display must also
		// report more than two alpha levels. The result is cached in alphaState.
		if (alphaState < 0) {
			alphaState = 0;
			try {
				Image image = Image.createImage(1, 1);
				Graphics graphics = image.getGraphics();
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 1, 1);
				BaseCanvas.fillAlphaRect(graphics, 0, 0, 1, 1, 0, 127);
				int[] pixel = new int[1];
				image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
				int blue;
				if ((blue = pixel[0] & 0xff) > 96 && blue < 160) {
					alphaState = 1;
				}
				alphaLevels = Display.getDisplay(NET_Lizard.instance).numAlphaLevels();
				if (alphaState > 0 && alphaLevels > 2) {
					alphaState = 1;
				} else {
					alphaState = 0;
				}
			} catch (Exception ex) {
				alphaState = 0;
			}
		}
		if (alphaState > 0) {
			return true;
		}
		return false;
	}

	private boolean isOldDevice() {
		// The result is computed once and cached in oldDeviceFlag.
		if (oldDeviceFlag < 0) {
			oldDeviceFlag = 0;
			if (contains("SonyEricsson_W900_240x320", "Fly", false)) {
				oldDeviceFlag = 1;
			}
		}
		if (oldDeviceFlag > 0) {
			return true;
		}
		return false;
	}

	public static final boolean pointerIn(int x, int y, int width, int height) {
		// Bounds are half-open: x up to x + width - 1.
		if (pointerActive && pointerX >= x && pointerX < x + width && pointerY >= y && pointerY < y + height) {
			return true;
		}
		return false;
	}

	// a short tap that started and ended inside the area
	public static final boolean tapped(int x, int y, int width, int height) {
		// A tap moved no more than 10 px and lasted at most 410 ms: a press at (50, 50) released
		// at (58, 55) after 300 ms counts.
		if (pointerJustReleased && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height && pointerX >= x
				&& pointerX < x + width && pointerY >= y && pointerY < y + height && Math.abs(pointerX - pressX) <= 10
				&& Math.abs(pointerY - pressY) <= 10 && releaseTime - pressTime <= 410L) {
			return true;
		}
		return false;
	}

	public static final boolean pressedIn(int x, int y, int width, int height) {
		// True only in the frame the press happened, and only if it started inside the area.
		if (pointerActive && pointerJustPressed && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height) {
			return true;
		}
		return false;
	}

	private boolean hasTouch() {
		// Throwable is caught as well so a failing capability query means no touch.
		try {
			return hasPointerEvents();
		} catch (Exception ex) {
			return false;
		} catch (Throwable t) {
			return false;
		}
	}

	public static void pointerClear() {
		// Drops all pointer state so a tap already acted on is not handled again in the same
		// frame.
		pointerActive = false;
		pointerFrameDone = false;
		pointerReleaseQueued = false;
		pointerJustPressed = false;
		pointerJustReleased = false;
		pointerDown = false;
	}

	private static final void handlePointer(int x, int y, boolean pressed, boolean released, boolean dragged) {
		// A drag while the pointer is not down is treated as a press.
		if (pressed) {
			requestVibration();
		}
		if (pressed || dragged) {
			if (!pointerDown) {
				pressed = true;
			}
			pointerDown = true;
			pointerX = x;
			pointerY = y + pointerOffsetY;
			// The Y offset keeps pointerY in 0 to screenHeight-1: y = -3 with offset 0 sets the
			// offset to 3 and pointerY to 0, and the offset applies to later events too.
			if (pointerY < 0) {
				pointerOffsetY += -pointerY;
				pointerY = y + pointerOffsetY;
			}
			try {
				int maxY;
				if ((maxY = screenHeight - 1) > 0 && pointerY > maxY) {
					pointerOffsetY -= pointerY - maxY;
					pointerY = y + pointerOffsetY;
				}
			} catch (Exception ex) {}
			if (pressed) {
				pointerActive = true;
				pointerFrameDone = false;
				pointerReleaseQueued = false;
				pointerJustPressed = true;
			}
			if (pressed) {
				resumeSound();
			}
			if (pressed) {
				pressX = pointerX;
				pressY = pointerY;
				pressTime = System.currentTimeMillis();
			}
		}
		if (pressed) {
			NET_Lizard.canvas.vibrateTap = true;
		}
		// If a frame already saw the press, the release ends the pointer now; otherwise it is
		// queued until endPointerFrame.
		if (released) {
			pointerJustReleased = true;
			releaseTime = System.currentTimeMillis();
			if (pointerFrameDone) {
				pointerActive = false;
				return;
			}
			pointerReleaseQueued = true;
		}
	}

	// the screen is split into a 3x4 keypad; tapped sequences toggle the cheat mode
	public final void checkTouchCheat(int width, int height) {
		// Keys are laid out row by row, three per row, and index walks them in that order. It acts
		// only on the press frame or the first held frame after a lift; pound arms the counter,
		// and three taps on 2 after arming toggle cheatEnabled.
		int cellW = width / 3;
		int cellH = height >> 2;
		int[] keys = {KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9, KEY_STAR, KEY_NUM0, KEY_POUND};
		int index = 0;
		if (pointerDown && (pointerJustPressed || pointerUp)) {
			for (int row = 0; row < 4; row++) {
				for (int col = 0; col < 3; col++) {
					if (pointerIn(col * cellW, row * cellH, cellW, cellH)) {
						try {
							if (pointerJustPressed) {
								vibrateTap = true;
							}
							switch (keys[index]) {
								case KEY_POUND:
									cheatArmed = true;
									break;
								case KEY_NUM1:
									for (int i = 0; i < cheatTaps.length; i++) {
										if (i != 1) {
											cheatTaps[i] = 0;
										}
									}
									if (!cheatArmed && cheatTaps[1] <= 0) {
										break;
									}
									if (++cheatTaps[1] == 3) {
										cheatArmed = false;
									}
									break;
								case KEY_NUM2:
									for (int i = 0; i < cheatTaps.length; i++) {
										if (i != 2) {
											cheatTaps[i] = 0;
										}
									}
									if ((cheatArmed || cheatTaps[2] > 0) && ++cheatTaps[2] == 3) {
										cheatEnabled = !cheatEnabled;
									}
									cheatArmed = false;
									break;
								case KEY_NUM3:
									for (int i = 0; i < cheatTaps.length; i++) {
										if (i != 3) {
											cheatTaps[i] = 0;
										}
									}
									if (!cheatArmed && cheatTaps[3] <= 0) {
										break;
									}
									if (++cheatTaps[3] == 3) {
										cheatArmed = false;
									}
									break;
								case KEY_NUM7:
									for (int i = 0; i < cheatTaps.length; i++) {
										if (i != 7) {
											cheatTaps[i] = 0;
										}
									}
									if (!cheatArmed && cheatTaps[7] <= 0) {
										break;
									}
									if (++cheatTaps[7] == 3) {
										cheatArmed = false;
									}
									break;
								case KEY_NUM8:
									for (int i = 0; i < cheatTaps.length; i++) {
										if (i != 8) {
											cheatTaps[i] = 0;
										}
									}
									if (!cheatArmed && cheatTaps[8] <= 0) {
										break;
									}
									if (++cheatTaps[8] == 3) {
										cheatArmed = false;
									}
									break;
								case KEY_NUM9:
									for (int i = 0; i < cheatTaps.length; i++) {
										if (i != 9) {
											cheatTaps[i] = 0;
										}
									}
									if (!cheatArmed && cheatTaps[9] <= 0) {
										break;
									}
									if (++cheatTaps[9] == 3) {
										cheatArmed = false;
									}
									break;
								default:
									cheatArmed = false;
									for (int i = 0; i < cheatTaps.length; i++) {
										cheatTaps[i] = 0;
									}
									break;
							}
						} catch (Exception ex) {}
					}
					index++;
				}
			}
		}
		if (pointerDown) {
			pointerUp = false;
			return;
		}
		pointerUp = true;
	}

	private void vibrateIfNeeded() {
		// Duration is 36 ms, 77 ms for medium and 130 ms for long, long taking precedence; all
		// flags reset after one vibration.
		if (isOldDevice()) {
			return;
		}
		if (!vibrationEnabled) {
			return;
		}
		if (vibrateTap || vibrateSoft || vibrateMedium || vibrateLong) {
			int duration = 36;
			if (vibrateMedium) {
				duration = 77;
			}
			if (vibrateLong) {
				duration = 130;
			}
			if (Utils.canVibrate) {
				try {
					SoundPlayer.vibrateFor(duration);
				} catch (Exception ex) {}
			}
			vibrateLong = false;
			vibrateMedium = false;
			vibrateSoft = false;
			vibrateTap = false;
		}
	}

	private static void requestVibration() {
		// Only sets a flag; the loop serves it on its own thread.
		vibrateRequested = true;
	}
}
