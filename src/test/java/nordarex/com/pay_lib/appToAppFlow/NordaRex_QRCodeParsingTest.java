/*
 * Checks how NordaRex_QRCodeQueryUtil, NordaRex_PaymentModelFactory and NordaRexPayment recognise
 * the library's codes and links and turn them into models or JSONObjects. Inputs are built inline
 * or through LibraryTestSupport.linedQRCode, and each assertion checks a parsed field or the
 * empty, null or UNDEFINED result a malformed input gives. No screens are opened; the Robolectric
 * runner supplies the org.json classes the unwrap methods return.
 */
package nordarex.com.pay_lib.appToAppFlow;

import static nordarex.com.pay_lib.LibraryTestSupport.linedQRCode;
import static nordarex.com.pay_lib.utils.NordaRex_QRCodeQueryUtil.getQRCodeType;
import static nordarex.com.pay_lib.utils.NordaRex_QRCodeQueryUtil.isNordaRexQRCode;
import static nordarex.com.pay_lib.utils.NordaRex_QRCodeQueryUtil.unwrapMerchantQRCode;
import static nordarex.com.pay_lib.utils.NordaRex_QRCodeQueryUtil.unwrapOfflineQueryString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.PAYTYPE;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/** Recognising the library's QR codes and links, and reading them. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_QRCodeParsingTest {

    /**
     * Wraps an inner query the way unwrapOfflineQueryString expects: sessionId 41 plus the
     * URL-encoded query under data. For example, cardId=K7&amount=1 becomes
     * sessionId=41&data=cardId%3DK7%26amount%3D1.
     */
    private static String offlineCode(String innerQuery) throws Exception {
        return "sessionId=41&data=" + URLEncoder.encode(innerQuery, "UTF-8");
    }

    @Test
    public void recognisesAndReadsTheLibrarysCodes() throws Exception {
        assertEquals(NordaRex_QRCodeType.LINEDSTRING, getQRCodeType(linedQRCode("PAY", "T9", 1250, "Padaria")));
        assertEquals(NordaRex_QRCodeType.LINEDSTRING, getQRCodeType(linedQRCode("CNC", "T9", 1250, "Padaria")));
        assertEquals(NordaRex_QRCodeType.QUERYSTRING_MERCHANT_ONLINE, getQRCodeType("a=FINTECH&b=1.0&c=PAY_ONLINE&d=T9&e=4500"));
        // A leading question mark is still recognised as an offline merchant code.
        assertEquals(NordaRex_QRCodeType.QUERYSTRING_MERCHANT_OFFLINE, getQRCodeType("?a=FINTECH&c=PAY_OFFLINE&e=4500&k=blob&l=key1"));
        assertEquals(NordaRex_QRCodeType.PAYMENT_TOKEN, getQRCodeType("a=FINTECH&c=PAYMENT_TOKEN&d=tok&e=1250"));
        // An ordinary URL is not one of the library's codes.
        assertFalse(isNordaRexQRCode("https://vallelio.example/promo"));

        NordaRex_PaymentModel lined = new NordaRex_PaymentModelFactory(linedQRCode("CNC", "T9", 1250, "Padaria"))
                .getPaymentModel(NordaRex_QRCodeType.LINEDSTRING);
        assertEquals("T9", lined.getTransactionId());
        assertEquals(1250, lined.getAmountValue());
        assertEquals("Padaria", lined.getMerchantName());

        // The customer's offline code as a merchant app reads it: the token is URL-encoded once more inside.
        JSONObject offline = unwrapOfflineQueryString(offlineCode("sessionToken=" + URLEncoder.encode("a/b+c=", "UTF-8")
                + "&cardId=K7&transactionId=T9&amount=1250"));
        assertEquals("41", offline.getString("sessionId"));
        // The token was encoded twice, once here and once by offlineCode. It reads back as a/b+c=,
        // so both layers are decoded and the plus stays a plus rather than becoming a space.
        assertEquals("a/b+c=", offline.getString("sessionToken"));
        assertEquals("K7", offline.getString("cardId"));
        assertEquals("T9", offline.getString("transactionId"));
        // Amounts come back as strings, not numbers.
        assertEquals("1250", offline.getString("amount"));

        // The base64 text decodes to underscore-separated fields after X_PAY: T9 becomes
        // transactionId, 1250 becomes amount, and Padaria is stored under the key ec.
        JSONObject base64 = NordaRexPayment.unwrapBase64OfflineQrCode(
                Base64.getEncoder().encodeToString("X_PAY_T9_1250_Padaria".getBytes(StandardCharsets.UTF_8)));
        assertEquals("Padaria", base64.getString("ec"));
        assertEquals("T9", base64.getString("transactionId"));
        assertEquals("1250", base64.getString("amount"));

        // A merchant code is X_PAY_ followed by key=value pairs joined by underscores; each value
        // keeps its own key.
        JSONObject merchant = unwrapMerchantQRCode("X_PAY_transactionId=T9_merchantName=Padaria_cnpj=12345678000190");
        assertEquals("T9", merchant.getString("transactionId"));
        assertEquals("Padaria", merchant.getString("merchantName"));
        assertEquals("12345678000190", merchant.getString("cnpj"));
    }

    @Test
    public void readsALinksFlags() {
        NordaRex_QRQueryString link = (NordaRex_QRQueryString) new NordaRex_PaymentModelFactory(
                "a=FINTECH&c=PAY_ONLINE&d=T9&e=4500&f=Livraria&g=3&h=101&i=1101&j=T&m=t").getPaymentModel(NordaRex_QRCodeType.QUERYSTRING_MERCHANT_ONLINE);
        assertEquals("T9", link.getTransactionId());
        assertEquals(4500, link.getAmountValue());
        assertEquals("Livraria", link.getMerchantName());
        assertEquals(3, link.getInstallmentNumber());
        // The set digits of h=101, the first and third, map to CREDIT and CHECKING_ACCOUNT.
        assertEquals(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.CHECKING_ACCOUNT), link.getPayTypes()); // a short h ends early
        // i=1101 gives accepted card codes 1, 2 and 4, the one-based positions of its 1 digits.
        assertEquals(Arrays.asList(1, 2, 4), link.getAcceptedCreditCards().create().getAcceptedCards());
        assertTrue(link.acceptsOfflinePayment());
        // Both j=T and m=t read as true, whatever the letter's case.
        assertTrue(link.acceptPromoCode());

        NordaRex_QRQueryString bare = (NordaRex_QRQueryString) new NordaRex_PaymentModelFactory("a=FINTECH&c=PAY_ONLINE&d=T9&e=4500")
                .getPaymentModel(NordaRex_QRCodeType.QUERYSTRING_MERCHANT_ONLINE);
        // A link with none of the optional keys gives 0 installments, no pay types and both flags
        // false, not an exception.
        assertEquals(0, bare.getInstallmentNumber());
        assertTrue(bare.getPayTypes().isEmpty());
        assertFalse(bare.acceptsOfflinePayment() || bare.acceptPromoCode());

        // Without the FINTECH mark there is no model.
        assertNull(new NordaRex_PaymentModelFactory("c=PAY_ONLINE&d=T9&e=4500").getPaymentModel(NordaRex_QRCodeType.QUERYSTRING_MERCHANT_ONLINE));
    }

    @Test
    public void malformedAndExtendedCodes() throws Exception {
        String lined = linedQRCode("PAY", "T9", 1250, "Padaria");
        // Changes the fourth character of a lined code.
        assertFalse(isNordaRexQRCode(lined.substring(0, 3) + "Y" + lined.substring(4))); // no X marker
        String other = Base64.getEncoder().encodeToString("X_REF_T9_1250".getBytes(StandardCharsets.UTF_8));
        // The base64 of a code whose type is neither PAY nor CNC stays unrecognised even with an X
        // inserted at index 3.
        assertFalse(isNordaRexQRCode(other.substring(0, 3) + "X" + other.substring(3))); // neither pay nor cancel
        // An unknown c value yields UNDEFINED rather than one of the merchant types.
        assertEquals(NordaRex_QRCodeType.UNDEFINED, getQRCodeType("a=FINTECH&c=PAY_STATIC&d=T9"));

        // An extra pin key inside the data is copied through, and the keys after it are still
        // read.
        JSONObject withPin = unwrapOfflineQueryString(offlineCode("sessionToken=tk&cardId=K7&transactionId=T9&pin=4321&amount=1250"));
        assertEquals("4321", withPin.getString("pin"));
        assertEquals("1250", withPin.getString("amount"));
        // An offline code without data gives an empty object rather than null.
        assertEquals(0, unwrapOfflineQueryString("sessionId=41").length());
        // A merchant code with only a transaction id gives an empty object, so none of its fields
        // are kept.
        assertEquals(0, unwrapMerchantQRCode("X_PAY_transactionId=T9").length());

        JSONObject extended = unwrapMerchantQRCode("X_PAY_transactionId=T9_merchantName=Padaria_cnpj=1_CPN=5_campaignID=C1"
                + "_parcelas=3_payModes=10100_bandeiras=11_merchantId=M1_blob=b64");
        assertEquals("C1", extended.getString("campaignID"));
        // The blob key comes back as blobOfflinePayment.
        assertEquals("b64", extended.getString("blobOfflinePayment"));
        // A trailing CPN without the later fields is not copied under that key.
        assertFalse(unwrapMerchantQRCode("X_PAY_transactionId=T9_merchantName=Padaria_cnpj=1_CPN=5").has("CPN"));
    }
}
