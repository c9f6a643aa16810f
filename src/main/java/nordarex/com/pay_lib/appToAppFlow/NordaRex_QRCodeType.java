/*
 * Code kinds the factory maps to payment models; UNDEFINED yields none.
 */
package nordarex.com.pay_lib.appToAppFlow;

public enum NordaRex_QRCodeType {
	QUERYSTRING_MERCHANT_ONLINE,
	QUERYSTRING_MERCHANT_OFFLINE,
	PAYMENT_TOKEN,
	LINEDSTRING,
	UNDEFINED,
}
