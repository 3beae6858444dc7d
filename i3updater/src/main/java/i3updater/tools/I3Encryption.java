/*
 * Turns a downloaded update bundle back into its zip. The first 16 bytes of the bundle are the CBC
 * IV, and the rest is decrypted with one fixed 16-byte AES key. Any read or cipher failure gives
 * false.
 */
package i3updater.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class I3Encryption {

    private static final byte[] KEY = "I3-update-bundle".getBytes(StandardCharsets.US_ASCII);

    /**
     * Decrypts an update bundle (a 16-byte IV followed by the zip encrypted with AES/CBC/PKCS5Padding)
     * into the given file; false when it cannot be read or decrypted.
     */
    public static boolean decryptFile(String encryptedFilePath, String decryptedFilePath) {
        try (InputStream in = new FileInputStream(encryptedFilePath)) {
            byte[] iv = new byte[16];
            // Fewer than 16 bytes raise EOFException, an IOException, so a truncated bundle gives
            // false.
            IOUtils.readFully(in, iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            // The output file is written only after doFinal succeeds, so a bad length or padding
            // leaves no zip behind; the ciphertext is held in memory whole.
            FileUtils.writeByteArrayToFile(new File(decryptedFilePath), cipher.doFinal(IOUtils.toByteArray(in)));
            return true;
        } catch (IOException | GeneralSecurityException ex) {
            System.out.println("Cannot decrypt " + encryptedFilePath + ": " + ex);
            return false;
        }
    }
}
