/*
 * Online merchant QR code model: the same fintech check and j flag handling as the offline
 * variant, but the transaction id is read from parameter d with no fallback.
 */
package nordarex.com.pay_lib.appToAppFlow;

import android.net.Uri;

import java.util.Date;

/**
 * QRCode de uma transação online.
 */

public class NordaRex_OnlineMerchantQueryString extends NordaRex_QRQueryString {

    private NordaRex_OnlineMerchantQueryString(String qrcode) {
        super(qrcode);
    }

    /**
     * Throws RuntimeException for codes that fail isFintechUrl.
     */
    public static NordaRex_OnlineMerchantQueryString newInstance(String qrcode) throws Exception {
        NordaRex_OnlineMerchantQueryString instance = new NordaRex_OnlineMerchantQueryString(qrcode);
        if (!instance.isFintechUrl())
            throw new RuntimeException("not a fintech url");

        return instance;
    }

    @Override
    public String getTransactionId() {
        // Returns null when d is absent, and parsing errors propagate to the caller.
        Uri parsedUrl = requestSanitizer(getQueryString());
        return parsedUrl.getQueryParameter("d");
    }

    @Override
    public Date getPaymentDate() {
        // The payment date is the time of the call.
        return new Date();
    }

    @Override
    public boolean acceptsOfflinePayment() {
        String isFintechStr = requestSanitizer(getQueryString()).getQueryParameter("j");
        try {
            return isFintechStr.equals("T");
        } catch (Exception ex) {
            return false;
        }
    }
}
