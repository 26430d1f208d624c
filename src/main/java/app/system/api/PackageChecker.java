/*
 * Checks a named permission for a package, giving an int result.
 */
package app.system.api;

public interface PackageChecker {

    int checkPermission(String permission, int flag, String packname);
}
