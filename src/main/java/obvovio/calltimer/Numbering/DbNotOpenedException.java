package obvovio.calltimer.Numbering;

/**
 * The number-plan database could not be opened.
 */
public class DbNotOpenedException extends Exception {
    public DbNotOpenedException(Throwable cause) {
        super(cause);
    }
}
