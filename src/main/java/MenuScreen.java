/*
 * Runs the game's menu layer. It tracks which menu is open (menuId), which entries of each menu
 * are enabled, the selected row and the scroll window, and draws all of this over a background.
 * Key and touch input reach moveUp, moveDown, moveLeft, moveRight and select, which change the
 * selection or call open, goBack, showPopup and showAlert; open resets the per-menu state and must
 * run before a menu is painted. update advances timers from ResourceLoader.getDelta() each frame:
 * cursor slide, logo drop, softkey swaps, text scrolling and alert delay. paint then renders that
 * state, dimming what lies behind popups and alerts through the game's shared buffer image.
 * loadMenuTexts must fill texts before init runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fields hold display settings shared by every instance; instance fields hold the state of
 * the single menu stack driven by one TetrisCanvas.
 */
public final class MenuScreen {
    /**
     * Copied from TetrisCanvas in init; drawBar and the layout code read these copies rather than
     * the canvas values.
     */
    public static int screenHeight;
    /**
     * Upper bound on the magnitude of textScrollSpeed in scrollText; the static block sets it to
     * 8.
     */
    public static int maxScrollSpeed;
    public static int screenWidth;
    /**
     * Number of keyboard rows the cursor can reach, set by initKeyboard to two less than the
     * length of keyRows.
     */
    private int keyRowCount;
    /**
     * Character rows of the name-entry keyboard, copied from texts[16] starting at its second
     * entry.
     */
    private String[] keyRows;
    /**
     * Column count taken from the first keyboard row; moveRight clamps keyCol to it.
     */
    private int keyColCount;
    /**
     * When true, softkey label changes animate through their offsets in updateSoftkeys; when false
     * they switch at once.
     */
    public static boolean smoothScroll;
    /**
     * Enables the 0/1 toggling of blinkFrame in animate; when false, blinkFrame stays at 0.
     */
    public static boolean useAnimations = true;
    /**
     * Enables the animFrame cycle in animate, which drives the frame offsets of sprites 2 and 3.
     */
    public static boolean cycleEnabled = true;
    /**
     * Enables the wave drop of the logo in update; without it the logo sits at y 0 once
     * logoEnabled is set.
     */
    public static boolean fadeEnabled;
    /**
     * Milliseconds accumulated towards the next automatic text line step; update advances a line
     * every 750 ms while autoScroll is on.
     */
    public int autoScrollTimer;
    /**
     * Milliseconds accumulated by drawFallingBackground; the cell grid shifts down one row each
     * time it reaches 200.
     */
    public int backgroundTimer;
    public int animTimer;
    /**
     * 0 paints the game's own background, 1 paints the falling-cell grid; other values paint no
     * background.
     */
    public int backgroundMode;
    /**
     * Set once game.newBackground has run for the current menu session, so open calls it only on
     * the first non-pause menu; close clears it.
     */
    public boolean gamePrepared;
    public int downFlashTimer;
    public int itemBarHeight;
    public boolean downFlash;
    /**
     * Index 0 is the up or left arrow, index 1 the down or right arrow. A positive value is a
     * countdown in milliseconds, lowered in update; while it is nonzero the arrow sprite is drawn
     * shifted, as if pressed.
     */
    public int[] arrowPressed = {0, 0};
    public int[] softkeyIds = {0, 0};
    /**
     * One byte per background cell; values 1 to 7 are drawn as sprite frame value minus 1, and any
     * other value leaves the cell empty.
     */
    public byte[][] backgroundCells;
    public byte[][] backgroundMarks;
    private int leftSoftkey;
    /**
     * The label array of the open menu, the same array object as texts[menuId]; entry 0 is the
     * title and entries from 1 are the rows.
     */
    private String[] items;
    public int menuId;
    private int rightSoftkey;
    /**
     * A 1-based row counter that moves with menuSelection[menuId] on up and down keys and is kept
     * inside the window while dragging.
     */
    public int selection;
    /**
     * 1-based visible position of the top row in the list window; updateVisibleRange and list
     * dragging keep it in range.
     */
    private int firstVisible;
    /**
     * Two different values, neither equal to 7, refreshed by pickRandomPair on every open.
     */
    public int[] randomPair;
    public int cursorSpeed;
    /**
     * Current y of the highlight bar; update moves it towards targetCursorY each tick, so it
     * slides rather than jumps.
     */
    public int cursorY;
    private int keyCol;
    private int keyRow;
    /**
     * Number of characters typed into playerName; select keeps it at 7 or below, so the next write
     * index stays inside the 8-slot array.
     */
    private int nameLength;
    /**
     * A popup is showing; while true, select routes input to the popup and paint draws it over the
     * dimmed buffer.
     */
    public boolean popupVisible;
    public boolean alertVisible;
    public boolean hasScrollBar;
    public int frameTimer;
    public boolean autoScroll = false;
    /**
     * Per-tick change of slideOffset while a mode slide runs; nonzero also blocks previousMode and
     * nextMode.
     */
    private int slideSpeed;
    private int slideWidth;
    private int slideOffset;
    public int selectedMode;
    public boolean blinkOn;
    public int animFrame;
    public boolean active;
    /**
     * Set when the name screen opens, so the first keypress clears the blank name before typing
     * into it.
     */
    private boolean nameFresh;
    private int leftSoftkeySpeed;
    private int leftSoftkeyOffset;
    /**
     * Phase fed to ResourceLoader.wave for the logo drop; update raises it by 10 per tick.
     */
    public int logoPhase;
    public int logoAmplitude;
    public int logoY;
    /**
     * True for front-end menus, which repaint themselves fully; open sets it false only for the
     * pause menu 8, while menus 5 and 9 keep the previous value, so the exit confirmation drawn in
     * game stays an overlay.
     */
    public boolean ready;
    private TetrisCanvas game;
    public int blinkFrame;
    /**
     * Count of enabled entries of the open menu, not counting the title entry; list navigation
     * wraps at this value.
     */
    public int itemCount;
    public int gridRows;
    public int gridCols;
    private int softkeyHeight;
    /**
     * When a menu has more enabled entries than this, the window shows a fixed number of rows
     * instead of all entries.
     */
    public int visibleLimit;
    /**
     * Rows that fit in a front-end list window, capped at 10 by init.
     */
    public int visibleCount;
    /**
     * Rows that fit in the pause-menu window, counted over the full screen height in init.
     */
    public int pauseVisibleCount;
    public int maxRows;
    /**
     * enabledItems[menu][entry] is 1 when the entry is shown and 0 when it is skipped; loadTexts
     * sets entry 0 to 0 for menus 0 to 9, and open rebuilds menu 22.
     */
    public int[][] enabledItems;
    private String creditsText;
    private String[] messageLines;
    public int contentWidth;
    public TextRenderer font;
    private String helpText;
    private int logoMargin;
    private int maxItemWidth;
    /**
     * Per sprite slot: [0] frame width, [1] frame height, [2] and [3] source offsets used by
     * drawSprite; [4] and [5] are filled in loadImages before ResourceLoader.prepareSprite runs.
     */
    public int[][] layout;
    private Image[] images;
    public int rowSpacing;
    /**
     * Per menu, the selected visible position counted from 1 among enabled entries;
     * nextEnabledIndex turns it into an index into texts.
     */
    public int[] menuSelection;
    /**
     * Menu label tables loaded by loadMenuTexts; texts[menu][0] is a menu's title, and several
     * tables (11, 12, 14, 16, 19 to 22) supply labels for other screens.
     */
    public static String[][] texts;
    private int centerX;
    private int menuY;
    /**
     * listTop and listBottom bound the vertical band where a touch starts list dragging;
     * drawTextScreen rewrites them for the help and credits screens.
     */
    public int listBottom;
    public int listTop;
    public int popupAnchor;
    public int popupY;
    public String[] alertLines;
    public boolean alertReady;
    public int alertHeight;
    public int alertAction;
    public int alertScroll;
    public int alertMaxScroll;
    public int alertTimer;
    public int alertWidth;
    public int alertX;
    public int alertY;
    public int popupType;
    public int alertLeftSoftkey;
    public int popupLineCount;
    public int alertRightSoftkey;
    public String[] popupLines;
    public int popupLineSpacing;
    public int popupOffsetX;
    public int popupOffsetY;
    public int popupWidth;
    public int popupCenterY;
    /**
     * Fixed 8-character name buffer, padded with spaces.
     */
    private char[] playerName;
    /**
     * Pointer movement not yet turned into whole-row scroll steps while the list is dragged.
     */
    public int dragAccumulator;
    private int targetLeftSoftkey;
    private int targetRightSoftkey;
    /**
     * Rows drawn in the list window for the open menu, chosen by updateVisibleRange.
     */
    private int visibleItems;
    public int lastDragY;
    public int lastTextDragY;
    public boolean textDragging;
    /**
     * Row that was selected before the last open; goBack restores it when returning to the main
     * menu.
     */
    public int savedSelection;
    public boolean logoAnimating;
    private int pauseCenterX;
    private int pauseCenterY;
    /**
     * Decides what the exit confirmation (menu 9) does: true ends the game via stopGame, false
     * returns to the menu via returnToMenu.
     */
    private boolean exitFromMainMenu;
    private int rightSoftkeySpeed;
    private int rightSoftkeyOffset;
    public int marginTop;
    public int marginRight;
    public int marginLeft;
    public static boolean slideEnabled = true;
    public boolean listDragging;
    /**
     * Height in pixels of the text area on the help and credits screens; resetTextScroll divides
     * it by the font height.
     */
    private int textAreaHeight;
    private int maxTextScroll;
    /**
     * Bit 4 enables scroll motion, bit 8 makes textHeight the full text height, bit 0x10 selects
     * eased stepping that decays to rest, and bit 0x20 clamps the scroll instead of wrapping it.
     */
    public int textFlags;
    public TextRenderer textFont;
    /**
     * Scroll position of the text block in pixels; drawTextBlock moves lines up as it grows.
     */
    public int textScroll;
    public int textScrollSpeed;
    public int textScrollDirection;
    public int textLineHeight;
    private int textScrollLine;
    public boolean logoEnabled;
    private boolean imagesLoaded;
    private boolean vibrationOn;
    private boolean musicOn;
    private boolean soundOn;
    /**
     * Record slot shown on the records screen, kept between 1 and 3 by moveLeft and moveRight.
     */
    private int selectedSlot;
    public int rowPadding;
    public int textWidth;
    public int textHeight;
    public int upFlashTimer;
    public boolean upFlash;

    static {
        smoothScroll = true;
        fadeEnabled = true;
        maxScrollSpeed = 8;
    }

    /**
     * Only clears timers and scroll state; sizes, fonts and images are set later by init.
     */
    public MenuScreen() {
        animTimer = 0;
        frameTimer = 0;
        autoScrollTimer = 0;
        textScroll = 0;
        textScrollSpeed = 0;
        textScrollDirection = 0;
        listDragging = false;
        animFrame = 0;
        blinkFrame = 0;
        backgroundTimer = 0;
    }

    // Maps a visible position to an item index, skipping disabled items.
    private final int nextEnabledIndex(int position) {
        int index = position;
        int limit = position;
        for (int i = 1; i < limit; i++) {
            if (enabledItems[menuId][i] == 0) {
                index++;
                limit++;
            }
        }
        for (; enabledItems[menuId][index] == 0; index++) {}
        return index;
    }

    /**
     * Handles the back key. Front-end menus go to the exit confirmation from the main menu or to
     * the main menu from any other menu; the pause menu itself resumes play; menus opened from the
     * pause menu return to it. The main menu's first screen (menu 0) ignores back.
     */
    private void goBack() {
        if (this.menuId == 0) {
            return;
        }
        // A popup open over a front-end menu is closed first, and the buffer is marked stale so
        // the next paint redraws it.
        if (popupVisible && ready) {
            popupVisible = false;
            game.bufferDrawn = false;
        }
        // The previous menu id, exit flag and saved row are read before open runs, because open
        // overwrites menuId and savedSelection and may reset exitFromMainMenu.
        int menu = this.menuId;
        boolean fromMain = this.exitFromMainMenu;
        int saved = this.savedSelection;
        if (ready && menu == 1) {
            open(9);
            selection = saved;
            // The restored row is checked against the new menu's enabled flags and limited below
            // by 1, so a row that is now disabled or invalid falls back to the first row.
            if (enabledItems[this.menuId][selection] == 0) {
                selection = 1;
            }
            if (menu > texts[1].length) {
                selection = 1;
            }
            if (selection < 1) {
                selection = 1;
            }
        } else if (ready) {
            open(1);
            selection = saved;
            if (enabledItems[this.menuId][selection] == 0) {
                selection = 1;
            }
            if (menu > texts[1].length) {
                selection = 1;
            }
            if (selection < 1) {
                selection = 1;
            }
        } else if (menu == 8) {
            game.resumeGame();
            close();
        } else if (menu != 8) {
            open(8);
            if (menu == 9 && fromMain) {
                selection = texts[8].length - 1;
            }
            if (menu == 9 && !fromMain) {
                selection = texts[8].length - 2;
            }
            selection = 1;
            this.savedSelection = selection;
        }
        // The window must be recomputed for the new menuId, since the row count and the selection
        // have changed.
        updateVisibleRange();
    }

    /**
     * Returns false for every call, so the slot searches in moveLeft, moveRight and open run until
     * their range bounds end them.
     */
    private static boolean isLevelAvailable() {
        return false;
    }

    /**
     * Overwrites all 8 slots with spaces; before init allocates playerName there is nothing to
     * clear.
     */
    private final void clearName() {
        if (playerName == null) {
            return;
        }
        for (int i = 0; i < 8; i++) {
            playerName[i] = ' ';
        }
    }

    /**
     * Left key. Mode menus 2 and 3 step to the previous mode, the records screen looks for a lower
     * slot, and the name keyboard moves one column left, stopping at column 0.
     */
    public final void moveLeft() {
        switch (menuId) {
            case 2:
            case 3:
                previousMode();
                break;
            case 4:
                {
                    // Trace with selectedSlot 2: step 1 gives 1, not below 1, and isLevelAvailable
                    // is false, so the loop goes on; step 2 gives 0, step is reset to 0, and
                    // selectedSlot stays 2. Only the left arrow press is recorded.
                    int step = 0;
                    do {
                        step++;
                        if (selectedSlot - step < 1) {
                            step = 0;
                            break;
                        }
                    } while (!isLevelAvailable());
                    selectedSlot -= step;
                    // A 1 ms countdown, so the pressed look is cleared on the next frame tick in
                    // update.
                    arrowPressed[0] = 1;
                    return;
                }
            case 10:
                keyCol--;
                if (keyCol < 0) {
                    keyCol = 0;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Right key, the mirror of moveLeft; slots stay at 3 or below and the keyboard column stops at
     * keyColCount - 1.
     */
    public final void moveRight() {
        switch (menuId) {
            case 2:
            case 3:
                nextMode();
                break;
            case 4:
                {
                    int step = 0;
                    do {
                        step++;
                        if (selectedSlot + step > 3) {
                            step = 0;
                            break;
                        }
                    } while (!isLevelAvailable());
                    selectedSlot += step;
                    arrowPressed[1] = 1;
                    return;
                }
            case 10:
                keyCol++;
                if (keyCol >= keyColCount) {
                    keyCol = keyColCount - 1;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Draws one line of the text screen only if it overlaps the clip band. Example: clipTop 40,
     * clipHeight 100 and line height 12 draw lines whose y lies from 29 to 139.
     */
    private void drawTextLine(Graphics graphics, int x, int y, int left, int width, int clipTop, int clipHeight, String line) {
        int lineHeight = textFont.getHeight();
        int anchor = 0;
        int aligned = 0;
        char first = '\0';
        // An empty or null line makes charAt throw; the catch leaves first as '\0', so the line
        // takes the plain left-aligned path.
        try {
            first = line.charAt(0);
        } catch (Exception e) {}
        // A leading '/' right-aligns the line, a leading '|' centers it.
        switch (first) {
            case '/':
                anchor = Graphics.RIGHT;
                x = left + width;
                aligned = 1;
                break;
            case '|':
                anchor = Graphics.HCENTER;
                x = left + (width >> 1);
                aligned = 1;
                break;
            default:
                break;
        }
        if (y < clipTop + clipHeight && y > clipTop - lineHeight) {
            if (aligned != 0) {
                // The marker character is skipped by starting the substring at offset 1 with
                // length minus one.
                textFont.drawSubstring(graphics, line, 1, line.length() - 1, x, y, anchor | Graphics.TOP);
                return;
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            textFont.drawString(graphics, line, x, y, 20);
        }
    }

    /**
     * Draws lines firstLine up to firstLine + lineCount, capped at the number of lines, from a
     * start point near the bottom of the box. In scrolling mode they move up as textScroll grows.
     * Example: y 30, height 200, font 12, textScroll 24 and line height 12 give a start of 30 +
     * 200 - 6 - 12 = 212.
     */
    private void drawTextBlock(Graphics graphics, int x, int y, int width, int height, int clipX, int firstLine, int lineCount, boolean fixed) {
        this.textHeight = height;
        int lineY = y + height - (textFont.getHeight() >> 1);
        if (fixed) {
            lineY = y + height;
        }
        if (!fixed) {
            lineY -= textScroll - textLineHeight;
        }
        // The clip confines every line to the text box, so lines scrolled past its edges are cut
        // off.
        graphics.setClip(clipX, y, width, height);
        try {
            int end;
            if ((end = firstLine + lineCount) > messageLines.length) {
                end = messageLines.length;
            }
            for (int i = firstLine; i < end; i++) {
                drawTextLine(graphics, x, lineY, x, width, y, height, messageLines[i]);
                lineY += textLineHeight;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Front-end menus repaint only while the buffer is stale. Once a popup or alert has cached its
     * dimmed backdrop in game.buffer and set bufferDrawn, the outer test fails and only the cached
     * image and the overlay are drawn. In the pause menu the buffer is dimmed once and the items
     * are drawn straight to the screen each frame.
     */
    public final void paint(Graphics graphics) {
        try {
            graphics.setClip(0, 0, TetrisCanvas.screenWidth, TetrisCanvas.screenHeight);
            if (active && (!game.bufferDrawn || !ready)) {
                // A front-end screen with a stale buffer is cleared to black before its parts are
                // drawn.
                if (!game.bufferDrawn && ready) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, TetrisCanvas.screenWidth, TetrisCanvas.screenHeight);
                }
                switch (menuId) {
                    // Mode, level and keyboard menus draw nothing in this switch.
                    case 2:
                    case 3:
                    case 10:
                        break;
                    case 4:
                        drawBackground(graphics);
                        drawRecords(graphics);
                        break;
                    case 6:
                    case 7:
                        drawBackground(graphics);
                        drawTextScreen(graphics);
                        if (menuId == 7) {
                            // Only the credits screen (menu 7) passes the screen size to
                            // game.checkTouchCheat.
                            game.checkTouchCheat(TetrisCanvas.screenWidth, TetrisCanvas.screenHeight);
                        }
                        break;
                    default:
                        if (ready) {
                            Graphics target = graphics;
                            // When an overlay is about to show and has no backdrop yet, the menu
                            // is drawn into game.buffer instead, so the overlay code below can dim
                            // that image and reuse it.
                            if ((popupVisible || alertVisible) && !game.bufferDrawn) {
                                target = game.buffer.getGraphics();
                            }
                            drawBackground(target);
                            drawFooter(target);
                            drawMenuItems(target, centerX, menuY);
                            drawLogo(target);
                            break;
                        }
                        if (!game.bufferDrawn) {
                            Graphics bufferGraphics;
                            (bufferGraphics = game.buffer.getGraphics()).setColor(0);
                            // The translucent black fill over the buffer is drawn once, then
                            // bufferDrawn stops it from darkening again each frame.
                            fillTranslucent(bufferGraphics, 0, 0, TetrisCanvas.screenWidth, TetrisCanvas.screenHeight);
                            game.bufferDrawn = true;
                        }
                        // The pause menu is centred on pauseCenterX and pauseCenterY rather than
                        // on the front-end list position.
                        drawMenuItems(graphics, pauseCenterX, pauseCenterY);
                        break;
                }
            }
            // The alert and popup blocks follow the same steps: dim the buffer once if needed,
            // blit it full screen, then draw the overlay on top.
            if (alertVisible) {
                if (!game.bufferDrawn) {
                    Graphics bufferGraphics;
                    (bufferGraphics = game.buffer.getGraphics()).setClip(0, 0, TetrisCanvas.screenWidth, TetrisCanvas.screenHeight);
                    bufferGraphics.setColor(0);
                    fillTranslucent(bufferGraphics, 0, 0, TetrisCanvas.screenWidth, TetrisCanvas.screenHeight);
                    game.bufferDrawn = true;
                }
                graphics.drawImage(game.buffer, 0, 0, 20);
                drawAlert(graphics);
            }
            if (popupVisible) {
                if (!game.bufferDrawn) {
                    Graphics bufferGraphics;
                    (bufferGraphics = game.buffer.getGraphics()).setClip(0, 0, TetrisCanvas.screenWidth, TetrisCanvas.screenHeight);
                    bufferGraphics.setColor(0);
                    fillTranslucent(bufferGraphics, 0, 0, TetrisCanvas.screenWidth, TetrisCanvas.screenHeight);
                    game.bufferDrawn = true;
                }
                graphics.drawImage(game.buffer, 0, 0, 20);
                drawPopup(graphics, centerX, popupCenterY);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the cell grid and every 200 ms of accumulated delta moves it down one row. The bottom
     * row is dropped and a fresh random row enters at the top.
     */
    private void drawFallingBackground(Graphics graphics) {
        int cellWidth = game.cellWidth;
        int cellHeight = game.cellHeight;
        backgroundTimer += ResourceLoader.getDelta();
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                if (backgroundCells[row][col] > 0 && backgroundCells[row][col] < 8) {
                    game.drawSprite(graphics, col * cellWidth, row * cellHeight, backgroundCells[row][col] - 1, 0, 5);
                }
            }
        }
        // Shift the cells down one row and fill the top row with new random cells.
        if (backgroundTimer >= 200) {
            // Rows are copied from the bottom up, so each row takes the row above before that row
            // changes; copying top-down would spread row 0 over the whole grid.
            for (int row = gridRows - 1; row > 0; row--) {
                for (int col = 0; col < gridCols; col++) {
                    backgroundCells[row][col] = backgroundCells[row - 1][col];
                }
            }
            for (int col = 0; col < gridCols; col++) {
                // Each new cell is ResourceLoader.random(10); only values 1 to 7 are drawn, so
                // other values leave gaps.
                backgroundCells[0][col] = (byte) ResourceLoader.random(10);
            }
            backgroundTimer = 0;
            return;
        }
    }

    /**
     * Mode 0 hands painting to the game, mode 1 draws the falling grid, and other modes leave the
     * background undrawn.
     */
    private final void drawBackground(Graphics graphics) {
        switch (backgroundMode) {
            case 0:
                game.paintBackground(graphics, false);
                return;
            case 1:
                drawFallingBackground(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Fills a full-width black band with one-pixel white lines (0xFFFFFF) on its top and bottom
     * rows. The clip is reset first because sprite drawing leaves a narrow clip behind.
     */
    private void drawBar(Graphics graphics, int y, int height) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, y, TetrisCanvas.screenWidth, height);
        graphics.setColor(16777215);
        graphics.fillRect(0, y, TetrisCanvas.screenWidth, 1);
        graphics.fillRect(0, y + (height - 1), TetrisCanvas.screenWidth, 1);
    }

    /**
     * Draws the alert box centred on alertX and alertY, starting at line alertScroll and stopping
     * before a line would go past bottom minus one line height. When the text scrolls, it adds
     * arrow sprites and a thumb on the right edge.
     */
    private void drawAlert(Graphics graphics) {
        int top = alertY - (alertHeight >> 1);
        int bottom = alertY + (alertHeight >> 1);
        int left;
        int x = left = alertX - (alertWidth >> 1);
        int y = top;
        // margin is 1/64 of the screen width, for example 3 px on a 240-pixel screen; marked lines
        // are placed relative to the screen edge or centre minus this margin.
        int margin = screenWidth >> 6;
        // The band spans the alert plus half a line above and half a line below, so text sits
        // inside its white edges.
        int barHeight = bottom - top + font.getHeight();
        drawBar(graphics, top - (font.getHeight() >> 1) - 1, barHeight);
        int anchor = 0;
        for (int line = this.alertScroll; line < alertLines.length; line++) {
            int aligned = 0;
            char first = '\0';
            try {
                first = alertLines[line].charAt(0);
            } catch (Exception e) {}
            switch (first) {
                case '/':
                    anchor = Graphics.RIGHT;
                    x = TetrisCanvas.screenWidth - margin * 2;
                    aligned = 1;
                    break;
                case '|':
                    anchor = Graphics.HCENTER;
                    x = TetrisCanvas.screenWidth / 2 - margin;
                    aligned = 1;
                    break;
                default:
                    x = left;
                    break;
            }
            if (aligned != 0) {
                font.drawSubstring(graphics, alertLines[line], 1, alertLines[line].length() - 1, x, y, anchor | Graphics.TOP);
            } else {
                font.drawString(graphics, alertLines[line], x, y, 0);
            }
            if ((y += font.getHeight()) > bottom - font.getHeight()) {
                break;
            }
        }
        if (hasScrollBar) {
            int step = 1;
            // Screens taller than 204 px use 2-pixel steps for arrow offsets and thumb size
            // instead of 1.
            if (TetrisCanvas.screenHeight > 204) {
                step = 2;
            }
            int arrowHeight = layout[6][1];
            int arrowWidth = layout[6][0];
            int arrowX = screenWidth - arrowWidth;
            int upShift = 0;
            int downShift = 0;
            if (arrowPressed[0] != 0) {
                upShift = step * 2;
            }
            if (arrowPressed[1] != 0) {
                downShift = step * 2;
            }
            drawSpriteFrame(graphics, arrowX, top - upShift + step, 6, 1, 0);
            drawSpriteFrame(graphics, arrowX, bottom + downShift - step * 4, 6, 0, 0);
            graphics.setClip(0, 0, TetrisCanvas.screenWidth, TetrisCanvas.screenHeight);
            // The thumb moves along the track in proportion to alertScroll / alertMaxScroll.
            // Example: top 80, bottom 240, arrow 10x10, step 2: track 160 - 10 - 14 - 2 = 134; at
            // scroll 3 of 6 it lands at 80 + 67 + 10 + 4 + 1 = 162. showAlert keeps alertMaxScroll
            // at 1 or more whenever hasScrollBar is set.
            graphics.fillRect(arrowX + (arrowWidth >> 2), top + (bottom - top - arrowHeight - step * 7 - 2) * alertScroll / alertMaxScroll + arrowWidth + step * 2 + 1,
                    arrowWidth - (arrowWidth >> 2) * 2, step);
        }
    }

    /**
     * Draws the loading screen: a title band near the top, a percent band near the bottom, and a
     * progress bar two lines above the percent band whose filled width is screenWidth * percent /
     * 100 (108 px at 45% on a 240-pixel screen).
     */
    public final void paintLoading(Graphics graphics, int percent) {
        drawBackground(graphics);
        int barHeight = font.getHeight() + (font.getHeight() >> 1);
        int titleY = font.getHeight() * 2;
        int progressHeight = font.getHeight() >> 1;
        // Centres a band on the text's visible height. Shift binds looser than minus, so for font
        // height 12 with descent 3 the band is 18, the text 9, and the offset -(9 >> 1) = -4.
        int offset = -(barHeight - (font.getHeight() - font.descent) >> 1);
        drawBar(graphics, titleY + offset, barHeight);
        font.drawString(graphics, texts[19][1], centerX, titleY, 17);
        // The > and < markers sit half the screen width minus 1/16 of it to each side of the
        // centre.
        int arrowGap = (screenWidth >> 1) - (screenWidth >> 4);
        int leftArrowX = centerX - arrowGap;
        font.drawString(graphics, ">", leftArrowX, titleY, 20);
        int rightArrowX = centerX + arrowGap - font.stringWidth("<");
        font.drawString(graphics, "<", rightArrowX, titleY, 20);
        int percentY = screenHeight - font.getHeight() * 2;
        drawBar(graphics, percentY + offset, barHeight);
        font.drawString(graphics, new StringBuffer().append(percent).append("%").toString(), centerX, percentY, 17);
        int progressY = percentY - font.getHeight() * 2;
        graphics.setClip(0, progressY, screenWidth, progressHeight);
        // If the palette lookup throws, the color stays white from the last drawBar, so the empty
        // track is drawn white.
        try {
            graphics.setColor(game.bgPalette[game.paletteIndex][game.bgPalette.length - 1]);
        } catch (Exception e) {}
        graphics.fillRect(0, progressY, screenWidth, progressHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, progressY, screenWidth * percent / 100, progressHeight);
    }

    /**
     * Draws the logo centred at the animated logoY for every menu except the records, pause and
     * keyboard screens.
     */
    private void drawLogo(Graphics graphics) {
        switch (menuId) {
            case 4:
            case 8:
            case 10:
                return;
            default:
                {
                    int halfWidth = layout[4][0] >> 1;
                    drawSprite(graphics, centerX - halfWidth, logoY, 4);
                    return;
                }
        }
    }

    /**
     * Draws the list window centred vertically on y. The highlight band follows the animated
     * cursorY, while the > and < markers sit on the selected row itself. The method also handles
     * touch: hover or tap picks a row, and dragging scrolls the window.
     */
    private void drawMenuItems(Graphics graphics, int x, int y) {
        int spacing = rowSpacing;
        int listHeight = visibleItems * spacing;
        int cursorRow = menuSelection[menuId] - firstVisible;
        // The first row's top is half the list height above y plus 2, the same formula
        // targetCursorY uses, so the bar comes to rest on the row's text.
        int itemY = y - (listHeight >> 1) + 2;
        graphics.setClip(0, 0, TetrisCanvas.screenWidth, TetrisCanvas.screenHeight);
        int textHeight;
        int barHeight = (textHeight = font.getHeight() - font.descent) + (textHeight >> 1);
        int topY = itemY - spacing + (spacing - barHeight);
        int offset = -(barHeight - (font.getHeight() - font.descent) >> 1);
        drawBar(graphics, cursorY + offset, barHeight);
        int margin;
        // Shift binds looser than minus, so this is (screenWidth - maxItemWidth) / 4; on a
        // 240-pixel screen with 120-pixel labels the markers sit 30 px in from each edge.
        int leftArrowX = margin = screenWidth - maxItemWidth >> 2;
        font.drawString(graphics, ">", leftArrowX, itemY + cursorRow * spacing, 20);
        int rightArrowX = screenWidth - margin - (font.stringWidth("<") - (font.stringWidth("<") >> 1));
        font.drawString(graphics, "<", rightArrowX, itemY + cursorRow * spacing, 20);
        int drawn = 0;
        // Drawing starts at the item index of the first visible position, then skips disabled
        // entries until visibleItems rows are drawn.
        int first = nextEnabledIndex(firstVisible);
        int touchShift = -(spacing - barHeight >> 1);
        for (int i = first; i < items.length; i++) {
            if (enabledItems[menuId][i] > 0) {
                font.drawString(graphics, items[i], x, itemY, 17);
                int touchY = itemY + touchShift;
                // Hovering over a row selects it; tapping also sends a simulated KEY_NUM5 press,
                // so the row is chosen as if by the select key.
                if (TetrisCanvas.pointerIn(0, touchY, screenWidth, spacing)) {
                    menuSelection[menuId] = drawn + firstVisible;
                }
                if (TetrisCanvas.tapped(0, touchY, screenWidth, spacing)) {
                    menuSelection[menuId] = drawn + firstVisible;
                    game.pressKey(Canvas.KEY_NUM5);
                }
                itemY += spacing;
                drawn++;
                if (drawn >= visibleItems) {
                    break;
                }
            }
        }
        // Scroll arrows and dragging exist only when the menu has more enabled rows than the
        // window shows.
        if (visibleItems < itemCount) {
            int bottomY = itemY - layout[6][1];
            int step = 1;
            if (TetrisCanvas.screenHeight > 204) {
                step = 2;
            }
            int upShift = 0;
            int downShift = 0;
            if (arrowPressed[0] != 0) {
                upShift = step;
            }
            if (arrowPressed[1] != 0) {
                downShift = step;
            }
            drawSpriteFrame(graphics, screenWidth >> 1, topY - upShift + step, 6, 1, 0);
            drawSpriteFrame(graphics, screenWidth >> 1, bottomY + downShift - step, 6, 0, 0);
            // Dragging the list scrolls it by one row per row height moved.
            if (TetrisCanvas.pointerDown) {
                int delta = 0;
                if (TetrisCanvas.pointerJustPressed) {
                    lastDragY = TetrisCanvas.pointerY;
                    dragAccumulator = 0;
                    // A drag counts only if the press began inside the list band; later moves keep
                    // the verdict made at press time.
                    listDragging = TetrisCanvas.pointerIn(0, listTop, screenWidth, listBottom - listTop);
                } else {
                    delta = TetrisCanvas.pointerY - lastDragY;
                    lastDragY = TetrisCanvas.pointerY;
                }
                if (listDragging) {
                    dragAccumulator += delta;
                    if (dragAccumulator > spacing) {
                        dragAccumulator -= spacing;
                        firstVisible--;
                        if (firstVisible < 1) {
                            firstVisible = 1;
                        }
                        if (selection > firstVisible + visibleItems - 1) {
                            selection = firstVisible + visibleItems - 1;
                        }
                    }
                    if (dragAccumulator < -spacing) {
                        dragAccumulator += spacing;
                        firstVisible++;
                        // The window is clamped so that its last row is the last item; with 8
                        // items and 5 rows, firstVisible stops at 4, showing rows 4 to 8.
                        if (firstVisible > itemCount - (visibleItems - 1)) {
                            firstVisible = itemCount - (visibleItems - 1);
                        }
                        if (selection < firstVisible) {
                            selection = firstVisible;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the popup band centred on y with its lines and side markers. A tap on or near the band
     * sends KEY_NUM5; a tap anywhere sends KEY_POUND.
     */
    private void drawPopup(Graphics graphics, int x, int y) {
        // Band height is n lines + half a line + (n - 1) more lines; with font height 12 and 2
        // lines that is 24 + 6 + 12 = 42.
        int boxHeight = font.getHeight() * popupLineCount + (font.getHeight() >> 1) + font.getHeight() * (popupLineCount - 1);
        int boxTop = y - (boxHeight >> 1);
        drawBar(graphics, boxTop, boxHeight);
        int minTouchExtra = font.getHeight() << 1;
        int touchExtra;
        // The touch area grows the band by a quarter of its height, but by at least two font
        // heights, and stays centred on the band.
        if ((touchExtra = boxHeight >> 2) < minTouchExtra) {
            touchExtra = minTouchExtra;
        }
        int touchHeight = boxHeight + touchExtra;
        if (TetrisCanvas.tapped(0, boxTop + (boxHeight >> 1) - (touchHeight >> 1), screenWidth, touchHeight)) {
            game.pressKey(Canvas.KEY_NUM5);
            // The pointer state is cleared before the full-screen tap test further down, right
            // after the select press is sent.
            TetrisCanvas.pointerClear();
        }
        int widest = 0;
        for (int i = 0; i < popupLineCount; i++) {
            int width;
            if ((width = font.stringWidth(popupLines[i])) > widest) {
                widest = width;
            }
        }
        // Markers sit a quarter of the free width in from each edge, pulled back by half the width
        // of '<'.
        int arrowX = (screenWidth - widest >> 2) - (font.stringWidth("<") >> 1);
        int offsetY = this.popupOffsetY;
        if (screenHeight > 200) {
            offsetY++;
        }
        for (int i = 0; i < popupLineCount; i++) {
            font.drawString(graphics, popupLines[i], x + popupOffsetX, y + offsetY + i * popupLineSpacing, popupAnchor);
            font.drawString(graphics, ">", arrowX, y + offsetY + i * popupLineSpacing, 20);
            font.drawString(graphics, "<", screenWidth - arrowX - font.stringWidth("<"), y + offsetY + i * popupLineSpacing, 20);
        }
        if (TetrisCanvas.tapped(0, 0, screenWidth, screenHeight)) {
            game.pressKey(Canvas.KEY_POUND);
        }
    }

    /**
     * Draws footer sprite 5 centred on the screen and resting on its bottom edge.
     */
    private final void drawFooter(Graphics graphics) {
        drawSprite(graphics, centerX - (layout[5][0] >> 1), TetrisCanvas.screenHeight - layout[5][1], 5);
    }

    /**
     * Clips to one frame of the sprite and draws the whole image shifted by the source offsets in
     * layout[sprite][2] and [3], so only that frame shows. Anchor 20 is TOP | LEFT.
     */
    private void drawSprite(Graphics graphics, int x, int y, int sprite) {
        graphics.setClip(x, y, layout[sprite][0], layout[sprite][1]);
        graphics.drawImage(images[sprite], x - layout[sprite][2], y - layout[sprite][3], 20);
    }

    /**
     * Picks a frame on the sprite's grid; with a 10-pixel-wide arrow sprite, frameX 1 shows source
     * columns 10 to 19. Callers use frame 1 for the up arrow and frame 0 for the down arrow.
     */
    private void drawSpriteFrame(Graphics graphics, int x, int y, int sprite, int frameX, int frameY) {
        graphics.setClip(x, y, layout[sprite][0], layout[sprite][1]);
        graphics.drawImage(images[sprite], x - layout[sprite][0] * frameX, y - layout[sprite][1] * frameY, 20);
    }

    /**
     * Draws the records screen: a title band, a footer band with texts[21][2], and three centred
     * lines for best level, best score and best lines spaced screenHeight / 8 apart. Any tap sends
     * KEY_POUND.
     */
    private void drawRecords(Graphics graphics) {
        if (TetrisCanvas.tapped(0, 0, screenWidth, screenHeight)) {
            game.pressKey(Canvas.KEY_POUND);
        }
        int barY = font.getHeight() + (font.getHeight() >> 1);
        int textShift = 0;
        // Screens taller than 200 px move band text down one pixel.
        if (screenHeight > 200) {
            textShift = 1;
        }
        int barHeight = barY;
        drawBar(graphics, barY + (font.getHeight() >> 1) - (barHeight >> 1), barHeight);
        int titleWidth = font.stringWidth(texts[4][0]);
        font.drawString(graphics, texts[4][0], (screenWidth >> 1) - (titleWidth >> 1), barY + textShift, 20);
        int footerY;
        int footerTextY = (footerY = screenHeight - font.getHeight() * 2) - (font.getHeight() >> 1);
        drawBar(graphics, footerY - (barHeight >> 1), barHeight);
        int footerWidth = font.stringWidth(texts[21][2]);
        font.drawString(graphics, texts[21][2], (screenWidth >> 1) - (footerWidth >> 1), footerTextY + textShift, 20);
        int middleY = (TetrisCanvas.screenHeight >> 1) - (font.getHeight() >> 1);
        int lineGap = TetrisCanvas.screenHeight >> 3;
        // bestLevel is shown plus one, so a stored 0 reads as level 1.
        font.drawString(graphics, new StringBuffer().append(texts[22][3]).append(": ").append(game.bestLevel + 1).toString(), centerX, middleY - lineGap, 17);
        font.drawString(graphics, new StringBuffer().append(texts[22][1]).append(" ").append(game.bestScore).toString(), centerX, middleY, 17);
        font.drawString(graphics, new StringBuffer().append(texts[22][4]).append(" ").append(game.bestLines).toString(), centerX, middleY + lineGap, 17);
    }

    /**
     * Lays out the help or credits screen between a title band and a footer band. The text is
     * drawn before the bands so that lines scrolling under them are covered. It also stores
     * listTop and listBottom, draws scroll arrows, and sends KEY_NUM5 on any tap.
     */
    private void drawTextScreen(Graphics graphics) {
        if (TetrisCanvas.tapped(0, 0, screenWidth, screenHeight)) {
            game.pressKey(Canvas.KEY_NUM5);
        }
        int fontHeight = font.getHeight();
        int barHeight = font.getHeight() + (font.getHeight() >> 1) + 1;
        int titleY = fontHeight + (font.getHeight() >> 1) - (barHeight >> 1);
        int margin = screenWidth >> 6;
        int textTop = titleY + barHeight + (font.getHeight() >> 1);
        int footerY = screenHeight - (font.getHeight() + (font.getHeight() >> 1)) - (barHeight >> 1);
        listBottom = footerY;
        listTop = textTop;
        int visibleHeight = footerY - textTop;
        graphics.setClip(0, 0, TetrisCanvas.screenWidth, TetrisCanvas.screenHeight);
        // The text box starts right under the title band and ends at the footer band, with lines
        // starting at the left margin and wrapped to textWidth.
        drawTextBlock(graphics, margin, titleY + barHeight, textWidth, footerY - (titleY + barHeight), margin, 0, messageLines.length, false);
        drawBar(graphics, titleY, barHeight);
        font.drawString(graphics, texts[menuId][0], centerX, titleY + (barHeight - (font.getHeight() - font.descent) >> 1), 17);
        drawBar(graphics, footerY, barHeight);
        font.drawString(graphics, texts[21][2], centerX, footerY + (barHeight - (font.getHeight() - font.descent) >> 1), 17);
        int textBottom = footerY - font.getHeight();
        graphics.setClip(0, 0, TetrisCanvas.screenWidth, TetrisCanvas.screenHeight);
        textAreaHeight = textBottom - textTop;
        int step = 1;
        if (TetrisCanvas.screenHeight > 204) {
            step = 2;
        }
        int arrowHeight = layout[6][1];
        int arrowWidth = layout[6][0];
        int arrowX = screenWidth - arrowWidth;
        int upShift = 0;
        int downShift = 0;
        if (arrowPressed[0] != 0) {
            upShift = step * 2;
        }
        if (arrowPressed[1] != 0) {
            downShift = step * 2;
        }
        drawSpriteFrame(graphics, arrowX, textTop - upShift + step, 6, 1, 0);
        drawSpriteFrame(graphics, arrowX, textBottom + downShift - step * 4, 6, 0, 0);
        graphics.setClip(0, 0, TetrisCanvas.screenWidth, TetrisCanvas.screenHeight);
        // The thumb follows textScroll over the whole wrap range of lines * lineHeight +
        // visibleHeight. Example: 30 lines of 12 px and a 200 px view give a range of 560; at
        // textScroll 280 the thumb is halfway down its track.
        graphics.fillRect(arrowX + (arrowWidth >> 2),
                textTop + (textAreaHeight - arrowHeight - step * 7 - 2) * textScroll / (messageLines.length * textLineHeight + visibleHeight) + arrowWidth + step * 2 + 1,
                arrowWidth - (arrowWidth >> 2) * 2, step);
    }

    /**
     * Fills the area with the graphics' current color through TetrisCanvas.fillAlphaRect, passing
     * the fixed value 145 as its alpha argument.
     */
    private static void fillTranslucent(Graphics graphics, int x, int y, int width, int height) {
        TetrisCanvas.fillAlphaRect(graphics, x, y, width, height, graphics.getColor(), 145);
    }

    /**
     * Returns the top of the selected row, centred on menuY, or on pauseCenterY in the pause menu.
     * Example: menuY 150, spacing 20, 5 rows, selection 3 and firstVisible 1 give 150 - 50 + 2 +
     * 40 = 142.
     */
    private int targetCursorY() {
        int spacing;
        int listHeight = (spacing = rowSpacing) * visibleItems;
        int cursorRow = menuSelection[menuId] - firstVisible;
        int baseY = this.menuY;
        if (!ready) {
            baseY = pauseCenterY;
        }
        return baseY - (listHeight >> 1) + 2 + cursorRow * spacing;
    }

    /**
     * Copies the keyboard rows from texts[16], leaving out its first entry, so the last slot of
     * keyRows stays null. With 6 entries, keyRows holds 5 strings plus null and keyRowCount is 4.
     */
    private final void initKeyboard() {
        keyCol = 0;
        keyRow = 0;
        keyRows = new String[texts[16].length];
        for (int i = 0; i < texts[16].length - 1; i++) {
            keyRows[i] = texts[16][i + 1];
        }
        keyColCount = keyRows[0].length();
        keyRowCount = keyRows.length - 2;
    }

    /**
     * Sizes the grid with one extra row and column so partial cells at the right and bottom edges
     * are covered; on a 240-pixel screen with 16-pixel cells that is 16 columns. Every cell is
     * seeded at random.
     */
    private final void initBackground() {
        gridCols = TetrisCanvas.screenWidth / game.cellWidth + 1;
        gridRows = TetrisCanvas.screenHeight / game.cellHeight + 1;
        backgroundCells = new byte[gridRows][gridCols];
        backgroundMarks = new byte[gridRows][gridCols];
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                backgroundMarks[row][col] = 0;
                backgroundCells[row][col] = (byte) ResourceLoader.random(10);
            }
        }
    }

    /**
     * Runs once with the game canvas. Order matters: texts must be loaded before the keyboard and
     * labels are read, and images before layout[4] gives the logo height. It then works out the
     * list position, row spacing and row counts before opening menu 0. Any exception stops init at
     * that step and leaves the remaining fields unset.
     */
    public final void init(TetrisCanvas game) {
        try {
            gamePrepared = false;
            this.game = game;
            screenWidth = TetrisCanvas.screenWidth;
            screenHeight = TetrisCanvas.screenHeight;
            imagesLoaded = false;
            randomPair = new int[2];
            loadTexts();
            initKeyboard();
            font = this.game.textRenderer;
            font.letterSpacing = 0;
            loadImages();
            // The cursor moves half a font height plus one pixel per tick, doubled when far away
            // (see update).
            cursorSpeed = (font.getHeight() >> 1) + 1;
            TetrisCanvas.firstRun = false;
            musicOn = false;
            soundOn = TetrisCanvas.soundEnabled;
            vibrationOn = TetrisCanvas.vibrationEnabled;
            initBackground();
            playerName = new char[8];
            nameLength = 0;
            selectedSlot = 1;
            textAreaHeight = TetrisCanvas.screenHeight - 20;
            itemBarHeight = font.getHeight() + 6;
            int logoHeight = layout[4][1];
            // The logo and list are centred together. Example: screen height 320, logo 80, font 12
            // (bar 18): margin 119, menuY = 80 + 119 - 9 + 2 = 192.
            logoMargin = (TetrisCanvas.screenHeight - logoHeight - 1) / 2;
            centerX = TetrisCanvas.screenWidth / 2;
            menuY = logoHeight + logoMargin - itemBarHeight / 2 + 2;
            pauseCenterX = centerX;
            pauseCenterY = TetrisCanvas.screenHeight / 2;
            firstVisible = 1;
            // The drag band starts below the logo plus twice the game's sprite size for slot 3 and
            // ends one bar above the screen bottom.
            int top = layout[4][1] + this.game.getSpriteSize(3, 1) * 2;
            listTop = top;
            listBottom = screenHeight - itemBarHeight;
            int rowY = top + 2 + itemBarHeight;
            visibleCount = 0;
            pauseVisibleCount = 0;
            int spacing = font.getHeight() + font.getHeight() / 2;
            if (TetrisCanvas.touchScreen) {
                // Touch screens add almost one more font height between rows to make bigger
                // targets; with font 12 the spacing grows from 18 to 29, and menuY moves down by
                // the 11 extra pixels.
                spacing += font.getHeight() - (font.getHeight() >> 3);
            }
            rowSpacing = spacing;
            menuY += spacing - (font.getHeight() + font.getHeight() / 2);
            // Counts rows that start above the screen bottom, caps the count at 11, then keeps one
            // less as both visibleLimit and visibleCount.
            for (; rowY < TetrisCanvas.screenHeight; rowY += spacing) {
                visibleCount++;
            }
            if (visibleCount > 11) {
                visibleCount = 11;
            }
            visibleLimit = visibleCount - 1;
            visibleCount--;
            // The pause menu counts rows over the whole screen height; at 320 px with 18 px
            // spacing that is 18 rows, kept as 17.
            for (int y = 0; y < TetrisCanvas.screenHeight; y += spacing) {
                pauseVisibleCount++;
            }
            pauseVisibleCount--;
            rowPadding = TetrisCanvas.screenHeight / 30;
            int reserved = rowPadding * 3 + this.game.getSpriteSize(3, 1) * 2 + font.getHeight() * 2;
            maxRows = (TetrisCanvas.screenHeight - (reserved + itemBarHeight + this.game.getSpriteSize(3, 1))) / font.getHeight();
            selectedMode = 0;
            countItems();
            updateVisibleRange();
            backgroundMode = 0;
            savedSelection = 1;
            popupVisible = false;
            resetAnimations();
            textWidth = TetrisCanvas.screenWidth - ((screenWidth >> 6) + layout[6][0]);
            open(0);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Wraps text to width and resets scrolling to start two lines down, so drawTextBlock begins
     * with the text rising from the bottom of the box. With centered set, each non-empty line gets
     * a leading '|' so drawTextLine centres it; flag 8 makes textHeight the full wrapped height.
     */
    private void setText(String text, int width, int height, int flags, TextRenderer renderer, int mode, boolean centered) {
        messageLines = null;
        this.textFont = renderer;
        this.textFlags = flags;
        textScroll = 0;
        textScrollSpeed = 1;
        textScrollDirection = 0;
        textLineHeight = renderer.getHeight();
        textScroll = textLineHeight << 1;
        this.textHeight = height;
        if (text != null) {
            messageLines = Utils.text.wrapText(text, this.textFont, width, true);
        }
        if (centered && messageLines != null) {
            for (int i = 0; i < messageLines.length; i++) {
                if (messageLines[i] != null && messageLines[i].length() > 0 && messageLines[i].charAt(0) != '|') {
                    messageLines[i] = new StringBuffer().append("|").append(messageLines[i]).toString();
                }
            }
        }
        if ((this.textFlags & 8) > 0 && messageLines != null) {
            this.textHeight = messageLines.length * textLineHeight;
        }
    }

    /**
     * Hides the menu layer and stops sound; clearing gamePrepared makes the next open call
     * game.newBackground again.
     */
    private final void close() {
        TetrisCanvas.stopSound();
        active = false;
        gamePrepared = false;
    }

    /**
     * Reads the help and credits strings and sets every menu's selection to 1. It builds enabled
     * flags only for menus 0 to 9, with the title entry 0 off and every other entry on; menu 22
     * gets its flags in open.
     */
    private final void loadTexts() {
        try {
            helpText = Utils.text.getString("help");
            creditsText = Utils.text.getString("credits");
            menuSelection = new int[texts.length];
            for (int i = 0; i < texts.length; i++) {
                menuSelection[i] = 1;
            }
            enabledItems = new int[texts.length][];
            for (int menu = 0; menu < 10; menu++) {
                enabledItems[menu] = new int[texts[menu].length];
                for (int item = 0; item < texts[menu].length; item++) {
                    if (item > 0) {
                        enabledItems[menu][item] = 1;
                    } else {
                        enabledItems[menu][item] = 0;
                    }
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loads the menu sprites only once until releaseImages clears imagesLoaded. imagesLoaded is
     * set even if loading throws, so a failed load is not retried on every open.
     */
    private void loadImages() {
        if (imagesLoaded) {
            return;
        }
        try {
            images = new Image[7];
            layout = new int[7][6];
            ResourceLoader.forceReload = true;
            ResourceLoader.loadSprite(images, layout, 3, "f0");
            ResourceLoader.loadSprite(images, layout, 4, "or_f");
            Image image;
            // Scale the logo to the screen width when it is too wide or too narrow.
            if ((image = images[4]) != null && (image.getWidth() > screenWidth || image.getWidth() < screenWidth * 3 >> 2)) {
                Image scaled = Utils.scaleImage(image, 0, 0, image.getWidth(), image.getHeight(), screenWidth,
                        image.getHeight() * screenWidth / image.getWidth(), 0, true, true);
                images[4] = scaled;
                layout[4][0] = images[4].getWidth();
                layout[4][1] = images[4].getHeight();
            }
            String footerPrefix = "nl";
            String footerName;
            // The footer image variant depends on the screen width, and the arrow variant on the
            // smaller screen side: under 204, under 320, or larger.
            if (screenWidth < 240) {
                footerName = new StringBuffer().append(footerPrefix).append("0").toString();
            } else {
                footerName = new StringBuffer().append(footerPrefix).append("1").toString();
            }
            ResourceLoader.loadSprite(images, layout, 5, footerName);
            int size = screenWidth;
            if (screenWidth > screenHeight) {
                size = screenHeight;
            }
            String arrowPrefix = "ar";
            String arrowName;
            if (size < 204) {
                arrowName = new StringBuffer().append(arrowPrefix).append("0").toString();
            } else if (size < 320) {
                arrowName = new StringBuffer().append(arrowPrefix).append("1").toString();
            } else {
                arrowName = new StringBuffer().append(arrowPrefix).append("2").toString();
            }
            ResourceLoader.loadSprite(images, layout, 6, arrowName);
            // These fields are filled before ResourceLoader.prepareSprite runs over slots 0 to 6.
            layout[3][4] = 3;
            layout[3][5] = 2;
            layout[2][4] = 5;
            layout[6][4] = 4;
            ResourceLoader.prepareSprite(layout, 0, 7);
        } catch (Exception e) {}
        imagesLoaded = true;
    }

    /**
     * Must run before init, which reads texts throughout.
     */
    public static final void loadMenuTexts() {
        texts = Utils.text.getStrings("menu");
    }

    /**
     * Resets margins, softkey offsets, arrow flashes and the logo drop: the logo starts one logo
     * height above the screen, with an amplitude equal to that height.
     */
    private final void resetAnimations() {
        marginLeft = TetrisCanvas.screenWidth / 10;
        marginTop = TetrisCanvas.screenHeight / 30;
        marginRight = TetrisCanvas.screenWidth - marginLeft;
        leftSoftkeyOffset = 0;
        rightSoftkeyOffset = 0;
        softkeyHeight = font.getHeight();
        slideWidth = layout[2][0];
        upFlash = false;
        downFlash = false;
        upFlashTimer = 0;
        downFlashTimer = 0;
        popupCenterY = TetrisCanvas.screenHeight / 2;
        logoEnabled = false;
        logoAnimating = true;
        logoY = -layout[4][1];
        logoAmplitude = layout[4][1];
        logoPhase = 0;
        int widest = 0;
        for (int i = 1; i < texts[18].length; i++) {
            if (font.stringWidth(texts[18][i]) > widest) {
                widest = font.stringWidth(texts[18][i]);
            }
        }
    }

    /**
     * Sets the last line the text screen can scroll to, lines minus lines that fit, but at least
     * 1. Example: 30 lines, a 200 px area and font 12 (16 lines fit) give 14.
     */
    private final void resetTextScroll() {
        textScrollLine = 0;
        int visibleLines = textAreaHeight / font.getHeight();
        maxTextScroll = messageLines.length - visibleLines;
        if (maxTextScroll < 1) {
            maxTextScroll = 1;
        }
        softkeyIds[0] = 0;
        softkeyIds[1] = 1;
    }

    /**
     * Key 1 acts as back and key 0 as confirm. An alert ignores every key until update marks it
     * ready after 2 seconds. Open popups and alerts take the key before the menu does; otherwise
     * the selected position is turned into an item index and acted on for the open menu.
     */
    public final void select(int key) {
        if (!alertReady && alertVisible) {
            return;
        }
        // Back goes through goBack, except on the keyboard screen, where key 1 ends name entry
        // instead.
        if (key == 1 && menuId != 10 && !popupVisible && !alertVisible) {
            goBack();
            return;
        }
        if (popupVisible) {
            switch (popupType) {
                // Popup types 1 to 3 close on any key and hand control back to play.
                case 1:
                case 2:
                case 3:
                    game.playing = true;
                    game.menuShown = false;
                    game.menuActive = false;
                    popupVisible = false;
                    return;
                case 4:
                    popupVisible = false;
                    game.bufferDrawn = false;
                    // Type 4 is a yes or no prompt: key 0 starts a new game and closes the menu,
                    // while any other key only closes the popup.
                    if (key == 0) {
                        game.newGame(0);
                        close();
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (alertVisible) {
            switch (alertAction) {
                // Action 1 resumes play; action 2 dismisses the alert and returns to the menu
                // through game.returnToMenu.
                case 1:
                    game.playing = true;
                    game.menuShown = false;
                    game.menuActive = false;
                    alertVisible = false;
                    return;
                case 2:
                    alertVisible = false;
                    game.returnToMenu();
                    break;
                default:
                    break;
            }
            return;
        }
        int item;
        int limit = item = menuSelection[menuId];
        switch (menuId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 8:
            case 9:
            case 22:
                // Turns the selected position into an index in texts for list menus, in the same
                // way as nextEnabledIndex; other menus use the position as it is.
                for (int i = 1; i < limit; i++) {
                    if (enabledItems[menuId][i] == 0) {
                        item++;
                        limit++;
                    }
                }
                for (; enabledItems[menuId][item] == 0; item++) {}
                break;
            default:
                break;
        }
        menuSwitch: switch (menuId) {
            case 0:
                switch (item) {
                    case 1:
                        // Trace: item 1 sets musicOn false, and toggleMusic flips it to true and
                        // enables sound; item 2 ends with sound off. Either way the main menu
                        // opens next.
                        musicOn = false;
                        toggleMusic();
                        break;
                    case 2:
                        musicOn = true;
                        toggleMusic();
                        break;
                    default:
                        break;
                }
                logoEnabled = true;
                open(1);
                return;
            case 1:
                switch (item) {
                    case 1:
                        // With a saved slot, the confirmation popup 4 asks before a new game
                        // replaces it; without one, the game starts at once.
                        if (game.slotSaved != 0) {
                            showPopup(4, game.menuHeight);
                            game.resetLatches();
                            game.clearKeyStates();
                            break;
                        }
                        game.newGame(0);
                        close();
                        break menuSwitch;
                    case 2:
                        TetrisCanvas.purchasePending = true;
                        Extras.buy();
                        break menuSwitch;
                    case 3:
                        try {
                            // Asks the platform to open TetrisCanvas.siteUrl and stops the game
                            // loop; if the request throws, an alert shows texts[21][13] followed
                            // by the address instead.
                            NET_Lizard.instance.platformRequest(TetrisCanvas.siteUrl);
                            game.running = false;
                            break menuSwitch;
                        } catch (Exception e) {
                            String message = new StringBuffer().append(texts[21][13]).append(TetrisCanvas.siteUrl).toString();
                            showAlert(screenWidth >> 1, screenHeight >> 1, screenWidth - 2, screenHeight >> 1, message);
                            alertVisible = true;
                            setSoftkeys(0, 0);
                            alertRightSoftkey = 0;
                            alertLeftSoftkey = 1;
                            rightSoftkeyOffset = -1;
                            leftSoftkeyOffset = -1;
                            softkeyIds[0] = 0;
                            softkeyIds[1] = 1;
                            // The alert accepts no input until update has counted 2000 ms; action
                            // 2 then returns to the menu.
                            alertReady = false;
                            alertTimer = 0;
                            alertAction = 2;
                            break menuSwitch;
                        }
                    case 4:
                        game.startGame(0, false);
                        close();
                        break menuSwitch;
                    case 5:
                        open(22);
                        break menuSwitch;
                    case 6:
                        open(4);
                        break menuSwitch;
                    case 7:
                        Extras.open();
                        break menuSwitch;
                    case 8:
                        open(5);
                        break menuSwitch;
                    case 9:
                        open(6);
                        break menuSwitch;
                    case 10:
                        open(7);
                        break menuSwitch;
                    case 11:
                        exitFromMainMenu = true;
                        open(9);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (item) {
                    case 1:
                        showPopup(4, game.menuHeight);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (item) {
                    case 1:
                        // Starts the mode currently chosen with the left and right keys.
                        game.startGame(selectedMode, false);
                        close();
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                if (key == 0 || key == 1) {
                    goBack();
                }
                return;
            case 5:
                switch (item) {
                    case 1:
                        toggleMusic();
                        break menuSwitch;
                    case 2:
                        toggleSound();
                        break menuSwitch;
                    case 3:
                        toggleVibration();
                        break menuSwitch;
                    case 4:
                        goBack();
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                if (key == 0) {
                    goBack();
                }
                return;
            case 7:
                if (key == 0) {
                    goBack();
                }
                return;
            case 8:
                switch (item) {
                    case 1:
                        game.resumeGame();
                        close();
                        break menuSwitch;
                    case 2:
                        game.restartLevel();
                        close();
                        break menuSwitch;
                    case 3:
                        toggleMusic();
                        break menuSwitch;
                    case 4:
                        toggleVibration();
                        break menuSwitch;
                    case 5:
                        toggleSound();
                        break menuSwitch;
                    case 6:
                        exitFromMainMenu = false;
                        open(9);
                        break menuSwitch;
                    case 7:
                        exitFromMainMenu = true;
                        open(9);
                        break;
                    default:
                        break;
                }
                return;
            case 9:
                switch (item) {
                    case 1:
                        if (!ready) {
                            game.saveGame();
                            game.saveSettings(true);
                        }
                        if (exitFromMainMenu) {
                            game.stopGame();
                            break menuSwitch;
                        }
                        game.returnToMenu();
                        break;
                    case 2:
                        goBack();
                        break menuSwitch;
                    default:
                        break;
                }
                return;
            case 10:
                // Back with a non-blank name ends entry and opens the records screen at the
                // current game mode's slot. A name of only spaces falls through and does nothing.
                if (key == 1 && nameLength > 0) {
                    int hasText = 0;
                    for (int i = 0; i < nameLength; i++) {
                        if (playerName[i] != ' ') {
                            hasText = 1;
                            break;
                        }
                    }
                    if (hasText != 0) {
                        open(4);
                        game.resetLatches();
                        selectedSlot = game.gameMode + 1;
                        return;
                    }
                    break;
                }
                if (nameFresh) {
                    nameFresh = false;
                    clearName();
                    nameLength = 0;
                }
                // The last key of the last row deletes a character.
                if (keyCol == keyColCount - 1 && keyRow == keyRowCount - 1) {
                    playerName[nameLength] = ' ';
                    nameLength--;
                    if (nameLength < 0) {
                        nameLength = 0;
                    }
                    playerName[nameLength] = ' ';
                } else {
                    playerName[nameLength++] = keyRows[keyRow].charAt(keyCol);
                }
                // After the eighth character the length is held at 7, so further keys overwrite
                // the last slot.
                if (nameLength >= 8) {
                    nameLength = 7;
                }
                break;
            case 22:
                {
                    // Without the cheat flag, only levels up to game.slotLevels[1] are listed;
                    // with it, all levels up to game.maxLevel. Rows 1 to levelCount start at level
                    // row minus 1, and the last row goes back.
                    int levelCount;
                    if (!TetrisCanvas.cheatEnabled) {
                        levelCount = game.slotLevels[1];
                    } else {
                        levelCount = game.maxLevel + 1;
                    }
                    if (item > 0 && item <= levelCount) {
                        game.startAtLevel(item - 1);
                        close();
                        break;
                    }
                    if (item == items.length - 1) {
                        goBack();
                    }
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Down key. A scrolling alert moves one line; help and credits move the target line and set
     * the scroll direction; the keyboard moves one row; lists move the selection down and wrap
     * from the last row to the first.
     */
    public final void moveDown() {
        if (alertVisible) {
            if (hasScrollBar) {
                alertScroll++;
                if (alertScroll >= alertMaxScroll) {
                    alertScroll = alertMaxScroll;
                }
                arrowPressed[1] = 1;
            }
            return;
        }
        switch (menuId) {
            case 6:
            case 7:
                textScrollDirection = 1;
                textScrollLine++;
                if (textScrollLine > maxTextScroll) {
                    textScrollLine = maxTextScroll;
                }
                // A 100 ms countdown keeps the down arrow drawn pressed for about five frame
                // ticks.
                arrowPressed[1] = 100;
                break;
            case 10:
                keyRow++;
                if (keyRow >= keyRowCount) {
                    keyRow = keyRowCount - 1;
                }
                break;
            default:
                selection++;
                arrowPressed[1] = 100;
                menuSelection[menuId]++;
                // Both counters wrap at itemCount, so from the last row the selection goes back to
                // row 1.
                if (menuSelection[menuId] > itemCount) {
                    menuSelection[menuId] = 1;
                }
                if (selection > itemCount) {
                    selection = 1;
                }
                updateVisibleRange();
                break;
        }
        downFlash = true;
        downFlashTimer = 2;
    }

    /**
     * Up key, the mirror of moveDown: lists wrap from row 1 to the last row, and the alert and
     * text scroll stop at 0.
     */
    public final void moveUp() {
        if (alertVisible) {
            if (hasScrollBar) {
                alertScroll--;
                if (alertScroll < 0) {
                    alertScroll = 0;
                }
                arrowPressed[0] = 1;
            }
            return;
        }
        switch (menuId) {
            case 6:
            case 7:
                textScrollLine--;
                textScrollDirection = -1;
                if (textScrollLine < 0) {
                    textScrollLine = 0;
                }
                arrowPressed[0] = 100;
                break;
            case 10:
                keyRow--;
                if (keyRow < 0) {
                    keyRow = 0;
                }
                break;
            default:
                selection--;
                arrowPressed[0] = 100;
                menuSelection[menuId]--;
                if (menuSelection[menuId] < 1) {
                    menuSelection[menuId] = itemCount;
                }
                if (selection < 1) {
                    selection = itemCount;
                }
                updateVisibleRange();
                break;
        }
        upFlash = true;
        upFlashTimer = 2;
    }

    /**
     * Ignored while a slide is running. In menu 3 it searches down for a used slot: with slotUsed
     * {1,0,1} and mode 2, step 1 finds slot 1 empty and step 2 finds slot 0 used, so the mode
     * becomes 0. If nothing is found, the mode stays put. In menu 2 the mode drops by one and
     * stops at 0.
     */
    private void previousMode() {
        if (slideSpeed != 0) {
            return;
        }
        int moved = 0;
        if (menuId == 3) {
            int step = 1;
            while (true) {
                if (selectedMode - step < 0) {
                    step = 0;
                    break;
                }
                if (game.slotUsed[selectedMode - step] > 0) {
                    break;
                }
                step++;
            }
            if (step != 0) {
                moved = 1;
            }
            selectedMode -= step;
        } else {
            moved = 1;
            selectedMode--;
            if (selectedMode < 0) {
                moved = 0;
                selectedMode = 0;
            }
        }
        if (moved != 0) {
            // A move starts a slide from -slideWidth towards 0, which animate advances by 30 per
            // tick.
            if (slideEnabled) {
                slideSpeed = 30;
                slideOffset = -slideWidth;
            }
            if (TetrisCanvas.soundEnabled) {
                SoundPlayer.click();
            }
        } else {
            slideSpeed = 0;
        }
        arrowPressed[0] = 1;
    }

    /**
     * Mirror of previousMode: it searches up through slots 0 to 2, and in menu 2 it stops at mode
     * 2.
     */
    private void nextMode() {
        if (slideSpeed != 0) {
            return;
        }
        int moved = 0;
        if (menuId == 3) {
            int step = 1;
            while (true) {
                if (selectedMode + step >= 3) {
                    step = 0;
                    break;
                }
                if (game.slotUsed[selectedMode + step] > 0) {
                    break;
                }
                step++;
            }
            if (step != 0) {
                moved = 1;
            }
            selectedMode += step;
        } else {
            moved = 1;
            selectedMode++;
            if (selectedMode >= 3) {
                selectedMode = 2;
                moved = 0;
            }
        }
        if (moved != 0) {
            if (slideEnabled) {
                slideSpeed = -30;
                slideOffset = slideWidth;
            }
            if (TetrisCanvas.soundEnabled) {
                SoundPlayer.click();
            }
        } else {
            slideSpeed = 0;
        }
        arrowPressed[1] = 1;
    }

    /**
     * Sets only the target labels; updateSoftkeys swaps the shown labels later, animated or at
     * once.
     */
    private final void setSoftkeys(int left, int right) {
        this.targetLeftSoftkey = left;
        this.targetRightSoftkey = right;
    }

    /**
     * Picks the softkey pair for each menu; the records, help and credits screens hide the right
     * key while autoScroll runs.
     */
    private final void setSoftkeysForMenu(int menu) {
        switch (menu) {
            case 0:
                setSoftkeys(1, 0);
                break;
            case 1:
                setSoftkeys(1, 4);
                return;
            case 4:
            case 6:
            case 7:
                if (autoScroll) {
                    setSoftkeys(0, 0);
                    break;
                }
                setSoftkeys(0, 2);
                return;
            case 8:
                setSoftkeys(1, 2);
                return;
            case 10:
                setSoftkeys(1, 3);
                return;
            default:
                setSoftkeys(1, 2);
                return;
        }
    }

    /**
     * Switches to a menu. It marks the buffer stale, clears keys and pointer, runs per-menu setup,
     * then resets the shared list state and measures the widest label. The cursor is snapped to
     * its target so it does not slide over from the last menu. Any exception during setup is
     * caught, but cursorY is still reset.
     */
    public final void open(int menu) {
        game.bufferDrawn = false;
        game.resetLatches();
        game.clearKeyStates();
        TetrisCanvas.pointerClear();
        if (!active) {
            // The sound plays only when the menu layer becomes active, not when moving between
            // menus.
            TetrisCanvas.playSound(4);
        }
        active = true;
        try {
            switch (menu) {
                case 8:
                    // Coming back from the exit confirmation keeps the softkey offsets; any other
                    // entry restarts the label animation.
                    if (this.menuId != 9) {
                        leftSoftkeyOffset = -1;
                        rightSoftkeyOffset = -1;
                    }
                    menuSelection[menu] = 1;
                    // Entry 5 of the pause menu is shown only when the game reports sound
                    // available.
                    if (!game.soundAvailable) {
                        enabledItems[menu][5] = 0;
                        break;
                    }
                    enabledItems[menu][5] = 1;
                    break;
                case 9:
                    break;
                default:
                    // Every menu except the pause and exit menus reloads images if needed and
                    // prepares the game background once per session.
                    loadImages();
                    if (!gamePrepared) {
                        game.newBackground();
                        gamePrepared = true;
                    }
                    break;
            }
            pickRandomPair();
            switch (menu) {
                case 0:
                    ready = true;
                    break;
                case 1:
                    exitFromMainMenu = true;
                    ready = true;
                    // Entry 4 is shown only when game.slotSaved is nonzero; demo mode instead
                    // shows entry 2 and hides entries 4 to 6. Entries 3 and 7 depend on
                    // TetrisCanvas.hasUrl and deviceFlag.
                    enabledItems[1][4] = game.slotSaved;
                    enabledItems[1][7] = 0;
                    enabledItems[1][6] = 1;
                    enabledItems[1][5] = 0;
                    enabledItems[1][2] = 0;
                    enabledItems[1][3] = 0;
                    if (TetrisCanvas.demoMode) {
                        enabledItems[1][2] = 1;
                        enabledItems[1][4] = 0;
                        enabledItems[1][5] = 0;
                        enabledItems[1][6] = 0;
                    }
                    if (TetrisCanvas.hasUrl) {
                        enabledItems[1][3] = 1;
                    }
                    if (TetrisCanvas.deviceFlag) {
                        enabledItems[1][7] = 1;
                    }
                    break;
                case 2:
                case 3:
                case 4:
                    ready = true;
                    softkeyIds[0] = 2;
                    softkeyIds[1] = 3;
                    selectedMode = game.gameMode;
                    if (menu != 2) {
                        // Menus 3 and 4 start at the current game mode, or at the first used slot
                        // if that mode's slot is unused.
                        if (game.slotUsed[selectedMode] == 0) {
                            for (int i = 0; i < 3; i++) {
                                if (game.slotUsed[i] == 1) {
                                    selectedMode = i;
                                    break;
                                }
                            }
                        }
                        selectedSlot = selectedMode + 1;
                        if (!isLevelAvailable()) {
                            for (int i = 0; i < 3; i++) {
                                if (isLevelAvailable()) {
                                    selectedSlot = i + 1;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case 6:
                    setText(helpText, textWidth, listBottom - listTop, 4, font, 0, false);
                    resetTextScroll();
                    ready = true;
                    break;
                case 7:
                    setText(creditsText, textWidth, listBottom - listTop, 4, font, 0, false);
                    resetTextScroll();
                    ready = true;
                    break;
                case 8:
                    exitFromMainMenu = false;
                    ready = false;
                    break;
                case 9:
                    menuSelection[menu] = 1;
                    break;
                case 10:
                    // nameLength starts at 8 and is cut at the first space; after clearName that
                    // is index 0, so entry starts empty.
                    nameLength = 8;
                    keyCol = 0;
                    keyRow = 0;
                    clearName();
                    nameFresh = true;
                    for (int i = 0; i < nameLength; i++) {
                        if (playerName[i] == ' ') {
                            nameLength = i;
                            break;
                        }
                    }
                    ready = true;
                    break;
                case 22:
                    {
                        int levelCount;
                        if (!TetrisCanvas.cheatEnabled) {
                            levelCount = game.slotLevels[1];
                        } else {
                            levelCount = game.maxLevel + 1;
                        }
                        // Rebuilds menu 22 each time: a title, one row per unlocked level labelled
                        // with the level number, and a final back row, with enabled flags of the
                        // same length.
                        texts[22] = new String[levelCount + 2];
                        enabledItems[22] = new int[levelCount + 2];
                        texts[22][0] = texts[21][6];
                        int index = 1;
                        for (int level = 0; level < levelCount; level++) {
                            texts[22][index] = new StringBuffer().append(texts[21][6]).append(" - ").append(level + 1).toString();
                            enabledItems[22][index] = 1;
                            index++;
                        }
                        texts[22][index] = texts[21][7];
                        enabledItems[22][index] = 1;
                        menuSelection[menu] = 1;
                        ready = true;
                        break;
                    }
                default:
                    break;
            }
            setSoftkeysForMenu(menu);
            this.menuId = menu;
            items = texts[menu];
            // The outgoing row is kept for goBack before selection resets to 1.
            savedSelection = selection;
            selection = 1;
            firstVisible = 1;
            // The first menu opens with row 2 selected.
            if (this.menuId == 0) {
                selection = 2;
                menuSelection[this.menuId] = 2;
            }
            refreshOptionLabels();
            // The stored selection is clamped to 1..itemCount. itemCount still holds the previous
            // menu's count here; countItems below refreshes it for list menus.
            if (menuSelection[this.menuId] > itemCount) {
                menuSelection[this.menuId] = itemCount;
            }
            if (menuSelection[this.menuId] < 1) {
                menuSelection[this.menuId] = 1;
            }
            switch (this.menuId) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                case 8:
                case 9:
                case 22:
                    countItems();
                    updateVisibleRange();
                    break;
                default:
                    break;
            }
            maxItemWidth = 0;
            for (int i = 0; i < items.length; i++) {
                int width;
                if ((width = font.stringWidth(items[i])) > maxItemWidth) {
                    maxItemWidth = width;
                }
            }
            // Option labels are swapped at runtime, so their widths count as well.
            switch (this.menuId) {
                case 5:
                    for (int table = 11; table < 15; table++) {
                        for (int i = 0; i < texts[table].length; i++) {
                            int width;
                            if ((width = font.stringWidth(texts[table][i])) > maxItemWidth) {
                                maxItemWidth = width;
                            }
                        }
                    }
                    break;
                case 8:
                    for (int table = 14; table < 15; table++) {
                        for (int i = 0; i < texts[table].length; i++) {
                            int width;
                            if ((width = font.stringWidth(texts[table][i])) > maxItemWidth) {
                                maxItemWidth = width;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // contentWidth keeps the measured width; maxItemWidth is then limited to between a
            // quarter of the screen and the full width.
            contentWidth = maxItemWidth - 2;
            if (maxItemWidth < TetrisCanvas.screenWidth / 4) {
                maxItemWidth = TetrisCanvas.screenWidth / 4;
            }
            if (maxItemWidth > TetrisCanvas.screenWidth) {
                maxItemWidth = TetrisCanvas.screenWidth;
            }
        } catch (Exception e) {}
        cursorY = targetCursorY();
    }

    /**
     * Writes into the shared static table; items refers to the same array, so the open menu sees
     * the new label at once and later opens keep it.
     */
    private static void setItemText(int menu, int item, String text) {
        texts[menu][item] = text;
    }

    /**
     * Builds a popup. Types 1 and 2 show texts[20][type] plus a level line (type 2 shows the next
     * level, type 1 adds texts[21][11]); other types show one line. It sizes and places the text,
     * sets softkeys and pauses play through the game flags.
     */
    public final void showPopup(int type, int y) {
        game.bufferDrawn = false;
        this.popupType = type;
        popupLineCount = 1;
        switch (type) {
            case 1:
            case 2:
                {
                    int level = game.level;
                    if (type == 2) {
                        level++;
                    }
                    this.popupLines = new String[2];
                    this.popupLines[0] = texts[20][type];
                    this.popupLines[1] = new StringBuffer().append(texts[21][6]).append(" ").append(level).toString();
                    if (type == 1) {
                        this.popupLines[1] = new StringBuffer().append(this.popupLines[1]).append(" ").append(texts[21][11]).toString();
                    }
                    popupLineCount = 2;
                    break;
                }
            default:
                this.popupLines = new String[1];
                this.popupLines[0] = texts[20][type];
                break;
        }
        popupWidth = font.stringWidth(this.popupLines[0]);
        for (int i = 0; i < popupLineCount; i++) {
            if (font.stringWidth(this.popupLines[i]) > popupWidth) {
                popupWidth = font.stringWidth(this.popupLines[i]);
            }
        }
        // Width of the widest line plus half a font height plus 4 px of padding.
        popupWidth += font.getHeight() / 2 + 4;
        this.popupY = y;
        if (popupLineCount > 1) {
            this.popupY += (font.getHeight() + 3) * (popupLineCount - 1);
        }
        popupOffsetX = 0;
        if (popupLineCount > 1) {
            // Two lines are moved up by one font height so the pair sits centred; one line is
            // moved up by half a font height.
            popupOffsetY = -(font.getHeight() * (popupLineCount - 1));
        } else {
            popupOffsetY = -(font.getHeight() / 2);
        }
        popupLineSpacing = font.getHeight() + 3;
        popupAnchor = 17;
        popupVisible = true;
        switch (type) {
            case 1:
            case 2:
                setSoftkeys(1, 0);
                leftSoftkeyOffset = -1;
                rightSoftkeyOffset = -1;
                break;
            case 3:
                setSoftkeys(0, 0);
                leftSoftkeyOffset = -1;
                rightSoftkeyOffset = -1;
                break;
            case 4:
                setSoftkeys(8, 9);
                break;
            case 5:
                setSoftkeys(0, 0);
                leftSoftkeyOffset = -1;
                rightSoftkeyOffset = -1;
                break;
            default:
                break;
        }
        // The softkey offsets are reset to -1 for every type, so updateSoftkeys replays the rise
        // animation.
        leftSoftkeyOffset = -1;
        rightSoftkeyOffset = -1;
        game.playing = false;
        game.menuActive = true;
        game.menuShown = true;
    }

    /**
     * Wraps the message to the alert width. If more lines than fit, it wraps again narrower,
     * leaving room for the arrow sprite and margin, and enables scrolling. Example: height 160
     * with font 16 fits 10 lines; 15 lines after rewrapping give alertMaxScroll 5. A message that
     * fits shrinks the box to its lines.
     */
    private void showAlert(int x, int y, int width, int height, String message) {
        alertScroll = 0;
        alertMaxScroll = 0;
        this.alertWidth = width;
        this.alertHeight = height;
        this.alertX = x;
        this.alertY = y;
        alertLines = Utils.text.wrapText(message, font, this.alertWidth, true);
        int visibleLines = this.alertHeight / font.getHeight();
        hasScrollBar = false;
        // Text that does not fit is wrapped again, leaving room for the scroll bar.
        if (visibleLines < alertLines.length) {
            int narrowWidth = this.alertWidth - (layout[6][0] + (screenWidth >> 6));
            alertLines = Utils.text.wrapText(message, font, narrowWidth, true);
            hasScrollBar = true;
            alertMaxScroll = alertLines.length - visibleLines;
            // A minimum of 1 keeps drawAlert's thumb position from dividing by zero.
            if (alertMaxScroll < 1) {
                alertMaxScroll = 1;
            }
        } else {
            this.alertHeight = alertLines.length * font.getHeight();
        }
        game.playing = false;
        game.menuActive = true;
        game.menuShown = true;
        game.bufferDrawn = false;
    }

    /**
     * Each toggle flips its flag, applies it, then relabels the selected row using the on label
     * (index 1) or off label (index 2) of its text table.
     */
    private final void toggleVibration() {
        vibrationOn = !vibrationOn;
        game.setVibrationEnabled(vibrationOn);
        setItemText(menuId, nextEnabledIndex(menuSelection[menuId]), texts[14][vibrationOn ? 1 : 2]);
    }

    private final void toggleMusic() {
        musicOn = !musicOn;
        TetrisCanvas.setSoundEnabled(musicOn);
        setItemText(menuId, nextEnabledIndex(menuSelection[menuId]), texts[11][musicOn ? 1 : 2]);
    }

    private final void toggleSound() {
        soundOn = !soundOn;
        TetrisCanvas.setSoundEnabled(soundOn);
        setItemText(menuId, nextEnabledIndex(menuSelection[menuId]), texts[12][soundOn ? 1 : 2]);
    }

    /**
     * With all set, both arrays are dropped; otherwise every slot but the logo (slot 4) is
     * cleared. Either way loadImages will load again on the next open.
     */
    public final void releaseImages(boolean all) {
        if (all) {
            images = null;
            layout = null;
        } else if (images != null || layout != null) {
            for (int i = 0; i < images.length; i++) {
                if (i != 4) {
                    images[i] = null;
                    layout[i] = null;
                }
            }
        }
        imagesLoaded = false;
    }

    /**
     * Counts enabled entries from index 1, since index 0 is the title.
     */
    private final void countItems() {
        itemCount = 0;
        for (int i = 1; i < enabledItems[menuId].length; i++) {
            if (enabledItems[menuId][i] > 0) {
                itemCount++;
            }
        }
    }

    /**
     * Runs every 100 ms while a front-end menu is shown. It moves the mode slide to rest, steps
     * animFrame through 0 to 6, and sets sprite source offsets from it. Example: a slide of width
     * 60 goes -60, -30, 0 and stops.
     */
    private void animate() {
        if (!imagesLoaded) {
            return;
        }
        if (slideEnabled && slideSpeed != 0) {
            slideOffset += slideSpeed;
            if (slideSpeed < 0) {
                if (slideOffset <= 0) {
                    slideSpeed = 0;
                    slideOffset = 0;
                }
            } else if (slideOffset >= 0) {
                slideSpeed = 0;
                slideOffset = 0;
            }
        }
        if (animFrame > 0) {
            // Frames 1 to 6 pick source column animFrame - 1 of sprite 2; frame 0 leaves the last
            // offset.
            layout[2][2] = (animFrame - 1) * layout[2][0];
        }
        blinkOn = false;
        // Frames 2, 3 and 5 show the second row of sprite 3 by offsetting its source by one frame
        // height.
        if (cycleEnabled && (animFrame > 1 && animFrame < 4 || animFrame == 5)) {
            blinkOn = true;
        }
        if (blinkOn) {
            layout[3][3] = layout[3][1];
        } else {
            layout[3][3] = 0;
        }
        if (cycleEnabled) {
            animFrame++;
            if (animFrame > 6) {
                animFrame = 0;
            }
        }
        if (useAnimations) {
            blinkFrame++;
            if (blinkFrame >= 2) {
                blinkFrame = 0;
            }
            return;
        }
        blinkFrame = 0;
    }

    /**
     * With smoothScroll, a new target makes the label sink by 3 px per tick to offset 0, swap,
     * then rise back to softkeyHeight; a 12 px height takes 4 ticks each way. An offset of -1 set
     * elsewhere starts the rise right away.
     */
    private final void updateSoftkeys() {
        if (leftSoftkey != targetLeftSoftkey) {
            if (smoothScroll) {
                leftSoftkeySpeed = -3;
            } else {
                leftSoftkey = targetLeftSoftkey;
                leftSoftkeyOffset = softkeyHeight;
            }
        }
        if (smoothScroll) {
            leftSoftkeyOffset += leftSoftkeySpeed;
            if (leftSoftkeyOffset < 0) {
                leftSoftkeyOffset = 0;
                leftSoftkeySpeed = 3;
                leftSoftkey = targetLeftSoftkey;
            }
            if (leftSoftkeyOffset > softkeyHeight) {
                leftSoftkeyOffset = softkeyHeight;
                leftSoftkeySpeed = 0;
            }
        }
        if (rightSoftkey != targetRightSoftkey) {
            if (smoothScroll) {
                rightSoftkeySpeed = -3;
            } else {
                rightSoftkey = targetRightSoftkey;
                rightSoftkeyOffset = softkeyHeight;
            }
        }
        if (smoothScroll) {
            rightSoftkeyOffset += rightSoftkeySpeed;
            if (rightSoftkeyOffset < 0) {
                rightSoftkeyOffset = 0;
                rightSoftkeySpeed = 3;
                rightSoftkey = targetRightSoftkey;
            }
            if (rightSoftkeyOffset > softkeyHeight) {
                rightSoftkeyOffset = softkeyHeight;
                rightSoftkeySpeed = 0;
            }
        }
    }

    /**
     * Called every frame. It unlocks a waiting alert after 2000 ms, scrolls help and credits text,
     * runs animate every 100 ms, and steps auto-scroll every 750 ms. Every 20 ms or more of
     * accumulated delta it updates the logo, cursor, arrow countdowns and softkeys in one tick.
     */
    public final void update() {
        if (alertVisible && !alertReady) {
            // The softkeys appear only once the delay ends, and key states are cleared so a key
            // held earlier does not dismiss the alert.
            if (alertTimer >= 2000) {
                alertReady = true;
                switch (alertAction) {
                    case 1:
                        setSoftkeys(1, 0);
                        game.clearKeyStates();
                        break;
                    case 2:
                        setSoftkeys(alertLeftSoftkey, alertRightSoftkey);
                        game.clearKeyStates();
                        break;
                    default:
                        break;
                }
            }
            alertTimer += ResourceLoader.getDelta();
        }
        if (menuId == 6 || menuId == 7) {
            scrollText();
        }
        if (active) {
            if (this.animTimer >= 100) {
                if (ready) {
                    animate();
                }
                this.animTimer = 0;
            } else {
                this.animTimer += ResourceLoader.getDelta();
            }
            if (autoScroll) {
                if (autoScrollTimer >= 750) {
                    textScrollLine++;
                    // Auto-scroll stops at the last scroll line and shows the right softkey again.
                    if (textScrollLine >= maxTextScroll) {
                        autoScroll = false;
                        setSoftkeys(0, 2);
                    }
                    autoScrollTimer = 0;
                } else {
                    autoScrollTimer += ResourceLoader.getDelta();
                }
            }
        }
        if (frameTimer >= 20) {
            if (active) {
                if (logoEnabled && fadeEnabled && logoAnimating) {
                    // Each tick moves the wave phase by 10; past phase 90 the amplitude shrinks by
                    // one per tick, and when it drops below zero the logo settles at y 0.
                    logoY = ResourceLoader.wave(logoPhase, logoAmplitude);
                    logoPhase += 10;
                    if (logoPhase > 90) {
                        logoAmplitude--;
                    }
                    if (logoAmplitude < 0) {
                        logoAnimating = false;
                        logoY = 0;
                    }
                } else if (logoEnabled) {
                    logoY = 0;
                }
                updateArrowFlash();
            }
            int target;
            // Move the cursor bar towards the selected row, faster when it is far away.
            if ((target = targetCursorY()) != cursorY) {
                int distance = target - cursorY;
                int speed = this.cursorSpeed;
                if (distance > 0) {
                    if (distance > speed << 1) {
                        speed <<= 1;
                    }
                    cursorY += speed;
                    if (cursorY > target) {
                        cursorY = target;
                    }
                } else {
                    if (distance < -(speed << 1)) {
                        speed <<= 1;
                    }
                    cursorY -= speed;
                    if (cursorY < target) {
                        cursorY = target;
                    }
                }
            }
            for (int i = 0; i < 2; i++) {
                if (arrowPressed[i] > 0) {
                    // Pressed-arrow countdowns drop by the elapsed tick time and stop at zero.
                    arrowPressed[i] -= frameTimer;
                }
                if (arrowPressed[i] < 0) {
                    arrowPressed[i] = 0;
                }
            }
            updateSoftkeys();
            frameTimer = 0;
            return;
        }
        frameTimer += ResourceLoader.getDelta();
    }

    /**
     * Draws random(7) + 1 until the first value is not 7, then draws again until the second
     * differs from the first and from 7.
     */
    private void pickRandomPair() {
        randomPair[0] = 7;
        while (randomPair[0] == 7) {
            randomPair[0] = ResourceLoader.random(7) + 1;
        }
        randomPair[1] = randomPair[0];
        while (randomPair[1] == randomPair[0] || randomPair[1] == 7) {
            randomPair[1] = ResourceLoader.random(7) + 1;
        }
    }

    /**
     * Sets the option rows of the pause menu (3 to 5) and the settings menu (1 to 3) from the
     * current flags, matching the rows select toggles.
     */
    private final void refreshOptionLabels() {
        setItemText(8, 3, texts[11][musicOn ? 1 : 2]);
        setItemText(8, 4, texts[14][vibrationOn ? 1 : 2]);
        setItemText(8, 5, texts[12][soundOn ? 1 : 2]);
        setItemText(5, 1, texts[11][musicOn ? 1 : 2]);
        setItemText(5, 2, texts[12][soundOn ? 1 : 2]);
        setItemText(5, 3, texts[14][vibrationOn ? 1 : 2]);
    }

    /**
     * Moves textScroll once per update. Key presses feed the speed, idle speed eases back, and a
     * touch drag sets the speed from finger movement. It then clamps or wraps the position by flag
     * 0x20. Example in wrap mode: 30 lines of 12 px and textHeight 200 wrap to 0 at 566.
     */
    private void scrollText() {
        if ((textFlags & 4) > 0) {
            textScrollSpeed += textScrollDirection;
            if (textScrollSpeed == 0) {
                if ((textFlags & 0x10) > 0) {
                    if (textScrollDirection < 0) {
                        textScrollSpeed = -1;
                    }
                    if (textScrollDirection > 0) {
                        textScrollSpeed = 1;
                    }
                } else {
                    if (textScrollDirection < 0) {
                        textScrollSpeed = -1;
                    }
                    if (textScrollDirection >= 0) {
                        textScrollSpeed = 1;
                    }
                }
            }
            if (textScrollSpeed > maxScrollSpeed) {
                textScrollSpeed = maxScrollSpeed;
            }
            if (textScrollSpeed < -maxScrollSpeed) {
                textScrollSpeed = -maxScrollSpeed;
            }
            if ((textFlags & 0x10) > 0) {
                if (textScrollDirection == 0) {
                    if (textScrollSpeed > 0) {
                        textScrollSpeed--;
                    }
                    if (textScrollSpeed < 0) {
                        textScrollSpeed++;
                    }
                }
            } else if (textScrollDirection == 0) {
                if (textScrollSpeed > 1) {
                    textScrollSpeed--;
                }
                if (textScrollSpeed <= 1) {
                    textScrollSpeed++;
                }
            }
            int dragDelta = 0;
            if (TetrisCanvas.pointerJustReleased) {
                textDragging = false;
            }
            if (TetrisCanvas.pointerDown) {
                if (TetrisCanvas.pointerJustPressed) {
                    lastTextDragY = TetrisCanvas.pointerY;
                    textDragging = true;
                } else {
                    // The speed is the negated finger movement, so dragging up grows textScroll
                    // and moves the lines up with the finger.
                    dragDelta = -(TetrisCanvas.pointerY - lastTextDragY);
                    lastTextDragY = TetrisCanvas.pointerY;
                }
                if (textDragging) {
                    textScrollSpeed = dragDelta;
                }
            } else {
                textDragging = false;
            }
            if (textDragging) {
                textScroll += textScrollSpeed;
            } else if ((textFlags & 0x10) == 16) {
                int step = Math.abs(textScrollSpeed) * this.textLineHeight >> 2;
                int maxStep;
                if ((maxStep = this.textLineHeight >> 2) < 2) {
                    maxStep = 2;
                }
                if (step > maxStep) {
                    step = maxStep;
                }
                if (textScrollSpeed < 0) {
                    step = -step;
                }
                textScroll += step;
            } else {
                // Each call moves |speed| * lineHeight / 8 px, between 1 px and one line; speed 2
                // with 12 px lines moves 3 px.
                int step = Math.abs(textScrollSpeed) * this.textLineHeight >> 3;
                int maxStep;
                if ((maxStep = this.textLineHeight) < 2) {
                    maxStep = 2;
                }
                if (step > maxStep) {
                    step = maxStep;
                }
                if (step < 1) {
                    step = 1;
                }
                if (textScrollSpeed < 0) {
                    step = -step;
                }
                textScroll += step;
            }
        }
        // Either clamp the scroll to the text or wrap it around to the start.
        if ((textFlags & 0x20) == 32) {
            int maxScroll = messageLines.length * this.textLineHeight + (this.textLineHeight >> 1);
            if (textScroll >= maxScroll) {
                textScroll = maxScroll;
            }
            if (textScroll < textHeight) {
                textScroll = textHeight;
            }
        } else {
            if (textScroll >= messageLines.length * this.textLineHeight + textHeight + (this.textLineHeight >> 1)) {
                textScroll = 0;
            }
            if (textScroll < 0) {
                textScroll = 0;
            }
        }
        // The direction counts for one call only, so each key press adds one unit of speed.
        textScrollDirection = 0;
    }

    /**
     * A flash set to 2 stays on for three ticks (2, 1, 0) and ends when its timer drops below
     * zero.
     */
    private final void updateArrowFlash() {
        if (upFlash) {
            upFlashTimer--;
            if (upFlashTimer < 0) {
                upFlash = false;
            }
        }
        if (downFlash) {
            downFlashTimer--;
            if (downFlashTimer < 0) {
                downFlash = false;
            }
        }
    }

    /**
     * Chooses how many rows the window shows, then moves firstVisible until menuSelection lies
     * inside it. Example: 5 rows, firstVisible 1 and selection 7 move firstVisible to 3.
     */
    private final void updateVisibleRange() {
        int enabledCount = 0;
        for (int i = 0; i < enabledItems[menuId].length; i++) {
            if (enabledItems[menuId][i] > 0) {
                enabledCount++;
            }
        }
        if (enabledCount > visibleLimit) {
            // The pause menu shows all its entries when they fit in its own row count, even past
            // visibleLimit.
            if (menuId == 8 && enabledCount < pauseVisibleCount) {
                visibleItems = enabledCount;
            } else {
                visibleItems = menuId == 8 ? pauseVisibleCount : visibleCount;
            }
        } else {
            visibleItems = enabledCount;
        }
        if (menuSelection[menuId] > firstVisible + visibleItems - 1) {
            while (menuSelection[menuId] > firstVisible + visibleItems - 1) {
                firstVisible++;
            }
        }
        if (menuSelection[menuId] < firstVisible) {
            while (menuSelection[menuId] < firstVisible) {
                firstVisible--;
            }
            return;
        }
    }
}
