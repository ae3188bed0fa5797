/*
 * Checks the start-up screens, the title menu's highlight, help paging and exit by pressing keys
 * through Phone and reading the canvas fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Launch, the title menu, help and exit (shared/JOBS.md 1-3, 14). */
public class LaunchTest {

  private Phone phone;

  @After
  public void close() throws Exception {
    phone.close();
  }

  @Test
  public void introThenPublisherLogoForAboutThreeAndAHalfSecondsThenTitle() throws Exception {
    phone = new Phone("memory");
    phone.waitFor(() -> phone.screen() == Phone.INTRO, 5000);
    phone.waitFor(() -> phone.screen() == Phone.PUBLISHER, 8000);
    // The clock starts when the publisher colour first shows, so the measured span covers that
    // screen only.
    final long shown = System.currentTimeMillis();
    phone.waitFor(() -> phone.screen() == Phone.TITLE, 8000);
    final long logo = System.currentTimeMillis() - shown;
    assertTrue("publisher logo shown for " + logo + " ms", logo > 2500 && logo < 5000);
    assertEquals(0, phone.screenState());
  }

  @Test
  public void menuHighlightMovesAndStopsAtBothEnds() throws Exception {
    phone = Phone.atTitle();
    // Up at the top leaves the highlight on 0.
    phone.keys(Phone.UP);
    assertEquals(0, phone.of("menuIndex"));
    phone.keys(Phone.DOWN, Phone.DOWN);
    assertEquals(2, phone.of("menuIndex"));
    // Three downs from 2 stop at 3, the last entry.
    phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN);
    assertEquals(3, phone.of("menuIndex"));
    // Key 2 does not move the highlight.
    phone.keys(Phone.KEY_2);
    assertEquals(2, phone.of("menuIndex"));
  }

  @Test
  public void helpOpensPagesAndCloses() throws Exception {
    phone = Phone.atTitle();
    phone.keys(Phone.DOWN, Phone.DOWN, Phone.KEY_5);
    assertEquals(Boolean.TRUE, phone.of("helpOpen"));
    assertEquals(1, phone.of("helpPage"));
    phone.keys(Phone.LEFT_SOFT);
    // Each left soft turns the page, and after page 3 it wraps back to 1 with help still open.
    assertEquals(2, phone.of("helpPage"));
    phone.keys(Phone.LEFT_SOFT);
    assertEquals(3, phone.of("helpPage"));
    phone.keys(Phone.LEFT_SOFT);
    assertEquals(1, phone.of("helpPage"));
    assertEquals(Boolean.TRUE, phone.of("helpOpen"));
    phone.keys(Phone.RIGHT_SOFT);
    assertEquals(Boolean.FALSE, phone.of("helpOpen"));
    // With the highlight still on 2, left soft opens help again.
    phone.keys(Phone.LEFT_SOFT);
    assertEquals(Boolean.TRUE, phone.of("helpOpen"));
    assertEquals(0, phone.screenState());
  }

  @Test
  public void exitEndsTheMidlet() throws Exception {
    phone = Phone.atTitle();
    // Three downs reach entry 3, and left soft selects it.
    phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
    assertNotSame(phone.midlet, Phone.call(phone.loader.loadClass("org.microemu.MIDletBridge"), "getCurrentMIDlet"));
    // The MIDlet bridge no longer reports this MIDlet, and the canvas's gameThread is null.
    assertNull(phone.of("gameThread"));
  }
}
