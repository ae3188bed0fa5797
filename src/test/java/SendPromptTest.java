/*
 * Reaches the send prompt, screen state 17, by clearing level 3, then pays or declines. answerPaid
 * decides what a send answers, and sendCount is read from the canvas. Two tests point user.home at
 * a temporary folder with the file store, so the count survives a relaunch and each test starts
 * with an empty store.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The send prompt at the trial's end, and the send count kept across launches (shared/JOBS.md 12, 13). */
public class SendPromptTest {

  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  private Phone phone;

  @After
  public void close() throws Exception {
    phone.close();
  }

  /** Plays level 3 from the title and clears it, which opens the send prompt. */
  private void clearLevelThree() throws Exception {
    phone.playLevel(3);
    // Three presses at column 2, row 1 clear board 3.
    phone.cheese(2, 1, 3);
    phone.waitFor(() -> phone.screenState() == 17, 10000);
  }

  /** Launches with the record store kept in files under a fresh home, and waits for the title. */
  private void launchWithFileStore() throws Exception {
    // The property must be set before the launch, because the file store lives under user.home.
    System.setProperty("user.home", home.getRoot().getPath());
    phone = new Phone("file");
    phone.waitFor(() -> phone.screen() == Phone.TITLE, 15000);
  }

  private void paidSend(final int count) throws Exception {
    phone.answerPaid();
    phone.keys(Phone.LEFT_SOFT);
    // equals compares against the boxed count, so the wait ends only when sendCount reaches that
    // exact value.
    phone.waitFor(() -> phone.of("sendCount").equals(count), 3000);
  }

  @Test
  public void unpaidSendChangesNothingAndRightSoftGoesBackToTitle() throws Exception {
    phone = Phone.atTitle();
    clearLevelThree();
    final int time = phone.number("MousePanicCanvas", "timeLeft");
    phone.keys(Phone.LEFT_SOFT);
    // After the wait, an unpaid send has neither moved the countdown nor left the prompt.
    Thread.sleep(1500);
    assertEquals(time, phone.number("MousePanicCanvas", "timeLeft"));
    assertEquals(17, phone.screenState());
    assertEquals(0, phone.of("sendCount"));
    phone.keys(Phone.RIGHT_SOFT);
    assertEquals(0, phone.screenState());
    assertEquals(3, phone.number("MousePanicCanvas", "level"));
    // Still on level 3, clearing it again reopens the prompt.
    clearLevelThree();
  }

  @Test
  public void twoPaidSendsUnlockLevelFourAndExitWithFiveStartsTheNextLaunchAtTitle() throws Exception {
    launchWithFileStore();
    clearLevelThree();
    paidSend(1);
    assertEquals(17, phone.screenState());
    // The second paid send starts level 4.
    paidSend(2);
    phone.waitFor(() -> phone.number("MousePanicCanvas", "level") == 4
        && phone.flag("GameEngine", "showingHint"), 3000);
    phone.waitFor(() -> !phone.flag("GameEngine", "showingHint"), 8000);
    // Two left softs quit to the title, two downs move from entry 1 to exit, and 5 selects it.
    phone.keys(Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.KEY_5);
    assertEquals(3, phone.of("sendCount"));
    phone.close();
    phone = new Phone("file");
    assertEquals(0, phone.screenState());
    // The new launch reads the stored count back and starts at the title.
    assertEquals(3, phone.of("sendCount"));
  }

  @Test
  public void relaunchReadsTheCountBack() throws Exception {
    launchWithFileStore();
    clearLevelThree();
    paidSend(1);
    phone.close();
    launchWithFileStore();
    assertEquals(1, phone.of("sendCount"));
    clearLevelThree();
    phone.keys(Phone.LEFT_SOFT);
    Thread.sleep(500);
    // After the relaunch, a send that is not paid leaves the stored count at 1 and stays on the
    // prompt.
    assertEquals(1, phone.of("sendCount"));
    assertEquals(17, phone.screenState());
  }
}
