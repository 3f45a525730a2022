/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding and carries the ciphertext as
 * Base64. decrypt and encrypt choose, through the usesNewEncryption preference, between a fixed
 * key and IV and a pair derived from the device id. encryptStream always uses the derived pair and
 * writes it first, encrypted under the fixed pair, so that decryptStream can recover it before
 * decoding the packets that follow. The hex digest helpers feed that derivation.
 */
package app.crypto;

import android.util.Base64;
import android.util.Log;

import com.tortetor.utils.TorteTor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtil {

    /**
     * The result is correct only when the preference has the same value it had at encryption,
     * because each setting gives a different key and IV; otherwise decryptAes returns null.
     */
    public static String decrypt(String input) {
        boolean usesNewEncryption = TorteTor.getBooleanPrefAll("usesNewEncryption", false);
        return decryptAes(input, CryptoUtil.getKey(usesNewEncryption), CryptoUtil.getIv(usesNewEncryption));
    }

    /**
     * Any failure, such as bad Base64, a wrong key or bad padding, is caught and returned as null.
     * The key and IV are their UTF-8 bytes, so a 32-character ASCII key selects AES-256 and the IV
     * must encode to 16 bytes.
     */
    private static String decryptAes(String input, String key, String iv) {
        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            byte[] plainText = cipher.doFinal(Base64.decode(input, Base64.DEFAULT));

            return new String(plainText);
        } catch (Exception e) {
            return null;
        }
    }

    // The stream starts with the encrypted key and IV lines; the packets that follow are separated by empty lines.
    public static String decryptStream(InputStream inputStream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder currentPacket = new StringBuilder();
        StringBuilder result = new StringBuilder();
        String currentLine = "";

        String currentKey = null;
        String currentIv = null;

        while (currentLine != null) {
            try {
                currentLine = reader.readLine();
            } catch (Exception e) {
                // A read error drops the partial packet, and because currentLine becomes null the
                // loop ends at the next check.
                currentPacket = new StringBuilder();
                currentLine = null;
                continue;
            }
            // Until the key and IV are known, blank lines are skipped. After that every line is
            // processed, including the null that marks the end of input, so the last packet is
            // still flushed.
            if ((currentKey != null && currentIv != null) || (currentLine != null && !currentLine.equals(""))) {
                // If a line fails to decrypt here, currentKey stays null and the next non-blank
                // line is tried as the key instead.
                if (currentKey == null) {
                    // expect key
                    currentKey = CryptoUtil.decryptAes(currentLine, "AES_KEY_PLACEHOLDER_0123456789AB", "IV_PLACEHOLDER16");
                } else if (currentIv == null) {
                    // expect iv
                    currentIv = CryptoUtil.decryptAes(currentLine, "AES_KEY_PLACEHOLDER_0123456789AB", "IV_PLACEHOLDER16");
                } else {
                    if (currentLine != null && !currentLine.equals("")) {
                        // The Base64 lines of one packet are rejoined with newlines, which the
                        // Base64 decoder skips, so a value wrapped across several lines decodes as
                        // one.
                        currentPacket.append("\n");
                        currentPacket.append(currentLine);
                    } else {
                        // an empty packet (the blank line after the key and IV, or at the end) or
                        // one that fails to decrypt adds nothing
                        String packet = currentPacket.length() == 0 ? null
                                : CryptoUtil.decryptAes(currentPacket.toString(), currentKey, currentIv);
                        if (packet != null) {
                            // Each decoded packet is prefixed with a newline, so packets A and B
                            // yield a newline, A, a newline, B.
                            result.append("\n");
                            result.append(packet);
                        }
                        currentPacket = new StringBuilder();
                    }
                }
            }
        }
        return result.toString();
    }

    public static String encrypt(String input) {
        boolean usesNewEncryption = TorteTor.getBooleanPrefAll("usesNewEncryption", false);
        return encryptAes(input, CryptoUtil.getKey(usesNewEncryption), CryptoUtil.getIv(usesNewEncryption));
    }

    /**
     * The plaintext becomes bytes in the platform default charset. Base64.DEFAULT wraps long
     * output and ends it with a newline, and any exception yields null.
     */
    private static String encryptAes(String input, String key, String iv) {
        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            byte[] cipherText = cipher.doFinal(input.getBytes());
            return Base64.encodeToString(cipherText, Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }
    }




    /**
     * Writes the derived key and IV first, each encrypted under the fixed pair, and then one
     * encrypted block per input line. Each Base64 chunk already ends with a newline, so the extra
     * newlines leave a blank line after the IV and after every line's ciphertext, which is the
     * separator decryptStream looks for.
     */
    public static String encryptStream(InputStream inputStream) {
        String key = CryptoUtil.getKey(true);
        String iv = CryptoUtil.getIv(true);

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder result = new StringBuilder();
        String currentLine = "";
        Log.v("dictionary", "Beginning encypt...");

        result.append(CryptoUtil.encryptAes(key, "AES_KEY_PLACEHOLDER_0123456789AB", "IV_PLACEHOLDER16"));
        result.append(CryptoUtil.encryptAes(iv, "AES_KEY_PLACEHOLDER_0123456789AB", "IV_PLACEHOLDER16"));
        result.append("\n");

        while (currentLine != null) {
            try {
                // Clearing currentLine first means a readLine that throws leaves it null, which
                // ends the loop instead of reprocessing the previous line.
                currentLine = null;
                currentLine = reader.readLine();
                if (currentLine != null) {
                    result.append(CryptoUtil.encryptAes(currentLine, key, iv));
                    result.append("\n");
                }
            } catch (Exception e) {

            }
        }
        return result.toString();
    }


    /**
     * The derived IV is the SHA-256 hex of the device id (64 characters), then the MD5 hex of that
     * (32 characters), of which the first 16 characters give the 16 IV bytes.
     */
    private static String getIv(boolean usesNewEncryption) {
        if (usesNewEncryption) {
            String id = TorteTor.getAppDeviceId();

            String shaString = CryptoUtil.sha256(id);

            String md5 = CryptoUtil.md5(shaString).substring(0, 16);

            return md5;
        } else {
            return "IV_PLACEHOLDER16";
        }
    }

    /**
     * The derived key is the first 32 of the 64 hex characters of the device id's SHA-256, which
     * gives 32 ASCII bytes and so an AES-256 key.
     */
    private static String getKey(boolean usesNewEncryption) {
        if (usesNewEncryption) {
            String sha256String = CryptoUtil.sha256(TorteTor.getAppDeviceId());
            return sha256String.substring(0, 32);

        } else {
            return "AES_KEY_PLACEHOLDER_0123456789AB";
        }
    }

    /**
     * Produces lowercase hex with two characters per byte, 32 characters on success; for example,
     * byte 0x0A gives "a", which is padded to "0a". Returns the empty string if MD5 is
     * unavailable.
     */
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
                while (h.length() < 2)
                    h.insert(0, "0");
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Six random bytes read as a positive BigInteger give 48 bits, printed as exactly 12 hex
     * digits because the format restores any leading zeros.
     */
    public static String randomToken() {
        SecureRandom sr = new SecureRandom();
        byte[] bytes = new byte[6];
        sr.nextBytes(bytes);
        return String.format("%012x", new BigInteger(1, bytes));
    }

    /**
     * Reads the 32-byte digest as a positive number and zero-pads it to 64 hex digits, so leading
     * zero bytes survive. Returns the empty string if SHA-256 is unavailable.
     */
    public static String sha256(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] encodedHash = digest.digest(
                    (input).getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new java.math.BigInteger(1, encodedHash));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

}
