/*
 * Checks GameEngine.update's turning, catching and time bonus on hand-made boards. One launch at
 * the title serves every test; board writes Level.cells and the mouse arrays in place, and update
 * calls the canvas's game object directly. Each test lays its own board first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The mouse rules of GameEngine.update, run on boards laid out here while the game sits at the title. */
public class MouseRulesTest {

  private static Phone phone;

  @BeforeClass
  public static void launch() throws Exception {
    phone = Phone.atTitle();
  }

  @AfterClass
  public static void close() throws Exception {
    phone.close();
  }

  /** Lays out rows ('.' grass, '^', '>', 'v', '<' cheese, '#' rock, 'T' trap) and one mouse. */
  private static void board(final String rows, final int column, final int row, final int heading)
      throws Exception {
    final int[] cells = (int[]) phone.get("Level", "cells");
    for (int i = 0; i < 64; i++) {
      // The place in ".^>v<#T" gives the engine's cell code: '.' is 0, the cheese characters are 1
      // to 4, '#' is 5 and 'T' is 6.
      cells[i] = ".^>v<#T".indexOf(rows.charAt(i));
    }
    // With a count of 1, only slot 0 moves, whatever the earlier tests left in the other slots.
    phone.set("GameEngine", "mouseCount", Integer.valueOf(1));
    ((int[]) phone.get("GameEngine", "mouseX"))[0] = column * 22;
    ((int[]) phone.get("GameEngine", "mouseY"))[0] = row * 22;
    ((int[]) phone.get("GameEngine", "mouseHeading"))[0] = heading;
    ((boolean[]) phone.get("GameEngine", "mouseCaught"))[0] = false;
  }

  private static void update(final int times) throws Exception {
    for (int i = 0; i < times; i++) {
      Phone.call(phone.of("game"), "update");
    }
  }

  private static int mouse(final String name) throws Exception {
    return ((int[]) phone.get("GameEngine", name))[0];
  }

  private static final String GRASS = "................................................................";

  @Test
  public void cheeseTurnsTheMouseAtTheCellCentre() throws Exception {
    board("...v" + GRASS.substring(4), 0, 0, 1);
    // After 33 moves of 2 pixels the mouse is at x 66, on column 3, but the cheese is read only at
    // the next update.
    update(33);
    assertEquals(1, mouse("mouseHeading"));
    assertEquals(66, mouse("mouseX"));
    update(1);
    // The 34th update turns the mouse down and moves it 2 pixels along y, leaving x at 66.
    assertEquals(2, mouse("mouseHeading"));
    assertEquals(66, mouse("mouseX"));
    assertEquals(2, mouse("mouseY"));
  }

  @Test
  public void rockAndEdgeTurnTheMouseClockwise() throws Exception {
    // At column 7, row 7 heading down, the edge turns it left, the rock at cell 62 turns it up,
    // and it moves to y 152.
    board(GRASS.substring(0, 62) + "#.", 7, 7, 2);
    update(1);
    assertEquals(0, mouse("mouseHeading"));
    assertEquals(152, mouse("mouseY"));
    // The cheese at column 0, row 2 points up into rock at cell 8, so the mouse turns on to the
    // right and x becomes 2.
    board("........#.......^" + GRASS.substring(17), 0, 2, 2);
    update(1);
    assertEquals(1, mouse("mouseHeading"));
    assertEquals(2, mouse("mouseX"));
  }

  @Test
  public void trapCatchesTheMouseAddsTimeAndFreesTheBoard() throws Exception {
    board(".T" + GRASS.substring(2), 0, 0, 1);
    phone.set("MousePanicCanvas", "timeLeft", Integer.valueOf(10));
    // Eleven updates bring x to 22, on the trap, but the catch waits for the 12th update.
    update(11);
    Phone.call(phone.loader.loadClass("GameEngine"), "resetBoard");
    assertTrue(phone.flag("GameEngine", "busy"));
    update(1);
    Phone.call(phone.loader.loadClass("GameEngine"), "resetBoard");
    assertTrue(((boolean[]) phone.get("GameEngine", "mouseCaught"))[0]);
    // The catch adds 5 to 10; hintTimer is expected back at 35.
    assertEquals(15, phone.number("MousePanicCanvas", "timeLeft"));
    assertTrue(phone.flag("GameEngine", "bonusTime"));
    assertEquals(35, phone.number("MousePanicCanvas", "hintTimer"));
    assertFalse(phone.flag("GameEngine", "busy"));
  }
}
