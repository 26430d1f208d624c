/*
 * Implements Encryptor with a native method whose library is loaded when the class is first
 * initialised.
 */
package obvovio.calltimer.Numbering;

public class NativeEncryptor implements Encryptor {

    static {
        System.loadLibrary("a");
    }

    @Override
    public native byte[] a();

}
