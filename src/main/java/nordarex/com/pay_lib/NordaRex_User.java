/*
 * Mutable data object for the signed-in customer. It holds profile strings, card and address
 * lists, three statement lists plus a cash-in list, preference flags, and a favourite payment type
 * that starts as CREDIT. getDefaultCC works out which card to use, and getJsonUser builds a
 * request body from the profile plus the current token from NordaRex_SessionToken. The list
 * getters return the live lists, so a caller that adds or removes items changes this object
 * directly, with no setter involved.
 */
package nordarex.com.pay_lib;

import nordarex.com.pay_lib.prepaidAccount.model.NordaRex_Statement;
import nordarex.com.pay_lib.prepaidAccount.model.NordaRex_Statement_PaymentCashIn;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the signed-in customer's profile, cards, addresses, statements and preferences. Persisted
 * as a whole object by NordaRex_UserPersistence.
 */
public class NordaRex_User implements Cloneable {
    private String userEmail, userPhone, userCPF, userBirthDate, totpKey, fullName, customerID, sessionId, jobPosition, employer, userName, bioDescription, photoData;
    /**
     * Starts empty, but setCcList can replace it with any reference, including null; getDefaultCC
     * turns a null list back into an empty one before scanning.
     */
    private ArrayList<NordaRex_CreditCard> ccList = new ArrayList<>();
    private ArrayList<NordaRex_UserAddress> addressList  = new ArrayList<>();
    private boolean getEmailExtracts, showPrepaidAccountBalance, useTouchId, receivePushNotification, askShowTouchId;

    private ArrayList<NordaRex_Statement> statement = new ArrayList<>();
    private ArrayList<NordaRex_Statement> incomingStatement = new ArrayList<>();
    private ArrayList<NordaRex_Statement> outgoingStatement = new ArrayList<>();
    private ArrayList<NordaRex_Statement_PaymentCashIn> paymentSlipCashIn = new ArrayList<>();

    /**
     * The constructor sets this to CREDIT; setFavoritePaymentType stores whatever it is given,
     * null included.
     */
    private PAYTYPE favoritePaymentType;

    public NordaRex_User() {
        super();
        favoritePaymentType = PAYTYPE.CREDIT;
    }

    public PAYTYPE getFavoritePaymentType() {
        return favoritePaymentType;
    }

    public void setFavoritePaymentType(PAYTYPE favoritePaymentType) {
        this.favoritePaymentType = favoritePaymentType;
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

    public ArrayList<NordaRex_CreditCard> getCreditCardList()
    {
        return ccList;
    }

    @Override
    public NordaRex_User clone() {
        try {
            return (NordaRex_User) super.clone();
        } catch (CloneNotSupportedException e) {
            return this;
        }
    }

    /**
     * Takes the first card flagged as default. Otherwise it takes the first card with status 1
     * that is unshared, or whose first shared detail is the provider, or that has a shared detail
     * with this user's customer id and status 1. It returns null for an empty list or when no card
     * qualifies. Example: [A status 0, B status 1 shared with only a non-provider detail for
     * another customer, C status 1 unshared] has no default, so A is skipped, B fails the detail
     * loop, and C is returned.
     */
    public NordaRex_CreditCard getDefaultCC()
    {
        if(ccList == null)
            ccList = new ArrayList<>();
        for (NordaRex_CreditCard cc : ccList) {
            if (cc.isDefault()) return cc;
        }

        if (ccList.isEmpty())
            return null;

        // No default card: pick the first active card, skipping shared cards not active for this user
        hasSharedCard:
        for (NordaRex_CreditCard cc : ccList) {
            if (cc.getStatus() == 1) {
                if (cc.getSharedDetails() != null && cc.getSharedDetails().size() > 0) {
                    if (cc.getSharedDetails().get(0).isProvider()) {
                        return cc;
                    }
                    for (NordaRex_CreditCardSharedDetails sharedDetail : cc.getSharedDetails()) {
                        // Null-safe comparison: a null customerID matches only a detail whose
                        // customer id is also null.
                        if ((getCustomerID() == null ? sharedDetail.getCustomerId() == null
                                : getCustomerID().equals(sharedDetail.getCustomerId())) &&
                                sharedDetail.getStatus() == 1)
                            return cc;
                    }
                    // Moves on to the next card, so a shared card with no matching active detail
                    // is never returned by the plain return below.
                    continue hasSharedCard;
                }
                return cc;
            }
        }

        return null;
    }

    public void clearCardList()
    {
        ccList.clear();
    }

    public String getUserCPF() {
        return userCPF;
    }

    public void setUserCPF(String userCPF) {
        this.userCPF = userCPF;
    }

    public String getUserBirthDate() {
        return userBirthDate;
    }

    public void setUserBirthDate(String userBirthDate) {
        this.userBirthDate = userBirthDate;
    }

    public String getTotpKey() {
        return totpKey;
    }

    public void setTotpKey(String totpKey) {
        this.totpKey = totpKey;
    }

    /**
     * Builds the profile body. org.json's put with a null value leaves the key out, so unset
     * email, phone or name are simply absent. If a JSONException occurs, it prints the trace and
     * returns null, so callers must handle a null result.
     */
    public JSONObject getJsonUser()
    {
        JSONObject jObj = new JSONObject();
        try
        {
            jObj.put("email", userEmail);
            jObj.put("phone", userPhone);
            jObj.put("fullName", fullName);

            if(userCPF != null)
                jObj.put("cpf", userCPF.replaceAll("[^\\d]", ""));

            if(fullName != null)
                jObj.put("fullName", fullName);

            if(customerID != null)
                jObj.put("customerId", customerID);

            if(userBirthDate != null)
                jObj.put("birthdate", userBirthDate);

            // "noToken" is the value checked for an absent token; only a real token is added as
            // sessionToken.
            if(!NordaRex_SessionToken.getSessionToken().equals("noToken"))
                jObj.put("sessionToken", NordaRex_SessionToken.getSessionToken());

            if(sessionId != null)
                jObj.put("sessionId", sessionId);

            if(jobPosition != null)
                jObj.put("jobPosition", jobPosition);

            if(employer != null)
                jObj.put("employer", employer);

            if (photoData != null)
                jObj.put("photoData", photoData);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
            return null;
        }
        return jObj;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list by the caller are
     * seen here.
     */
    public void setCcList(ArrayList<NordaRex_CreditCard> ccList) {
        this.ccList = ccList;
    }

    public boolean isGetEmailExtracts() {
        return getEmailExtracts;
    }

    public void setGetEmailExtracts(boolean getEmailExtracts) {
        this.getEmailExtracts = getEmailExtracts;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getBioDescription() {
        return bioDescription;
    }

    public void setBioDescription(String bioDescription) {
        this.bioDescription = bioDescription;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * Returns the same list as getCreditCardList.
     */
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

    public ArrayList<NordaRex_UserAddress> getAddressList() {
        return addressList;
    }

    public void setAddressList(ArrayList<NordaRex_UserAddress> addressList) {
        this.addressList = addressList;
    }

    public ArrayList<NordaRex_Statement> getStatement() {
        return statement;
    }

    public ArrayList<NordaRex_Statement> getIncomingStatement() {
        return incomingStatement;
    }

    public void setIncomingStatement(ArrayList<NordaRex_Statement> incomingStatement) {
        this.incomingStatement = incomingStatement;
    }

    public ArrayList<NordaRex_Statement> getOutgoingStatement() {
        return outgoingStatement;
    }

    public void setOutgoingStatement(ArrayList<NordaRex_Statement> outgoingStatement) {
        this.outgoingStatement = outgoingStatement;
    }

    public void setStatement(ArrayList<NordaRex_Statement> statement) {
        this.statement = statement;
    }

    /**
     * Clears only the main statement list; the incoming, outgoing and cash-in lists are left as
     * they are.
     */
    public void clearStatement()
    {
        statement.clear();
    }

    public boolean isShowPrepaidAccountBalance() {
        return showPrepaidAccountBalance;
    }

    public void setShowPrepaidAccountBalance(boolean showPrepaidAccountBalance) {
        this.showPrepaidAccountBalance = showPrepaidAccountBalance;
    }

    public ArrayList<NordaRex_Statement_PaymentCashIn> getPaymentSlipCashIn() {
        return paymentSlipCashIn;
    }

    public void setPaymentSlipCashIn(ArrayList<NordaRex_Statement_PaymentCashIn> paymentSlipCashIn) {
        this.paymentSlipCashIn = paymentSlipCashIn;
    }

    public void setUseTouchId(boolean useTouchId) {
        this.useTouchId = useTouchId;
    }

    public boolean isUseTouchId() {
        return useTouchId;
    }

    public void setReceivePushNotification(boolean receivePushNotification) {
        this.receivePushNotification = receivePushNotification;
    }

    public boolean isReceivePushNotification() {
        return receivePushNotification;
    }

    public void setAskShowTouchId(boolean askShowTouchId) {
        this.askShowTouchId = askShowTouchId;
    }

    public boolean isAskShowTouchId()
    {
        return this.askShowTouchId;
    }

    public String getPhotoData() {
        return photoData;
    }

    public void setPhotoData(String photoData) {
        this.photoData = photoData;
    }
}
