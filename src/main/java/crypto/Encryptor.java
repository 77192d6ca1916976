/*
 * Holds a process-wide on/off switch and an encrypt routine; encrypt never reads the switch, so
 * callers decide whether to use it. Each call draws a fresh random IV, so the same input gives
 * different output each time. The output is the 16-byte IV plus the input padded up to the next
 * whole 16-byte block: 20 bytes in gives 16 + 32 = 48 bytes out.
 */
package crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES/CBC/PKCS5Padding, keyed by the first 16 bytes of SHA-256(appId); a random IV leads the output. */
public final class Encryptor {

    /**
     * volatile, so a change made on one thread is seen by the others without locking.
     */
    private static volatile boolean enabled;

    public static void setEnabled(boolean enabled) {
        Encryptor.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static byte[] encrypt(byte[] data, String appId) {
        try {
            // The same appId always gives the same key, so a reader can rebuild the key from the
            // appId alone; a null appId throws NullPointerException here, outside the catch.
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest(appId.getBytes(StandardCharsets.UTF_8)), 16);
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            // copyOf fills everything past the IV with zeros, and arraycopy then writes the
            // ciphertext over that tail.
            byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return result;
        } catch (GeneralSecurityException e) {
            // Checked crypto failures, such as a missing algorithm or a bad key or IV, become
            // unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
