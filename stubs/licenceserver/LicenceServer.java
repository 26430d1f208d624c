/*
 * Stand-in for the licence server that the older screens' licence check asks. There is no licence
 * server here and no key is made: it refuses every copy.
 */
package licenceserver;

public final class LicenceServer {

    private LicenceServer() {
    }

    /** Whether this copy of the package holds a licence: never. */
    public static boolean isLicensed(String packageName) {
        return false;
    }
}
