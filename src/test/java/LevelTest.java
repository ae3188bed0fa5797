/*
 * Checks every board against its time with a breadth-first search that treats every non-rock cell
 * as open and ignores cheese and turning; this gives a lower bound on how far a mouse must run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 24 boards: each can be cleared, every mouse reaching a trap over cells that are not rock in time. */
public class LevelTest {

  @Test
  public void everyMouseCanReachATrapInTheLevelsTime() {
    assertEquals(24, Level.BOARDS.length);
    assertEquals(24, Level.TIMES.length);
    for (int level = 0; level < 24; level++) {
      final String board = Level.BOARDS[level];
      assertEquals(64, board.length());
      int mice = 0;
      for (int start = 0; start < 64; start++) {
        if ("^>v<".indexOf(board.charAt(start)) >= 0) {
          mice++;
          // Level 1's 40 units allow 320 updates, so a trap up to 29 cells away passes, since 29 *
          // 11 = 319.
          final int cells = cellsToTrap(board, start);
          // A mouse runs a cell in 11 updates of 100 ms; the countdown loses a unit in 8 paints.
          assertTrue("level " + (level + 1) + " cell " + start, cells >= 0
              && cells * 11 < Level.TIMES[level] * 8);
        }
      }
      assertTrue("level " + (level + 1) + " has no mouse", mice > 0);
    }
  }

  /** Breadth-first: the fewest cells from start to a trap, not over rock; -1 for none. */
  private static int cellsToTrap(final String board, final int start) {
    // -1 marks an unvisited cell; every cell is queued at most once, so 64 slots suffice.
    final int[] distance = new int[64];
    java.util.Arrays.fill(distance, -1);
    final int[] queue = new int[64];
    int head = 0;
    int tail = 0;
    distance[start] = 0;
    queue[tail++] = start;
    while (head < tail) {
      final int cell = queue[head++];
      if (board.charAt(cell) == 'T') {
        return distance[cell];
      }
      // Left and right give -1 at a row's edge so the search never wraps to the next row; up and
      // down are bounded below.
      final int[] next = {cell % 8 > 0 ? cell - 1 : -1, cell % 8 < 7 ? cell + 1 : -1, cell - 8, cell + 8};
      for (int i = 0; i < 4; i++) {
        final int n = next[i];
        if (n >= 0 && n < 64 && distance[n] < 0 && board.charAt(n) != '#') {
          distance[n] = distance[cell] + 1;
          queue[tail++] = n;
        }
      }
    }
    return -1;
  }
}
