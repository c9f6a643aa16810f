/*
 * Process-wide holder of the customer, backed by a Paper book. On first getInstance it reads the
 * user stored under "defaultUser" into memory. Getters read from that in-memory object, and each
 * setter changes it and then rewrites the whole object under the same key. getActiveUser returns
 * the live object, so edits made on it directly are written only when a later setter calls save.
 * clearUser resets both memory and storage and clears the session token.
 */
package nordarex.com.pay_lib;

import nordarex.com.pay_lib.prepaidAccount.model.NordaRex_Statement;
import nordarex.com.pay_lib.prepaidAccount.model.NordaRex_Statement_PaymentCashIn;

import io.paperdb.Book;
import io.paperdb.Paper;

import java.util.ArrayList;

public class NordaRex_UserPersistence
{
    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static NordaRex_UserPersistence instance;
    private Book userBook;
    private NordaRex_User activeUser;

    private NordaRex_UserPersistence()
    {
        userBook = Paper.book();
        // When nothing is stored yet, an empty NordaRex_User with default values is used.
        activeUser = userBook.read("defaultUser", new NordaRex_User());
    }

    public static NordaRex_UserPersistence getInstance()
    {
        if(instance == null) instance = new NordaRex_UserPersistence();
        return instance;
    }

    public String getUserEmail()
    {
        return activeUser.getUserEmail();
    }

    public void setUserEmail(String email)
    {
        activeUser.setUserEmail(email);
        save();
    }

    /**
     * Serializes the whole activeUser, lists included, over the previous stored copy.
     */
    private void save() {
        userBook.write("defaultUser", activeUser);
    }

    public void setUserName(String userName)
    {
        activeUser.setUserName(userName);
        save();
    }

    public String getUserName()
    {
        return activeUser.getUserName();
    }

    public void setBioDescription(String bio)
    {
        activeUser.setBioDescription(bio);
        save();
    }

    public String getBioDescription()
    {
        return activeUser.getBioDescription();
    }

    public String getProfilePhoto()
    {
        return activeUser.getPhotoData();
    }

    public void setProfilePhoto(String photoData)
    {
        activeUser.setPhotoData(photoData);
        save();
    }

    public String getUserPhone()
    {
        return activeUser.getUserPhone();
    }

    public void setUserPhone(String phone)
    {
        activeUser.setUserPhone(phone);
        save();
    }

    public NordaRex_User getActiveUser()
    {
        return activeUser;
    }

    public void setFavoritePaymentType(PAYTYPE type)
    {
        activeUser.setFavoritePaymentType(type);
        save();
    }

    public PAYTYPE getFavoritePaymentType()
    {
        return activeUser.getFavoritePaymentType();
    }

    public void clearCardList()
    {
        activeUser.clearCardList();
        save();
    }

    public void clearStatement()
    {
        activeUser.clearStatement();
        save();
    }

    /**
     * Matches cards by credit card id, so card and its id must be non-null. Every match is flagged
     * as default, and only if at least one matched are all other cards cleared and the list saved.
     * Example: with cards ids [1, 2, 3] and card id 2, card 2 becomes default and cards 1 and 3
     * become non-default. With card id 9, nothing changes and nothing is written.
     */
    public void setDefaultCC(NordaRex_CreditCard card)
    {
        ArrayList<NordaRex_CreditCard> ccList = activeUser.getCreditCardList();
        boolean isCardInList = false;

        for (NordaRex_CreditCard c : ccList) {
            if(card.getCreditCardId().equals(c.getCreditCardId())) {
                c.setDefault(true);
                isCardInList = true;
            }
        }

        if (isCardInList) {
            for (NordaRex_CreditCard c : ccList) {
                if(!card.getCreditCardId().equals(c.getCreditCardId())) {
                    c.setDefault(false);
                }
            }

            save();
        }
    }

    public void setCCList(ArrayList<NordaRex_CreditCard> ccList)
    {
        activeUser.setCcList(ccList);
        save();
    }

    public void setStatement(ArrayList<NordaRex_Statement> statement)
    {
        activeUser.setStatement(statement);
        save();
    }

    public void setIncomingStatement(ArrayList<NordaRex_Statement> statement)
    {
        activeUser.setIncomingStatement(statement);
        save();
    }

    public void setOutgoingStatement(ArrayList<NordaRex_Statement> statement)
    {
        activeUser.setOutgoingStatement(statement);
        save();
    }

    public void setPaymentSlipCashIns(ArrayList<NordaRex_Statement_PaymentCashIn> statements)
    {
        activeUser.setPaymentSlipCashIn(statements);
        save();
    }

    /**
     * A null argument leaves that field unchanged, yet the user is saved in every case.
     */
    public void updateUserInfos(String userCPF, String userBirthDate)
    {
        if (userCPF != null) activeUser.setUserCPF(userCPF);
        if (userBirthDate != null) activeUser.setUserBirthDate(userBirthDate);
        save();
    }

    /**
     * Stores a fresh empty user rather than activeUser. Any NordaRex_User reference taken earlier
     * from getActiveUser is no longer the one this class keeps or saves.
     */
    public void clearUser()
    {
        activeUser = new NordaRex_User();
        userBook.write("defaultUser", new NordaRex_User());
        NordaRex_SessionToken.clearToken();
    }

    public void setEmailExtracts(boolean getEmailExtracts)
    {
        activeUser.setGetEmailExtracts(getEmailExtracts);
        save();
    }

    public void setFullName(String fullName)
    {
        activeUser.setFullName(fullName);
        save();
    }

    public void setCPF(String cpf)
    {
        activeUser.setUserCPF(cpf);
        save();
    }

    public void setBirthdate(String birthdate)
    {
        activeUser.setUserBirthDate(birthdate);
        save();
    }

    public void setTotpKey(String totpKey)
    {
        activeUser.setTotpKey(totpKey);
        save();
    }

    public void setCustomerId(String customerId)
    {
        activeUser.setCustomerID(customerId);
        save();
    }

    public void setSessionId(String sessionId)
    {
        activeUser.setSessionId(sessionId);
        save();
    }

    public void setEmployer(String employer)
    {
        activeUser.setEmployer(employer);
        save();
    }

    public void setJobPosition(String jobPosition)
    {
        activeUser.setJobPosition(jobPosition);
        save();
    }

    /**
     * Keeps the given object itself as activeUser, so later changes made through this class modify
     * the caller's instance.
     */
    public void updateUser(NordaRex_User user)
    {
        this.activeUser = user;
        save();
    }

    public void setUserAddresses(ArrayList<NordaRex_UserAddress> userAddresses)
    {
        activeUser.setAddressList(userAddresses);
        save();
    }

    public void setShowPrepaidAccountBalance(boolean show)
    {
        activeUser.setShowPrepaidAccountBalance(show);
        save();
    }

    public void setUseTouchId(boolean useTouchId)
    {
        activeUser.setUseTouchId(useTouchId);
        save();
    }

    public boolean getUseTouchId()
    {
        return activeUser.isUseTouchId();
    }

    public void setReceivePushNotification(boolean receive)
    {
        activeUser.setReceivePushNotification(receive);
        save();
    }

    public boolean getReceivePushNotification()
    {
        return activeUser.isReceivePushNotification();
    }

    public void setAskForUseTouchId(boolean askShowTouchId)
    {
        activeUser.setAskShowTouchId(askShowTouchId);
        save();
    }

    public boolean getAskForUseTouchId()
    {
        return activeUser.isAskShowTouchId();
    }
}
