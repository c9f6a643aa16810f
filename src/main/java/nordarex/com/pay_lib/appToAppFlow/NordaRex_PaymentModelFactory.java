/*
 * Builds the payment model that matches a QR code type from one code string, returning null for
 * UNDEFINED or when building the model throws. The three query-string kinds first get a leading
 * "?" stored back into url.
 */
package nordarex.com.pay_lib.appToAppFlow;

public class NordaRex_PaymentModelFactory {

	private static String QUESTION_MARK = "?";
	private String url;

	public NordaRex_PaymentModelFactory(String url) {
		this.url = url;
	}

	public NordaRex_PaymentModel getPaymentModel(NordaRex_QRCodeType type) {

		NordaRex_PaymentModel paymentModel;
		try {
			// A null type throws NullPointerException at this switch, and the catch below turns it
			// into a null result.
			switch (type) {
				case QUERYSTRING_MERCHANT_ONLINE:
					addQuestionMark();
					paymentModel = NordaRex_OnlineMerchantQueryString.newInstance(url);
					break;
				case QUERYSTRING_MERCHANT_OFFLINE:
					addQuestionMark();
					paymentModel = NordaRex_OfflineMerchantQueryString.newInstance(url);
					break;
				case PAYMENT_TOKEN:
					addQuestionMark();
					paymentModel = new NordaRex_PaymentTokenQueryString(url);
					break;
				case LINEDSTRING:
					paymentModel = NordaRex_QRCodeUnderlinedString.newInstance(url);
					break;
				case UNDEFINED:
				default:
					return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return paymentModel;
	}

	public void addQuestionMark() {
		// The prefix lets Uri.parse in the models read the text as a query, and the startsWith
		// check stops repeat calls from adding a second "?".
		if (!url.startsWith(QUESTION_MARK))
			url = QUESTION_MARK + url;
	}


}
