/*
 * Builds an encrypted query string that carries a transaction's session token, card ID,
 * transaction ID and amount. Callers chain the put methods on the result of create, then call
 * generateQueryString. The session token is both a field in the payload and the AES key for
 * NordaRex_AESUtil.encrypt, so it must be a Base64 key string of a valid AES length. The result
 * pairs the plain session ID under A with the URL-encoded ciphertext under B.
 */
package nordarex.com.pay_lib.utils;

import java.net.URLEncoder;
import java.util.HashMap;

public class NordaRex_OfflineUtils {

    private static final String SESSION_TOKEN = "sessionToken";
    private static final String CARD_ID = "cardId";
    private static final String TRANSACTION_ID = "transactionId";
    private static final String AMOUNT = "amount";

    private String userSessionID;
    private HashMap<String, String> transactionData;

    private NordaRex_OfflineUtils(String userSessionID) {
        this.userSessionID = userSessionID;
        this.transactionData = new HashMap<>();
    }

    public static NordaRex_OfflineUtils create(String userSessionId) {
        return new NordaRex_OfflineUtils(userSessionId);
    }

    public NordaRex_OfflineUtils putSessionToken(String token) {
        transactionData.put(SESSION_TOKEN, token);
        return this;
    }

    public NordaRex_OfflineUtils putCardID(String cardID) {
        transactionData.put(CARD_ID, cardID);
        return this;
    }

    public NordaRex_OfflineUtils putTransactionID(String transactionID) {
        transactionData.put(TRANSACTION_ID, transactionID);
        return this;
    }

    public NordaRex_OfflineUtils putAmount(String amount) {
        transactionData.put(AMOUNT, amount);
        return this;
    }

    private String buildString(String sessionToken, String cardID, String transactionID, String amount) {
        // Values go in as given, so a value never put becomes the text "null"; the payload fields
        // are lettered A, B, C and E.
        return String.format("A=%s&B=%s&C=%s&E=%s", sessionToken, cardID, transactionID, amount);
    }

    /**
     * encrypt throws a RuntimeException on failure; it is caught here and turned into "", which
     * leaves B empty.
     */
    private String criptoData(String dataToCrypt) {
        try {
            String result = NordaRex_AESUtil.encrypt(dataToCrypt, transactionData.get(SESSION_TOKEN));
            return URLEncoder.encode(result, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public String generateQueryString() {
        String result = "";

        try {
            // Only the session token is URL-encoded before joining. A token never put makes
            // URLEncoder.encode throw, and the catch leaves the result as "".
            String data = buildString(URLEncoder.encode(transactionData.get(SESSION_TOKEN), "UTF-8"),
                    transactionData.get(CARD_ID),
                    transactionData.get(TRANSACTION_ID),
                    transactionData.get(AMOUNT));
            // The session ID is inserted without URL encoding.
            result = String.format("A=%s&B=%s", this.userSessionID, criptoData(data));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

}
