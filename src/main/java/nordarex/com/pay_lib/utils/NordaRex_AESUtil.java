/*
 * Provides AES/CBC/PKCS5Padding helpers keyed by a Base64-encoded key string. encrypt and decrypt
 * form a pair: both get their key from makeKey and their IV from makeIv, and both exchange
 * URL-safe, unwrapped Base64 text, so the output of one is the input of the other.
 * encryptDataToBlob builds its key and IV by the same rules but emits standard Base64 and then
 * URL-encodes it, so decrypt cannot take its output directly. Any failure inside those three
 * methods is rethrown as a RuntimeException wrapping the cause.
 */
package nordarex.com.pay_lib.utils;

import android.util.Base64;

import java.net.URLEncoder;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class NordaRex_AESUtil {

    /**
     * The one IV shared by encrypt and decrypt; a round trip works only because both read these
     * same 16 bytes.
     */
    private static byte[] ivArray = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static String encrypt(String raw, String passwd) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, makeKey(passwd), makeIv());
            // getBytes() uses the platform default charset, and decrypt rebuilds the text with the
            // same default, so a round trip holds only between devices with matching defaults.
            byte[] encrypted = cipher.doFinal(raw.getBytes());
            return Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String encryptDataToBlob(String raw, String passwd) {
        byte[] iv = new byte[16]; // Vector AES
        Arrays.fill(iv, (byte) 0x00);

        // The decoded key must be 16, 24 or 32 bytes long, or cipher.init throws and the catch
        // below wraps it.
        SecretKeySpec skeySpec = new SecretKeySpec(Base64.decode(passwd.getBytes(), Base64.DEFAULT), "AES"); // Key Utiliza Array de bytes


        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
            byte[] encrypted = cipher.doFinal(raw.getBytes("UTF-8"));

            // The standard Base64 alphabet contains '+', '/' and '=', so the text is
            // percent-encoded before it can sit in a query string.
            return URLEncoder.encode(Base64.encodeToString(encrypted, Base64.NO_WRAP), "UTF-8");

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    public static String decrypt(String encrypted, String passwd) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, makeKey(passwd), makeIv());
            byte[] enc = Base64.decode(encrypted, Base64.URL_SAFE | Base64.NO_WRAP);
            byte[] decrypted = cipher.doFinal(enc);
            return new String(decrypted);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static AlgorithmParameterSpec makeIv() {
        AlgorithmParameterSpec iv = null;
        try {
            iv = new IvParameterSpec(ivArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iv;
    }

    /**
     * If decoding fails, the trace is printed and null is returned, so the caller's cipher.init
     * fails and the caller rethrows.
     */
    static Key makeKey(String key) {
        Key k = null;
        try {
            byte[] passwd = Base64.decode(key, Base64.DEFAULT);
            k = new SecretKeySpec(passwd, "AES");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return k;
    }

    /**
     * Each byte becomes two lowercase hex digits, and negative bytes print unsigned, so {0x0a, -1}
     * gives "0aff".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
