package nordarex.com.pay_lib.prepaidAccount.Util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Time-based one-time password (RFC 6238) of the withdrawal token: HMAC-SHA1 over the number of
 * 30-second steps since the epoch, truncated to six digits. The secret is the account's totpKey,
 * Base32 text (RFC 4648; case, spaces and '=' padding are ignored).
 */
public class NordaRex_Totp {

    private static final int STEP_SECONDS = 30;
    private static final String BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private final String secret;

    public NordaRex_Totp(String secret) {
        this.secret = secret;
    }

    /**
     * The code for the current 30-second window.
     */
    public String now() {
        return at(System.currentTimeMillis() / 1000);
    }

    /**
     * The code for the window holding the given epoch second, zero-padded, e.g. "005924".
     */
    public String at(long epochSeconds) {
        byte[] hash;
        try {
            hash = new NordaRex_TotpHmac(NordaRex_TotpHash.SHA1, decodeBase32(secret), epochSeconds / STEP_SECONDS).digest();
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new IllegalStateException(e);
        }

        // Dynamic truncation (RFC 4226): the low nibble of the last byte picks four bytes.
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24)
                | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);

        int otp = binary % NordaRex_TotpDigits.SIX.getValue();
        return String.format(Locale.US, "%06d", otp);
    }

    private static byte[] decodeBase32(String text) {
        String clean = text.replace("=", "").replace(" ", "").toUpperCase(Locale.US);
        byte[] out = new byte[clean.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int index = 0;
        for (char c : clean.toCharArray()) {
            int value = BASE32_ALPHABET.indexOf(c);
            if (value < 0) {
                throw new IllegalArgumentException("Invalid Base32 character: " + c);
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                out[index++] = (byte) (buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return out;
    }
}
