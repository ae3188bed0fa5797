/*
 * Holds one level's state in static fields and applies the mouse rules to it. prepareLevel turns a
 * 64-character board into Level.cells codes (0 grass, 5 rock, 6 trap) and fills the mouse arrays.
 * update then moves each free mouse and reads codes 1-4 as cheese for the headings up, right,
 * down, left. resetBoard derives busy from the catches, and advanceLevel loads the next board, so
 * resetBoard must follow prepareLevel. draw paints the same cells and mice from the sprite sheet
 * that the constructor loads.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Runs a level: the mice, their rules on the board in Level.cells, and drawing them. Mice run
 * over the garden; cheese turns them, rocks and the board's edge turn them clockwise, and traps
 * catch them.
 */
public class GameEngine {

  /** Size of a board cell and of a sprite tile, in pixels. */
  static final int CELL = 22;

  /** Pixels a mouse moves each update: one cell in 11 updates, about a second. */
  static final int SPEED = 2;

  /** Countdown time that each catch adds. */
  static final int BONUS = 5;

  /** Tile of a mouse heading up in the sprite sheet; the next three head right, down, left. */
  static final int MOUSE_TILE = 6;

  /** Column and row steps for the headings up, right, down, left. */
  private static final int[] STEP_X = {0, 1, 0, -1};

  /**
   * Indexed by heading, so heading 2 (down) steps 0 columns and +1 row, with y growing downward as
   * on screen.
   */
  private static final int[] STEP_Y = {-1, 0, 1, 0};

  /**
   * prepareLevel reloads it for every level.
   */
  public static Image backgroundImage;

  /**
   * One row of CELL-square tiles: cell code minus one picks a board tile, and the mouse tiles
   * follow from MOUSE_TILE.
   */
  public static Image spriteImage;

  /** The aiming circle, in pixels. */
  public static int cursorX;

  public static int cursorY;

  public static boolean showingHint;

  public static boolean timeUp;

  /**
   * Set by advanceLevel once the last board in Level.BOARDS is cleared; nothing here clears it.
   */
  public static boolean gameOver;

  /**
   * Set on every catch in update; nothing here clears it.
   */
  public static boolean bonusTime;

  /** Set while a mouse is still free. */
  public static boolean busy;

  // The canvas advances a level only when all of these are clear; no rule here sets them.
  public static boolean dialogOpen;

  public static boolean scrolling;

  public static boolean fading;

  public static boolean transitioning;

  public static boolean confirming;

  public static boolean locked;

  public static boolean ready;

  /** The mice of the level: position in pixels, heading (0 up, 1 right, 2 down, 3 left). */
  static int mouseCount;

  /**
   * There are 64 slots, one per board cell, so a board never holds more mice than fit; only the
   * first mouseCount are live.
   */
  static int[] mouseX = new int[64];

  static int[] mouseY = new int[64];

  static int[] mouseHeading = new int[64];

  /**
   * A caught mouse keeps its slot: update skips it and draw hides it.
   */
  static boolean[] mouseCaught = new boolean[64];

  public GameEngine() {
    try {
      spriteImage = Image.createImage("/Sprites.png");
    } catch (final IOException e) {
      e.printStackTrace();
    }
  }

  /** Loads level MousePanicCanvas.level: its board, its mice, its time and the garden. */
  public static void prepareLevel() {
    // Levels count from 1, so level 1 reads BOARDS[0]; a board lists eight rows of eight cells.
    final String board = Level.BOARDS[MousePanicCanvas.level - 1];
    mouseCount = 0;
    for (int i = 0; i < 64; i++) {
      final char c = board.charAt(i);
      // Only rock and trap come from the string; mice and other characters leave grass, so cheese
      // from an earlier try is wiped.
      Level.cells[i] = (c == '#') ? 5 : (c == 'T') ? 6 : 0;
      // The character's place in "^>v<" is the heading: a 'v' at index 19 gives a mouse at column
      // 3, row 2 (x 66, y 44), heading down.
      final int heading = "^>v<".indexOf(c);
      if (heading >= 0) {
        mouseX[mouseCount] = i % 8 * CELL;
        mouseY[mouseCount] = i / 8 * CELL;
        mouseHeading[mouseCount] = heading;
        mouseCaught[mouseCount] = false;
        mouseCount++;
      }
    }
    MousePanicCanvas.timeLeft = Level.TIMES[MousePanicCanvas.level - 1];
    // Cleared first, so a failed load leaves null rather than the previous garden.
    backgroundImage = null;
    try {
      backgroundImage = Image.createImage("/Garden.png");
    } catch (final IOException e) {
      e.printStackTrace();
    }
  }

  /** Sets the flags from the board: busy while a mouse is still free. */
  public static void resetBoard() {
    // With mouseCount 0, busy stays false, the same as when every mouse is caught.
    busy = false;
    for (int i = 0; i < mouseCount; i++) {
      if (!mouseCaught[i]) {
        busy = true;
      }
    }
  }

  /** Every mouse is caught: the send prompt after the trial's last level, the end, or the next level. */
  public static void advanceLevel() {
    // On level 3 with sendPromptPending clear, only the screen state changes; the level is not
    // advanced.
    if ((MousePanicCanvas.level == 3) && !MousePanicCanvas.sendPromptPending) {
      MousePanicCanvas.screenState = 17;
    } else if (MousePanicCanvas.level >= Level.BOARDS.length) {
      gameOver = true;
    } else {
      // The level is raised first because prepareLevel picks the board by it, and resetBoard then
      // sees the new mice.
      MousePanicCanvas.level++;
      prepareLevel();
      resetBoard();
      showingHint = true;
      MousePanicCanvas.hintTimer = MousePanicCanvas.initialTime;
    }
  }

  /** Moves every free mouse; at a cell's centre it is caught, turned by cheese, or turned at rocks. */
  public void update() {
    for (int i = 0; i < mouseCount; i++) {
      if (mouseCaught[i]) {
        continue;
      }
      // Mice start on multiples of CELL and move 2 pixels, so every 11 updates one lines up with a
      // cell; the rules apply only then.
      if ((mouseX[i] % CELL == 0) && (mouseY[i] % CELL == 0)) {
        final int column = mouseX[i] / CELL;
        final int row = mouseY[i] / CELL;
        final int cell = Level.cells[row * 8 + column];
        // A trap catches before any turning, and the countdown gains BONUS, so 10 becomes 15.
        if (cell == 6) {
          mouseCaught[i] = true;
          bonusTime = true;
          MousePanicCanvas.hintTimer = MousePanicCanvas.initialTime;
          MousePanicCanvas.timeLeft += BONUS;
          continue;
        }
        // The cheese code minus one is its heading, so code 3 sends the mouse down (2); the cheese
        // stays for later mice.
        if ((cell >= 1) && (cell <= 4)) {
          mouseHeading[i] = cell - 1;
        }
        // A blocked heading turns clockwise: heading right at column 7 with rock below goes to
        // down, then to left.
        int turns = 0;
        while ((turns < 4) && blocked(column + STEP_X[mouseHeading[i]], row + STEP_Y[mouseHeading[i]])) {
          mouseHeading[i] = (mouseHeading[i] + 1) % 4;
          turns++;
        }
        // When boxed in on all sides, the mouse stays put and, still aligned, tries again next
        // update.
        if (turns == 4) {
          continue;
        }
      }
      mouseX[i] += STEP_X[mouseHeading[i]] * SPEED;
      mouseY[i] += STEP_Y[mouseHeading[i]] * SPEED;
    }
  }

  /** Is the cell at this column and row off the board or rock? */
  static boolean blocked(final int column, final int row) {
    // Bounds are tested first, so row * 8 + column is read only for a cell on the board.
    return (column < 0) || (column > 7) || (row < 0) || (row > 7) || (Level.cells[row * 8 + column] == 5);
  }

  /** Draws the cells that are not grass, the free mice and the aiming circle. */
  public void draw(final Graphics g) {
    for (int i = 0; i < 64; i++) {
      if (Level.cells[i] != 0) {
        drawTile(g, Level.cells[i] - 1, i % 8 * CELL, i / 8 * CELL);
      }
    }
    // A mouse heading down draws tile MOUSE_TILE + 2, which is 8.
    for (int i = 0; i < mouseCount; i++) {
      if (!mouseCaught[i]) {
        drawTile(g, MOUSE_TILE + mouseHeading[i], mouseX[i], mouseY[i]);
      }
    }
    g.setColor(0xFF0000);
    // The circle is inset one pixel with a diameter of CELL - 3 (19), so it sits inside the
    // cursor's cell.
    g.drawArc(cursorX + 1, cursorY + 1, CELL - 3, CELL - 3, 0, 360);
  }

  /** Draws tile number tile of the sprite sheet at x, y. */
  private static void drawTile(final Graphics g, final int tile, final int x, final int y) {
    // Tile n starts at x = n * 22; tile 8, for example, starts at 176.
    g.drawRegion(spriteImage, tile * CELL, 0, CELL, CELL, Sprite.TRANS_NONE, x, y,
        Graphics.TOP | Graphics.LEFT);
  }
}
