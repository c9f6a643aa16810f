/*
 * Keeps the data of the user being signed in or signed up in one lazily created shared object:
 * contact details, validation flags, login and social-login data, tokens, the card list and a card
 * being added. Callers fill it through setters as the account flow proceeds and read it back from
 * any screen. clearUser drops the shared object so the next getInstance starts empty. getDefaultCC
 * chooses a card from the list, and getJsonUser builds the user payload from the fields that are
 * set, adding the token held by NordaRex_SessionToken.
 */
package nordarex.com.pay_lib.accountWizard.core;

import com.google.gson.JsonArray;

import nordarex.com.pay_lib.NordaRex_CreditCard;
import nordarex.com.pay_lib.NordaRex_CreditCardSharedDetails;
import nordarex.com.pay_lib.NordaRex_SessionToken;
import nordarex.com.pay_lib.core.NordaRex_UserState;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NordaRex_TempUser {

	private static NordaRex_TempUser instance;
	/**
	 * Creates the object on the first call and returns that same object until clearUser runs.
	 */
	public static NordaRex_TempUser getInstance() {
		if(instance == null) {
			instance = new NordaRex_TempUser();
		}
		return instance;
	}

    /**
     * Starts as an empty list. getCreditCardList and getCcList return this same list, so changes
     * made through either, or by clearCardList, are seen by every holder of it.
     */
    private ArrayList<NordaRex_CreditCard> ccList = new ArrayList<NordaRex_CreditCard>();
	/**
	 * Email and phone start as "" and the other strings as null. getJsonUser always writes email
	 * and phone but skips most of the others while they are null.
	 */
	private String userEmail = "", userPhone = "", password, formattedBirthdate, userCPF;
	private String fullName, customerID, sessionId, employer, jobPosition, challenge;

	private NordaRex_UserState userState;

	private boolean
			isEmailValidated = false,
			isPhoneValidated = false,
			isCpfValidated = false;

	private boolean loginHasPassword, loginIsPasswordBlocked, isSocialLogin = false;

	private JsonArray lackingAccountData;

	private String loginIdentifier;

	private String
			maskedEmail,
			maskedPhone,
			phoneWithoutMask,
			userBirthDate;

	private int socialType;
	private String socialToken;

	/**
	 * Each user starts with its own card object, separate from
	 * NordaRex_TempCreditCard.getInstance().
	 */
	private NordaRex_TempCreditCard addingCreditCard = new NordaRex_TempCreditCard();

	private String username;

	private boolean getEmailExtracts;
	private String bioDescription;

	public void setTempToken(String tempToken) {
		this.tempToken = tempToken;
	}

	public String getTempToken() {
		return tempToken;
	}

	private String tempToken;

	public boolean isLoginHasPassword() {
		return loginHasPassword;
	}

	public void setLoginHasPassword(boolean loginHasPassword) {
		this.loginHasPassword = loginHasPassword;
	}

	public boolean isLoginIsPasswordBlocked() {
		return loginIsPasswordBlocked;
	}

	public void setLoginIsPasswordBlocked(boolean loginIsPasswordBlocked) {
		this.loginIsPasswordBlocked = loginIsPasswordBlocked;
	}

	public String getSocialToken() {
		return socialToken;
	}

	public void setSocialToken(String socialToken) {
		this.socialToken = socialToken;
	}

	public int getSocialType() {
		return socialType;
	}

	public void setSocialType(int socialType) {
		this.socialType = socialType;
	}

	public String getMaskedEmail() {
		return maskedEmail;
	}

	public void setMaskedEmail(String maskedEmail) {
		this.maskedEmail = maskedEmail;
	}

	public String getMaskedPhone() {
		return maskedPhone;
	}

	public void setMaskedPhone(String maskedPhone) {
		this.maskedPhone = maskedPhone;
	}

	public boolean isCpfValidated() {
		return isCpfValidated;
	}

	public void setCpfValidated(boolean isCpfValidated) {
		this.isCpfValidated = isCpfValidated;
	}

	public boolean isEmailValidated() {
		return isEmailValidated;
	}

	public void setEmailValidated(boolean isEmailValidated) {
		this.isEmailValidated = isEmailValidated;
	}

	public boolean isPhoneValidated() {
		return isPhoneValidated;
	}

	public void setPhoneValidated(boolean isPhoneValidated) {
		this.isPhoneValidated = isPhoneValidated;
	}

	public String getPhoneWithoutMask() {
		return phoneWithoutMask;
	}

	public void setPhoneWithoutMask(String phoneWithoutMask) {
		this.phoneWithoutMask = phoneWithoutMask;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

    public ArrayList<NordaRex_CreditCard> getCreditCardList() {
        return ccList;
    }

	/**
	 * Picks the first card flagged default. Failing that, it picks the first card with status 1
	 * that either has no shared details, has a provider as its first shared detail, or has a
	 * shared detail with status 1 and this user's customer id; otherwise it returns null. For
	 * example, in a list of a status-0 card and a status-1 card without shared details, neither is
	 * default and the second is returned.
	 */
	public NordaRex_CreditCard getDefaultCC() {

		// A null list, which setCcList can leave behind, is replaced by an empty one, so the loops
		// below run without a check and the method returns null.
		if (ccList == null) ccList = new ArrayList<>();
		for (NordaRex_CreditCard cc : ccList) {

			if (cc.isDefault())
				return cc;
        }

		// No default card: pick the first active card usable by this customer
		if (!ccList.isEmpty()) {
			for (NordaRex_CreditCard cc : ccList) {
				if (cc.getStatus() == 1) {
					if (cc.getSharedDetails() != null && cc.getSharedDetails().size() > 0) {
						if (cc.getSharedDetails().get(0).isProvider())
							return cc;
						else {
							for (NordaRex_CreditCardSharedDetails ccsd : cc.getSharedDetails()) {
								// Two null ids count as the same customer, so a shared detail
								// without a customer id matches while this user's id is also
								// unset.
								boolean sameCustomer = ccsd.getCustomerId() == null
										? getCustomerID() == null
										: ccsd.getCustomerId().equals(getCustomerID());
								if (sameCustomer && ccsd.getStatus() == 1)
									return cc;
							}
						}
					}
					else return cc;

                }
            }
		}

		return null;
    }

	/**
	 * Only the static reference is dropped; code still holding the old object keeps reading its
	 * values.
	 */
	public void clearUser() {
		instance = null;
	}

	/**
	 * Empties the existing list in place rather than replacing it, so references obtained from
	 * getCcList see it empty too.
	 */
	public void clearCardList() {
		ccList.clear();
	}

	public String getUserCPF() {
		return userCPF;
	}

	public void setUserCPF(String userCPF) {
		this.userCPF = userCPF;
	}

	public String getFormattedBirthdate() {
		return formattedBirthdate;
	}

	public void setFormattedBirthdate(String formattedBirthdate) {
		this.formattedBirthdate = formattedBirthdate;
	}

	public String getUserBirthDate() {
		return userBirthDate;
	}

	public void setUserBirthDate(String userBirthDate) {
		this.userBirthDate = userBirthDate;
	}

	public JSONObject getJsonUser() {
		JSONObject json = new JSONObject();

		try {
			json.put("email", userEmail);
			json.put("phone", userPhone);
			json.put("fullName", fullName);
			// Strips every non-digit, so "123.456.789-09" is sent as "12345678909".
			if (userCPF != null) json.put("cpf", userCPF.replaceAll("[^\\d]", ""));
			if (fullName != null)             json.put("fullName", fullName);
			if (customerID != null)           json.put("customerId", customerID);
			if (userBirthDate != null) json.put("birthdate", userBirthDate);
			// "noToken" marks that no session token is stored; in that case the key is left out.
			if (!NordaRex_SessionToken.getSessionToken().equals("noToken"))          json.put("sessionToken", NordaRex_SessionToken.getSessionToken());
			if (sessionId != null)            json.put("sessionId", sessionId);
			if (jobPosition != null)          json.put("jobPosition", jobPosition);
			if (employer != null)             json.put("employer", employer);

        } catch (JSONException e) {
			e.printStackTrace();
			return null;
		};

		return json;
	}

	public void setCcList(ArrayList<NordaRex_CreditCard> ccList) {
		this.ccList = ccList;
	}

	public boolean isGetEmailExtracts() {
		return getEmailExtracts;
	}

	public void setGetEmailExtracts(boolean getEmailExtracts) {
		this.getEmailExtracts = getEmailExtracts;
	}

	/**
	 * Uppercases only the first character and leaves the rest as is, so "ab cd" becomes "Ab cd".
	 * Null or empty input gives "", and a string already starting with an uppercase letter is
	 * returned unchanged.
	 */
	public static String capitalize(String str) {
		if (str == null || str.length() == 0) return "";
		char c = str.charAt(0);
		if (Character.isUpperCase(c)) return str;
		StringBuilder sb = new StringBuilder();
		sb.append(Character.toUpperCase(c));
		sb.append(str.substring(1));
		return sb.toString();
	}

	/**
	 * A non-null argument overrides the stored full name. When a space is present, the first word
	 * is returned capitalized, so "ab cd" gives "Ab". A name without spaces comes back unchanged
	 * and uncapitalized, and a name starting with a space gives "" because the first split piece
	 * is empty.
	 */
	public String getFirstName(String fullnameOpt) {

		String fullname = getFullName();
		if (fullnameOpt != null) fullname = fullnameOpt;

		if (fullname == null) return "";

		String parsedName = fullname;
		if (fullname.contains(" ")) parsedName = capitalize(fullname.split(" ")[0]);
		return parsedName;
	}
	
	public String getFullName() {
		return fullName;
	}

	public void setFullName(String name) {
		fullName = name;
	}

	public ArrayList<NordaRex_CreditCard> getCcList() {
		return ccList;
	}

	public String getCustomerID() {
		return customerID;
	}

	public void setCustomerID(String customerID) {
		this.customerID = customerID;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getEmployer() {
		return employer;
	}

	public String getJobPosition() {
		return jobPosition;
	}

	public void setEmployer(String employer) {
		this.employer = employer;
	}

	public void setJobPosition(String jobPosition) {
		this.jobPosition = jobPosition;
	}

	public String getChallenge() {
		return challenge;
	}

	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public NordaRex_TempCreditCard getAddingCreditCard() {
		return addingCreditCard;
	}

	public void setAddingCreditCard(NordaRex_TempCreditCard addingCreditCard) {
		this.addingCreditCard = addingCreditCard;
	}

	public void setIsSocialLogin(boolean isSocialLogin) {
		this.isSocialLogin = isSocialLogin;
	}

	public boolean isSocialLogin() {
		return isSocialLogin;
	}

	public JsonArray getLackingAccountData() {
		return lackingAccountData;
	}

	public void setLackingAccountData (JsonArray lackingAccountData) {
		this.lackingAccountData = lackingAccountData;
	}

	public void setLoginIdentifier(String loginIdentifier) {
		this.loginIdentifier = loginIdentifier;
	}

	public String getLoginIdentifier() {
		return loginIdentifier;
	}

	public NordaRex_UserState getUserState() {
		return userState;
	}

	public void setUserState(NordaRex_UserState userState) {
		this.userState = userState;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return this.username;
	}

	public void setBioDescription(String bioDescription) {
		this.bioDescription = bioDescription;
	}

	public String getBioDescription() { return this.bioDescription; }
}
