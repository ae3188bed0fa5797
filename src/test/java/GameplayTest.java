/*
 * Plays levels through Phone: each test launches to the title, starts a level with playLevel,
 * presses keys, and reads canvas and GameEngine statics by reflection. The game runs on its own,
 * so changes over time are polled with waitFor. A level's title shows while showingHint is set.
 * The countdowns expected at a level's start are 40 for levels 1 and 2 and 50 for level 5.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Playing a level: start, aiming and cheese, mice, clearing, time up, pause, quit, resume (shared/JOBS.md 4-11). */
public class GameplayTest {

  private Phone phone;

  @After
  public void close() throws Exception {
    phone.close();
  }

  private int time() throws Exception {
    return phone.number("MousePanicCanvas", "timeLeft");
  }

  private int mouseX() throws Exception {
    return ((int[]) phone.get("GameEngine", "mouseX"))[0];
  }

  private int[] cells() throws Exception {
    return (int[]) phone.get("Level", "cells");
  }

  @Test
  public void startShowsLevelOneTitleThenRunsMiceAndCountdown() throws Exception {
    phone = Phone.atTitle();
    phone.keys(Phone.LEFT_SOFT);
    assertEquals(1, phone.screenState());
    assertEquals(1, phone.number("MousePanicCanvas", "level"));
    assertTrue(phone.flag("GameEngine", "showingHint"));
    // The garden colour at mid-screen shows that the level's title has given way to play.
    phone.waitFor(() -> phone.screen() == Phone.GARDEN, 2000);
    final int start = mouseX();
    assertEquals(40, time());
    phone.waitFor(() -> !phone.flag("GameEngine", "showingHint"), 8000);
    // Play is running only when the countdown has fallen and mouse 0 has moved right.
    phone.waitFor(() -> time() < 40 && mouseX() > start, 3000);
  }

  @Test
  public void cursorStopsAtEdgesAndFiveTurnsCheeseOnGrassOnly() throws Exception {
    phone = Phone.atTitle();
    phone.playLevel(3);
    // At the top-left corner, further presses leave the cursor at 0, 0.
    phone.keys(Phone.UP, Phone.LEFT);
    assertEquals(0, phone.number("GameEngine", "cursorX"));
    assertEquals(0, phone.number("GameEngine", "cursorY"));
    // Nine presses on each axis go past the last cell, but the cursor stops at column and row 7,
    // at 7 * 22 = 154.
    for (int i = 0; i < 9; i++) {
      phone.keys(Phone.RIGHT, Phone.DOWN);
    }
    assertEquals(154, phone.number("GameEngine", "cursorX"));
    assertEquals(154, phone.number("GameEngine", "cursorY"));
    final int[] seen = new int[5];
    // On grass at cell 63, five presses of 5 go through the cheese codes 1 to 4 and back to 0.
    for (int i = 0; i < 5; i++) {
      phone.keys(Phone.KEY_5);
      seen[i] = cells()[63];
    }
    assertArrayEquals(new int[] {1, 2, 3, 4, 0}, seen);
    // After one press puts cheese (1) on the cell, 0 takes it off again.
    phone.keys(Phone.KEY_5, Phone.KEY_0);
    assertEquals(0, cells()[63]);
    // Cells 13 and 26 of board 3 hold rock and a trap, and neither key changes them.
    phone.cheese(5, 1, 1);
    phone.keys(Phone.KEY_0);
    assertEquals(5, cells()[13]);
    phone.cheese(2, 3, 1);
    phone.keys(Phone.KEY_0);
    assertEquals(6, cells()[26]);
  }

  @Test
  public void miceFollowCheeseIntoTrapAndEachCatchAddsTime() throws Exception {
    phone = Phone.atTitle();
    phone.playLevel(2);
    phone.cheese(4, 1, 3);
    // A one-element array lets the lambda keep the previous reading; a rise between two polls is
    // taken as a catch's bonus.
    final int[] last = {time()};
    phone.waitFor(() -> {
      final int now = time();
      final boolean up = now > last[0];
      last[0] = now;
      return up;
    }, 15000);
    assertTrue(phone.flag("GameEngine", "bonusTime"));
    assertTrue(phone.number("MousePanicCanvas", "hintTimer") > 0);
    // The level is still 2, so one catch has not cleared it.
    assertEquals(2, phone.number("MousePanicCanvas", "level"));
  }

  @Test
  public void clearingLevelOneStartsLevelTwoWithItsTitle() throws Exception {
    phone = Phone.atTitle();
    phone.playLevel(1);
    phone.cheese(5, 1, 3);
    // Three presses at column 5, row 1 guide every mouse of level 1 into a trap.
    phone.waitFor(() -> phone.number("MousePanicCanvas", "level") == 2
        && phone.flag("GameEngine", "showingHint"), 15000);
    assertEquals(40, time());
  }

  @Test
  public void clearingLevelTwentyFourEndsTheGame() throws Exception {
    phone = Phone.atTitle();
    phone.playLevel(24);
    phone.cheese(0, 5, 2);
    // The catch needs a long run on board 24; after the last board, gameOver is set and the level
    // stays at 24.
    phone.waitFor(() -> phone.flag("GameEngine", "gameOver"), 60000);
    phone.waitFor(() -> phone.flag("MousePanicCanvas", "gameOverShown"), 2000);
    assertEquals(24, phone.number("MousePanicCanvas", "level"));
  }

  @Test
  public void timeUpThenRightSoftRestartsAndLeftSoftGoesToTitle() throws Exception {
    phone = Phone.atTitle();
    phone.playLevel(1);
    phone.cheese(3, 3, 1);
    // Dropping the countdown to 1 makes time run out within moments.
    phone.set("MousePanicCanvas", "timeLeft", Integer.valueOf(1));
    phone.waitFor(() -> phone.flag("GameEngine", "timeUp"), 3000);
    phone.keys(Phone.RIGHT_SOFT);
    assertFalse(phone.flag("GameEngine", "timeUp"));
    assertTrue(phone.flag("GameEngine", "showingHint"));
    assertEquals(40, time());
    // The restart reloads the board, so the cheese at column 3, row 3 (cell 27) is gone.
    assertEquals(0, cells()[27]);
    assertFalse(phone.flag("MousePanicCanvas", "gameOverShown"));
    phone.waitFor(() -> !phone.flag("GameEngine", "showingHint"), 8000);
    phone.set("MousePanicCanvas", "timeLeft", Integer.valueOf(1));
    phone.waitFor(() -> phone.flag("GameEngine", "timeUp"), 3000);
    // A second time-up is forced after the title ends, and this time left soft leaves for the
    // title.
    phone.keys(Phone.LEFT_SOFT);
    assertEquals(0, phone.screenState());
    phone.waitFor(() -> phone.screen() == Phone.TITLE, 2000);
  }

  @Test
  public void rightSoftPausesAndResumes() throws Exception {
    phone = Phone.atTitle();
    phone.playLevel(1);
    phone.keys(Phone.RIGHT_SOFT);
    assertTrue(phone.flag("MousePanicCanvas", "paused"));
    // Values are sampled only after the pause has had time to take hold.
    Thread.sleep(300);
    final int time = time();
    final int x = mouseX();
    Thread.sleep(2000);
    assertEquals(time, time());
    assertEquals(x, mouseX());
    phone.keys(Phone.RIGHT_SOFT);
    // After resuming, both the mouse and the countdown move again.
    phone.waitFor(() -> mouseX() > x && time() < time, 3000);
  }

  @Test
  public void leftSoftAsksToQuitThenRightPlaysOnOrLeftGoesToTitle() throws Exception {
    phone = Phone.atTitle();
    phone.playLevel(1);
    phone.keys(Phone.LEFT_SOFT);
    // The quit question sets both gameOverShown and paused; right soft clears both.
    assertTrue(phone.flag("MousePanicCanvas", "gameOverShown"));
    assertTrue(phone.flag("MousePanicCanvas", "paused"));
    phone.keys(Phone.RIGHT_SOFT);
    assertFalse(phone.flag("MousePanicCanvas", "gameOverShown"));
    assertFalse(phone.flag("MousePanicCanvas", "paused"));
    // One left soft asks again, and the second confirms, leaving for the title.
    phone.keys(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
    assertEquals(0, phone.screenState());
    phone.waitFor(() -> phone.screen() == Phone.TITLE, 2000);
  }

  @Test
  public void resumeReplaysTheCurrentLevel() throws Exception {
    phone = Phone.atTitle();
    phone.playLevel(5);
    phone.cheese(3, 3, 1);
    phone.keys(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
    // The highlight on 1 is the entry playLevel uses to replay the level.
    assertEquals(1, phone.of("menuIndex"));
    phone.keys(Phone.KEY_5);
    assertEquals(5, phone.number("MousePanicCanvas", "level"));
    // Replaying reloads board 5, dropping the cheese and restarting the countdown at 50.
    assertEquals(0, cells()[27]);
    assertEquals(50, time());
    assertTrue(phone.flag("GameEngine", "showingHint"));
  }
}
