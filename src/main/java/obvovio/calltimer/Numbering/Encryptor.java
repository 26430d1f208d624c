package obvovio.calltimer.Numbering;

/**
 * Gives the key bytes for the number-plan data (NativeEncryptor gets them from the native library
 * "a").
 */
public interface Encryptor {
    byte[] a();
}
