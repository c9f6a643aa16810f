/*
 * Reads an offline merchant QR code's query parameters through the Uri returned by
 * requestSanitizer. It reads d as the transaction id, j as the offline flag, k as the merchant
 * blob and l as the merchant key id. Instances come only from newInstance, which rejects codes
 * that fail isFintechUrl.
 */
package nordarex.com.pay_lib.appToAppFlow;

import android.net.Uri;

import java.util.Date;
import java.util.Set;

public class NordaRex_OfflineMerchantQueryString extends NordaRex_QRQueryString {


    private NordaRex_OfflineMerchantQueryString(String qrcode) {
        super(qrcode);
    }

    /**
     * Throws RuntimeException when isFintechUrl is false, so callers must handle the declared
     * Exception.
     */
    public static NordaRex_OfflineMerchantQueryString newInstance(String qrcode) throws Exception {
        NordaRex_OfflineMerchantQueryString instance = new NordaRex_OfflineMerchantQueryString(qrcode);
        if (!instance.isFintechUrl())
            throw new RuntimeException("not a fintech url");

        return instance;
    }

    @Override
    public Date getPaymentDate() {
        // Each call returns the current time rather than a value taken from the QR code.
        return new Date();
    }

    @Override
    public String getTransactionId() {

        // Returns an empty string when d is absent or when parsing throws.
        try {
            Uri parsedUrl = requestSanitizer(getQueryString());
            Set<String> parameters = parsedUrl.getQueryParameterNames();
            if (parameters.contains("d")) {
                return parsedUrl.getQueryParameter("d");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    @Override
    public boolean acceptsOfflinePayment() {
        String isFintechStr = requestSanitizer(getQueryString()).getQueryParameter("j");
        // A missing j leaves isFintechStr null; the resulting exception is caught and reported as
        // false, so only exactly T turns on offline payment.
        try {
            return isFintechStr.equals("T");
        } catch (Exception ex) {
            return false;
        }
    }

    public String getMerchantBlob() {
        // Null when the parameter is absent.
        return requestSanitizer(getQueryString()).getQueryParameter("k");
    }

    public String getMerchantKeyId() {
        return requestSanitizer(getQueryString()).getQueryParameter("l");
    }

}
