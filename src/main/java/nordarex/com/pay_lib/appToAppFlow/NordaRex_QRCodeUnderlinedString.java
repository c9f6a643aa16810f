/*
 * Payment model for an underscore-separated code that arrives Base64-encoded, with an 'X' marker
 * at index 3. newInstance checks and decodes the code. The private constructor then splits the
 * decoded text once into a map that every getter reads. Pay type is always ONLINE and offline
 * payment is always accepted.
 */
package nordarex.com.pay_lib.appToAppFlow;

import android.util.Base64;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;

public class NordaRex_QRCodeUnderlinedString implements NordaRex_PaymentModel {
	private HashMap<String, String> savedValues;

	private NordaRex_QRCodeUnderlinedString(String queryString) {
		this.savedValues = buildHash(queryString);
	}

	public static NordaRex_QRCodeUnderlinedString newInstance(String code) throws Exception {
		// The character at index 3 is an 'X' marker that is stripped before Base64 decoding.
		String encoded = code.substring(0, 3) + code.substring(4);
		// A code shorter than four characters has already thrown on the substring above. Decoding
		// runs before the marker and prefix checks, so text that is not valid Base64 fails with
		// IllegalArgumentException. Any exception here reaches the caller.
		String decoded = new String(Base64.decode(encoded.getBytes(), Base64.DEFAULT));
		Log.i("QRCODE", "decoded qr: " + decoded);
		if (!isFintechURL(decoded) || code.charAt(3) != 'X')
            throw new RuntimeException("not a fintech url");
		return new NordaRex_QRCodeUnderlinedString(decoded);
	}

	private static boolean isFintechURL(String code) {
		// Decoded text shorter than six characters throws StringIndexOutOfBoundsException instead
		// of returning false.
		return code.substring(0, 6).equals("X_PAY_") || code.substring(0, 6).equals("X_CNC_");
	}

	private static HashMap<String, String> buildHash(String qrcode) {
		HashMap<String, String> savedValues = new HashMap<>();

		if (qrcode.substring(0, 6).equals("X_PAY_")) {
			try {
				// Example: "X_PAY_T1_1500_Shop_C_P_K" splits into eight parts, so index 2 is T1
				// and index 3 is 1500. With fewer parts the puts stop at the first missing index,
				// and the keys already stored remain.
				String[] aux = qrcode.split("_");

                savedValues.put("transactionId", aux[2]);
                savedValues.put("amount", aux[3]);
                savedValues.put("merchantName", aux[4]);
                savedValues.put("cnpj", aux[5]);
                savedValues.put("CPN", aux[6]);
                savedValues.put("campaignId", aux[7]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (qrcode.substring(0, 6).equals("X_CNC_")) {
			try {
				String[] aux = qrcode.split("_");

                savedValues.put("transactionId", aux[2]);
                savedValues.put("amount", aux[3]);
                savedValues.put("merchantName", aux[4]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return savedValues;
	}


	@Override
	public int getAmountValue() {
		// Throws NumberFormatException when amount is absent from the map or is not an integer.
		return Integer.parseInt(savedValues.get("amount"));
	}

	@Override
	public String getMerchantName() {
		return savedValues.get("merchantName");
	}

	@Override
	public Date getPaymentDate() {
		return new Date();
	}

	@Override
	public String getTransactionId() {
		return savedValues.get("transactionId");
	}

	@Override
	public PAYSTATE getQueryPayType() {
		return PAYSTATE.ONLINE;
	}

	@Override
	public boolean acceptsOfflinePayment() {
		return true;
	}

}
