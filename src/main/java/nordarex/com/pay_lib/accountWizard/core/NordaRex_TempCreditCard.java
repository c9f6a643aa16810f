/*
 * Holds card data while a card is entered or shown: the user's input (name, number, CVV,
 * expiration), server fields such as brand, status and last digits, and a flag for each field in
 * error. getInstance hands out one shared object until clear drops it, though callers can also
 * create their own with new. Most string getters turn a null field into "" and keep it.
 * jsonPrepareCard turns the entered fields into a request body, while toString gives a summary
 * without the entered secrets.
 */
package nordarex.com.pay_lib.accountWizard.core;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;

public class NordaRex_TempCreditCard {
	private static NordaRex_TempCreditCard instance;

	public static NordaRex_TempCreditCard getInstance() {
		if (instance == null)
			instance = new NordaRex_TempCreditCard();

		return instance;
	}

	/**
	 * Only drops the static reference. The next getInstance builds a fresh object, while
	 * references already handed out still point at the old one with its data.
	 */
	public void clear(){
		instance = null;
	}

	private String cardId;

	/**
	 * A null id is replaced by "" and stored, so this getter never returns null. The same pattern
	 * holds for last digits, expiration date, name, number and CVV.
	 */
	public String getCardId(){
		if(cardId == null) cardId = "";
		return cardId;
	}

	private int brandId;

	private int type;

	private String lastDigits;

	private String expirationDate;

	private int status;

	/**
	 * Gson reads and writes this field under the JSON key "default", which cannot be a Java field
	 * name because it is a keyword.
	 */
	@SerializedName("default")
	private boolean isDefault;

	private String cardNonce;

	private Calendar cardExpiration;

	/**
	 * Each field's error flag starts false and changes only through its setter.
	 */
	private boolean cardNumberIsWrong = false;
	private boolean cardNameIsWrong = false;
	private boolean cardDueDateIsWrong = false;
	private boolean cardCvvIsWrong = false;

	public boolean cardNumberIsWrong(){
		return cardNumberIsWrong;
	}

	public void setCardNumberIsWrong(boolean wrong){
		cardNumberIsWrong = wrong;
	}

	public boolean cardNameIsWrong(){
		return cardNameIsWrong;
	}

	public void setCardNameIsWrong(boolean wrong){
		cardNameIsWrong = wrong;
	}

	public boolean cardDueDateIsWrong(){
		return cardDueDateIsWrong;
	}

	public void setCardDueDateIsWrong(boolean wrong){
		cardDueDateIsWrong = wrong;
	}

	public boolean cardCvvIsWrong(){
		return cardCvvIsWrong;
	}

	public void setCardCvvIsWrong(boolean wrong){
		cardCvvIsWrong = wrong;
	}

	private String cardName;

	private String cardNumber;

	private String cardCVV;

	private String scannedNumber;

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public int getBrandId() {
		return brandId;
	}

	public void setBrandId(int brandId) {
		this.brandId = brandId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getLastDigits() {
		if(lastDigits == null) lastDigits = "";
		return lastDigits;
	}

	/**
	 * Shows three masked groups followed by the stored last digits. With no digits set, the result
	 * ends with the masked groups and a trailing space.
	 */
	public String getCardMask() {
		return "•••• •••• •••• "+ getLastDigits();
	}

	public void setLastDigits(String lastDigits) {
		this.lastDigits = lastDigits;
	}

	public String getExpirationDate() {
		if(expirationDate == null) expirationDate = "";
		return this.expirationDate;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public Calendar getCardExpiration() {
		// With no date set, the current date and time is stored and used, so jsonPrepareCard would
		// then send this month and year.
		if(cardExpiration == null) cardExpiration = Calendar.getInstance();
		return this.cardExpiration;
	}

	public String getCardName() {
		if(cardName == null) cardName = "";
		return this.cardName;
	}

	public String getCardNumber() {
		if(cardNumber == null) cardNumber = "";
		return this.cardNumber;
	}

	public String getCardCVV() {
		if(cardCVV == null) cardCVV = "";
		return this.cardCVV;
	}

	public String getCardNonce() {
		return this.cardNonce;
	}

	public void setCardExpiration(Calendar cardExpiration) {
		this.cardExpiration = cardExpiration;
	}

	public void setCardName(String cardName) {
		this.cardName = cardName;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public void setCardCVV(String cardCVV) {
		this.cardCVV = cardCVV;
	}

	public void setCardNonce(String cardNonce) {
		this.cardNonce = cardNonce;
	}

	public JsonObject jsonPrepareCard(){
		JsonObject json = new JsonObject();
		json.addProperty("type", 1);
		json.addProperty("cardholderName", getCardName());
		json.addProperty("cardNumber", getCardNumber());

		// Expiration is sent as MMYY
		NumberFormat formatter = new DecimalFormat("00");
		// Takes the third and fourth characters of the year, so a four-digit year yields its last
		// two digits.
		String expirationYear = String.valueOf(getCardExpiration().get(Calendar.YEAR)).substring(2, 4);
		// Calendar.MONTH counts from 0, so adding 1 and padding to two digits turns January (0)
		// into "01" and December (11) into "12".
		String expirationMonth = formatter.format((getCardExpiration().get(Calendar.MONTH)) + 1);
		json.addProperty("expirationDate", expirationMonth + expirationYear);
		json.addProperty("securityCode", getCardCVV());

		return json;
	}

	public String toString(){
		// Includes id, brand, type, last digits, expiration date and status, but not the
		// cardholder name, number, CVV or nonce.
		JsonObject json = new JsonObject();
		json.addProperty("cardId", getCardId());
		json.addProperty("brandId", getBrandId());
		json.addProperty("type", getType());
		json.addProperty("lastDigits", getLastDigits());
		json.addProperty("expirationDate", getExpirationDate());
		json.addProperty("status", getStatus());

		return json.toString();
	}

	public void setScannedNumber(String scannedNumber) {
		this.scannedNumber = scannedNumber;
	}

	public String getScannedNumber() { return scannedNumber; }
}
