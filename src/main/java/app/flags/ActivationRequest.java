package app.flags;

/**
 * A request to start, change or stop personalized (MSISDN) collection.
 */
public abstract class ActivationRequest {

    public enum Mode {
        ON, OFF
    }

    public enum Scope {
        USER_ONLY
    }

    public String msisdn = "";
    public boolean startNow;
    public boolean notifyListeners;
    public boolean personalized;
    public Mode mode = Mode.OFF;
}
