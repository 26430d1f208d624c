package obvovio.calltimer;

/**
 * The app's edition check. This build is the free edition: nothing in the app unlocks the paid
 * one (no key, no setting), so both checks answer false.
 */
public class AdFreeChecker {
    private static boolean paidEdition;

    /**
     * True in the paid edition: no ads, call and SMS limits, no update check for a full version.
     */
    public static boolean isAdFree() {
        return paidEdition;
    }

    /**
     * True in the paid edition: free-numbers tab and the call-screening permission path.
     */
    public static boolean isPremium() {
        return paidEdition;
    }
}
