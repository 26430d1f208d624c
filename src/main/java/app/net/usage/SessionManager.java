package app.net.usage;

/**
 * The text of the "BGT" section: what a sampling run left pending is committed to it, reset
 * empties it.
 */
class SessionManager {
    private final StringBuilder pending = new StringBuilder();
    private final StringBuilder committed = new StringBuilder();

    synchronized void appendTo(StringBuilder sb) {
        sb.append(committed);
    }

    synchronized void reset() {
        pending.setLength(0);
        committed.setLength(0);
    }

    /** The run ends: what is pending is committed. */
    synchronized void flush() {
        commitPending();
    }

    synchronized boolean hasPending() {
        return pending.length() > 0;
    }

    synchronized void commitPending() {
        committed.append(pending);
        pending.setLength(0);
    }
}
