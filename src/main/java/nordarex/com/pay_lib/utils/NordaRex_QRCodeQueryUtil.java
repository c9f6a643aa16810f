/*
 * Parses payment QR code strings into JSON fields and routes scanned codes to the matching payment
 * screen. The two unwrap methods split a code into key=value pairs through getQueryData and return
 * an empty JSONObject when the code cannot be parsed. getQRCodeType tests the lined-string format
 * first and otherwise hands classification to NordaRex_QRQueryString. handleQRCode makes sure the
 * user is logged in first; internHandleQrCode then registers the callback and starts the payment
 * or cancel activity, passing the raw code as an extra.
 */
package nordarex.com.pay_lib.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoginCallback;
import nordarex.com.pay_lib.appToAppFlow.NordaRex_AppToAppCallback;
import nordarex.com.pay_lib.appToAppFlow.NordaRex_CancelActivity;
import nordarex.com.pay_lib.appToAppFlow.NordaRex_OnlineMerchantQueryString;
import nordarex.com.pay_lib.appToAppFlow.NordaRex_PaymentActivity;
import nordarex.com.pay_lib.appToAppFlow.NordaRex_QRCodeType;
import nordarex.com.pay_lib.appToAppFlow.NordaRex_QRCodeUnderlinedString;
import nordarex.com.pay_lib.appToAppFlow.NordaRex_QRQueryString;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class NordaRex_QRCodeQueryUtil {

    /**
     * The outer code is split on '&': its first value is the session id, and its second is
     * URL-decoded and split on '&' again into token, card, transaction, an optional pin and the
     * amount. Any exception, such as too few fields or a null qrCode, yields an empty JSONObject.
     */
    public static JSONObject unwrapOfflineQueryString(String qrCode) {

        try {
            JSONObject res = new JSONObject();
            String[] params = qrCode.split("&");
            String sessionID = getQueryData(params[0]);
            res.put("sessionId", sessionID);
            // The inner block is decoded before it is split, so that its encoded '&' separators
            // become real ones; the session token inside it is URL-decoded a second time.
            String qrCodeObjStr = URLDecoder.decode(getQueryData(params[1]), "UTF-8");
            String[] paramsQrCodeObj = qrCodeObjStr.split("&");

            String sessionTokenA = URLDecoder.decode(getQueryData(paramsQrCodeObj[0]), "UTF-8");
            res.put("sessionToken", sessionTokenA);
            res.put("cardId", getQueryData(paramsQrCodeObj[1]));
            res.put("transactionId", getQueryData(paramsQrCodeObj[2]));

            // The field count decides the layout: five inner fields put the pin at index 3 and the
            // amount at 4, while four fields put the amount at 3.
            if (paramsQrCodeObj.length == 5) {
                res.put("pin", getQueryData(paramsQrCodeObj[3]));
                res.put("amount", getQueryData(paramsQrCodeObj[4]));
            } else {
                res.put("amount", getQueryData(paramsQrCodeObj[3]));
            }

            return res;
        } catch (Exception e) {
            return new JSONObject();
        }
    }



    /**
     * Parts 0 and 1 of the '_'-split code are not read, and parts 2 to 4 are always read. Parts 5
     * to 11 are read only when there are at least 12 parts. Fewer than 5 parts raises
     * ArrayIndexOutOfBoundsException, which produces an empty object.
     */
    public static JSONObject unwrapMerchantQRCode(String qrCode) {
        try {
            JSONObject res = new JSONObject();
            String[] params = qrCode.split("_");
            res.put("transactionId", getQueryData(params[2]));
            res.put("merchantName", getQueryData(params[3]));
            res.put("cnpj", getQueryData(params[4]));

            if (params.length > 11){
                res.put("CPN", getQueryData(params[5]));
                res.put("campaignID", getQueryData(params[6]));
                res.put("parcelas", getQueryData(params[7]));
                res.put("payModes", getQueryData(params[8]));
                res.put("bandeiras", getQueryData(params[9]));
                res.put("merchantId", getQueryData(params[10]));
                res.put("blobOfflinePayment", getQueryData(params[11]));
            }
            return res;
        } catch (JSONException | ArrayIndexOutOfBoundsException e) {
            return new JSONObject();
        }
    }


    /**
     * A value is returned only when the parameter splits into exactly two parts. "=v" gives "v",
     * but "key=" gives null because split drops trailing empty strings. "a=b=c" and text with no
     * '=' also give null.
     */
    private static String getQueryData(String param) {
        String[] parts = param.split("=");
        if (parts.length == 2) {
            return param.split("=")[1];
        } else {
            return null;
        }
    }



    /**
     * Any exception thrown by NordaRex_QRCodeUnderlinedString.newInstance counts as "not lined",
     * just as a null result does.
     */
    private static boolean isMerchantLinedQRCode(String qrCode) {
        try {
            return NordaRex_QRCodeUnderlinedString.newInstance(qrCode) != null;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * This applies the same non-null-or-exception test to the online merchant query-string format.
     */
    private static boolean isMerchantQueryStringQRCode(String qrCode) {
        try {
            return NordaRex_OnlineMerchantQueryString.newInstance(qrCode) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lined codes take precedence, so a code that both parsers accept is reported as LINEDSTRING.
     */
    public static NordaRex_QRCodeType getQRCodeType(String qrCode) {

        if (isMerchantLinedQRCode(qrCode)) {
            return NordaRex_QRCodeType.LINEDSTRING;
        }

        return NordaRex_QRQueryString.getQueryPayType(qrCode);
    }



    /**
     * Every type other than UNDEFINED counts, LINEDSTRING included.
     */
    public static boolean isNordaRexQRCode(String qrCode) {
        return getQRCodeType(qrCode) != NordaRex_QRCodeType.UNDEFINED;
    }

    /**
     * When no one is logged in, dispatch waits for onLogin. If starting the login throws,
     * callback.onFinish(false) is reported and no activity is opened.
     */
    public static void handleQRCode(final String qrCode, final Context context, final NordaRex_AppToAppCallback callback) {

        if (NordaRexPayment.isLogged()) {
            internHandleQrCode(qrCode, context, callback);
        } else {
            try {
                NordaRexPayment.login(context, new NordaRex_LoginCallback() {
                    @Override
                    public void onLogin(String name, String email, String cpfCnpj) {
                        internHandleQrCode(qrCode, context, callback);

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                callback.onFinish(false);
            }
        }

    }



    /**
     * A null callback leaves any callback already registered on NordaRex_Lib4all in place.
     */
    private static void internHandleQrCode(String qrCode, Context context, NordaRex_AppToAppCallback callback) {
        if (callback != null) {
            NordaRex_Lib4all.getInstance().setAppToAppCallback(callback);
        }

        if(NordaRex_QRCodeQueryUtil.isMerchantLinedQRCode(qrCode)) {
            // Drop the character at index 3 before Base64-decoding the lined QR code
            String qr = qrCode.substring(0,3) + qrCode.substring(4);

            // Base64.DEFAULT decoding is applied to the shortened string. Only the decoded text's
            // six-character prefix is used, and the activities still receive the undecoded qrCode.
            String decodeLinedQRCode = new String(Base64.decode(qr.getBytes(), Base64.DEFAULT));
            Log.i("QRCODE", "tratando...");
            // A decoded text shorter than six characters throws StringIndexOutOfBoundsException
            // here. If neither prefix matches, no activity starts and the callback is not invoked.
            if (decodeLinedQRCode.substring(0,6).equals("X_PAY_")) {
                Log.i("QRCODE", "qr de pagamento... " + qrCode);
                Intent paymentActivity = new Intent(context, NordaRex_PaymentActivity.class);
                paymentActivity.putExtra("the_qr_code_value_read", qrCode);
                context.startActivity(paymentActivity);
            } else if(decodeLinedQRCode.substring(0,6).equals("X_CNC_")){
                Log.i("QRCODE", "qr de cancelamento..." + qrCode);
                Intent cancelActivity = new Intent(context, NordaRex_CancelActivity.class);
                cancelActivity.putExtra("the_qr_code_value_read", qrCode);
                context.startActivity(cancelActivity);
            }
        } else{

            // Every code that is not lined goes unchanged to NordaRex_PaymentActivity, including
            // ones that getQRCodeType would report as UNDEFINED.
            Intent intent = new Intent(context, NordaRex_PaymentActivity.class);
            intent.putExtra("the_qr_code_value_read", qrCode);
            context.startActivity(intent);
        }

    }


}
