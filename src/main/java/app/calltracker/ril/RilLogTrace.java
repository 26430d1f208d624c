package app.calltracker.ril;

/**
 * Reading the radio interface layer's log. The radio log buffer is readable only with root
 * rights, so output from this command means root is available.
 */
class RilLogTrace {

    static final String[] logcatCommand = {"su", "-c", "logcat -b radio -d -t 1"};
}
