/*
 * Payment model for a payment-token query string. The raw string is kept and re-parsed with
 * Uri.parse by every getter that reads a parameter, so token, amount and pay type come from the
 * string given at construction. Merchant name and transaction id come only from their setters and
 * stay null until set. The payment date is the time of each call, and offline payment is never
 * accepted.
 */
package nordarex.com.pay_lib.appToAppFlow;

import android.net.Uri;

import java.util.Date;

public class NordaRex_PaymentTokenQueryString implements NordaRex_PaymentModel {

    private Date paymentDate;
    private int amount;
    private String merchantName;
    private String transactionId;
    private String queryString;
    private String transactionToken;

    public NordaRex_PaymentTokenQueryString(String queryString) {
        this.queryString = queryString;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setPaymentDate(Date paymentDate) {
        this.paymentDate = paymentDate;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionToken() {
        // Reads parameter d on each call; a missing d gives null.
        return requestSanitizer(getQueryString()).getQueryParameter("d");
    }

    public void setTransactionToken(String transactionToken) {
        this.transactionToken = transactionToken;
    }

    public String getAmount() {
        return requestSanitizer(queryString).getQueryParameter("e");
    }

    @Override
    public int getAmountValue() {
        // Parses parameter e as a whole number, so "?e=1500" gives 1500; a missing or non-integer
        // e throws NumberFormatException.
        return Integer.parseInt(getAmount());
    }

    @Override
    public String getMerchantName() {
        return merchantName;
    }

    @Override
    public Date getPaymentDate() {
        return new Date();
    }

    @Override
    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public boolean acceptsOfflinePayment() {
        return false;
    }

    protected Uri requestSanitizer(String queryString) {
        // Every parameter lookup in this class goes through this method, so a subclass override
        // changes how all of them parse the string.
        return Uri.parse(queryString);
    }

    protected String getQueryString() {
        return queryString;
    }

    @Override
    public PAYSTATE getQueryPayType() {
        String payType = requestSanitizer(queryString).getQueryParameter("c");
        // getQueryParameter gives null when "c" is missing, which is reported as NOT_FOUND.
        // Matching ignores case.
        if (payType == null)
            return PAYSTATE.NOT_FOUND;
        else if (payType.equalsIgnoreCase("PAY_ONLINE"))
            return PAYSTATE.ONLINE;
        else if (payType.equalsIgnoreCase("PAY_OFFLINE"))
            return PAYSTATE.OFFLINE;
        else if (payType.equalsIgnoreCase("PAY_STATIC"))
            return PAYSTATE.PAY_STATIC;
        else if (payType.equalsIgnoreCase("PAYMENT_TOKEN"))
            return PAYSTATE.PAYMENT_TOKEN;
        else
            return PAYSTATE.NOT_FOUND;
    }
}
