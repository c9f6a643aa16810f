/*
 * Computes an HMAC of an interval counter with a shared secret key. The algorithm comes from
 * NordaRex_TotpHash's toString.
 */
package nordarex.com.pay_lib.prepaidAccount.Util;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class NordaRex_TotpHmac {
    public static final String ALGORITHM = "RAW";

    private final NordaRex_TotpHash hash;
    private final byte[] secret;
    private final long currentInterval;

    public NordaRex_TotpHmac(NordaRex_TotpHash hash, byte[] secret, long currentInterval) {
        this.hash = hash;
        this.secret = secret;
        this.currentInterval = currentInterval;
    }

    public byte[] digest() throws NoSuchAlgorithmException, InvalidKeyException  {
        // ByteBuffer writes big-endian by default, so e.g. interval 1 becomes seven zero bytes
        // then 0x01.
        byte[] interval = ByteBuffer.allocate(8).putLong(currentInterval).array();

        // Throws NoSuchAlgorithmException if no provider offers the named Mac, and
        // InvalidKeyException on init for an unusable key.
        Mac mac = Mac.getInstance(hash.toString());
        mac.init(new SecretKeySpec(secret, ALGORITHM));

        return mac.doFinal(interval);
    }
}
