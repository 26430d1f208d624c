/*
 * Builds one shared Encryptor on first use and returns the same instance to every caller, turning
 * any Exception during construction into the checked BlablablaException.
 */
package obvovio.calltimer.Numbering;

import android.content.Context;

public class Blablabla {

    public static class BlablablaException extends Exception {
        public BlablablaException(String message) {
            super(message);
        }
    }

    /**
     * volatile lets the double-checked lock below publish the fully built instance to other
     * threads.
     */
    private volatile static Encryptor encryptor;

    public static Encryptor getEncryptor(Context context) throws BlablablaException {

        if (encryptor == null) {

            synchronized (Encryptor.class) {

                // Checked again under the lock so that threads racing past the first check build
                // only one instance.
                if (encryptor == null) {

                    try {
                        encryptor = new NativeEncryptor();
                    } catch (Exception e) {
                        // encryptor stays null on failure, so the next call tries again.
                        throw new BlablablaException("Error to get encryptor");
                    }
                }
            }
        }

        return encryptor;
    }

}
