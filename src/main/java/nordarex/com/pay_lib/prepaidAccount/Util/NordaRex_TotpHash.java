/*
 * Maps hash choices to Mac algorithm names through toString, e.g. SHA1 gives "HMACSHA1".
 */
package nordarex.com.pay_lib.prepaidAccount.Util;

public enum NordaRex_TotpHash {
    SHA1("HMACSHA1");

    private String hash;

    NordaRex_TotpHash(String hash) {
        this.hash = hash;
    }

    @Override
    public String toString() {
        return hash;
    }
}
