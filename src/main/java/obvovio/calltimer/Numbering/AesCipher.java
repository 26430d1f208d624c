/*
 * Encrypts and decrypts strings with AES in CBC mode without cipher padding, and carries the
 * ciphertext as Base64 text. The key and IV are fixed when the object is built and are shared by
 * both directions. Encryption pads the UTF-8 bytes with zeros to a multiple of 16 itself.
 * Decryption trims the result, which strips those zero bytes because String.trim removes every
 * character at or below a space.
 */
package obvovio.calltimer.Numbering;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    SecretKeySpec key;
    /**
     * Encryption cipher, created on the first encrypt call and reused after that; decrypt builds a
     * fresh one each time instead.
     */
    Cipher cipher;
    IvParameterSpec iv;

    /**
     * The iv is wrapped as given, and AES/CBC only initialises with a 16-byte IV and a 16, 24 or
     * 32 byte key, so bad lengths fail later in encrypt or decrypt, not here.
     */
    public AesCipher(byte[] keyValue, byte[] iv) {
        if (keyValue == null) {
            // Placeholder default key
            keyValue = new byte[]{0, 0, 0, 0,
                    0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0,
                    0, 0,
            };
        }

        this.key = new SecretKeySpec(keyValue, "AES");
        this.iv = new IvParameterSpec(iv);
    }

    public String decrypt(String encodedMessage) {
        // Base64.DEFAULT matches the flags encrypt uses, so encrypt's output decodes back here.
        byte[] encrypted = Base64.decode(encodedMessage, Base64.DEFAULT);
        Cipher cipher = createCipher(Cipher.DECRYPT_MODE, key, iv);

        byte[] decrypted;
        try {
            // With NoPadding the decoded length must be a multiple of 16, otherwise doFinal throws
            // IllegalBlockSizeException, which is rethrown unchecked.
            decrypted = cipher.doFinal(encrypted);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        } catch (BadPaddingException e) {
            throw new RuntimeException(e);
        }

        // Trimming also removes any leading or trailing spaces the plain text had, so those do not
        // survive a round trip.
        return new String(decrypted).trim();
    }

    public String encrypt(String plainText)

    {
        try {
            // NoPadding accepts only whole blocks, so the padding is done here: 5 bytes become 16
            // (11 zeros), 16 stay 16, and 17 become 32.
            byte[] input = padToBlockSize(plainText.getBytes("UTF8"));

            // After doFinal the cipher returns to its initialised state, so later messages reuse
            // the same key and IV.
            if (cipher == null) {
                cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            }

            // Base64.DEFAULT wraps lines and appends a newline to the encoded text.
            return Base64.encodeToString(cipher.doFinal(input), Base64.DEFAULT);
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException("UnsupportedEncodingException");
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        } catch (BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps every lookup or init failure in a RuntimeException, so callers only see unchecked
     * errors.
     */
    private Cipher createCipher(int opMode, SecretKeySpec key,
                                IvParameterSpec iv) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(opMode, key, iv);
            return c;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Pads with zero bytes up to a multiple of the AES block size
    private byte[] padToBlockSize(byte[] input) {
        // A length that is already a multiple of 16 gives needed = 16, which means no padding; for
        // example, 20 bytes give needed = 12.
        int needed = 16 - input.length % 16;
        if (needed != 16) {
            byte[] bb = new byte[input.length + needed];
            System.arraycopy(input, 0, bb, 0, input.length);
            for (int i = 0; i < needed; i++) {
                bb[input.length + i] = (byte) 0x00;
            }
            input = bb;
        }
        return input;
    }

}
