/**
 * Stand-in for the SMS billing service that the send prompt pays through. It sends nothing and
 * answers unpaid: send() returns false, unless a test's own call to answerPaid has set it.
 */
public class BillingClient {

  private static final BillingClient INSTANCE = new BillingClient();

  /** Set only by a test's own call. */
  private static boolean paid = false;

  public static BillingClient getInstance() {
    return INSTANCE;
  }

  /** For tests only: makes send() answer paid (true) or unpaid (false). */
  static void answerPaid(final boolean answer) {
    paid = answer;
  }

  public void configure(final String payCode, final String payKey) {
  }

  /** @return whether the send succeeded: false, unless a test has set it to answer paid. */
  public boolean send() {
    return paid;
  }
}
