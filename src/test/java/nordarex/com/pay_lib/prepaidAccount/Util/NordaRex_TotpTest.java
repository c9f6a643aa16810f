/*
 * Compares at(seconds) with expected codes for fixed times; now() depends on the clock, so only
 * its length is checked.
 */
package nordarex.com.pay_lib.prepaidAccount.Util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * RFC 6238 appendix B, SHA-1 rows (secret "12345678901234567890"), last six digits.
 */
public class NordaRex_TotpTest {

    // Base32 of the ASCII secret "12345678901234567890"
    private final NordaRex_Totp totp = new NordaRex_Totp("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ");

    @Test
    public void matchesRfc6238Sha1Vectors() {
        assertEquals("287082", totp.at(59L));
        // Leading zeros are kept, so at() must give a zero-padded six-character string.
        assertEquals("081804", totp.at(1111111109L));
        assertEquals("050471", totp.at(1111111111L));
        assertEquals("005924", totp.at(1234567890L));
        assertEquals("279037", totp.at(2000000000L));
        // Twenty billion seconds exceed the int range, so this row needs the time handled as a
        // long.
        assertEquals("353130", totp.at(20000000000L));
    }

    @Test
    public void nowIsSixDigits() {
        assertEquals(6, totp.now().length());
    }
}
