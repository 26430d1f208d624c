/*
 * Callback with no arguments, fired on a background restriction change broadcast.
 */
package app.event.monitor;

public interface RestrictBackgroundListener {
    void onRestrictBackgroundChanged();
}
