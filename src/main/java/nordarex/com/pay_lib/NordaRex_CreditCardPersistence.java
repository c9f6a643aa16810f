/*
 * Reads and edits the active user's card list, obtained from NordaRex_UserPersistence, and after
 * each change writes the whole user object to Paper storage under the key "defaultUser". Lookups
 * match cards by creditCardId and return the first match or null. The single instance is created
 * on the first getInstance call.
 */
package nordarex.com.pay_lib;

import io.paperdb.Paper;

import java.util.ArrayList;

public class NordaRex_CreditCardPersistence {
    private static NordaRex_CreditCardPersistence instance;


    private NordaRex_CreditCardPersistence() {
    }


    public static NordaRex_CreditCardPersistence getInstance() {
        if (instance == null) {
            instance = new NordaRex_CreditCardPersistence();
        }
        return instance;
    }

    public boolean existsCreditCard(String creditCardId) {
        boolean ret = false;
        for (NordaRex_CreditCard card : NordaRex_UserPersistence.getInstance().getActiveUser().getCreditCardList()) {
            if (card.getCreditCardId().equals(creditCardId)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public ArrayList<NordaRex_CreditCard> getCreditCardList() {

        // clone makes a shallow copy: adding or removing on the result leaves the stored list
        // alone, but the card objects are shared.
        return (ArrayList<NordaRex_CreditCard>) NordaRex_UserPersistence.getInstance().getActiveUser().getCreditCardList().clone();
    }

    public NordaRex_CreditCard getSavedCreditCard(String creditCardId) {
        NordaRex_CreditCard creditCard = null;
        for (NordaRex_CreditCard card : NordaRex_UserPersistence.getInstance().getActiveUser().getCreditCardList()) {
            if (card.getCreditCardId().equals(creditCardId)) {
                creditCard = card;
                break;
            }
        }
        return creditCard;
    }

    public void insertOrUpdateCreditCard(NordaRex_CreditCard card) {
        boolean alreadyExisted = false;
        NordaRex_User user = NordaRex_UserPersistence.getInstance().getActiveUser();
        // An updated card is removed and appended, so it moves to the end of the list; only the
        // first card with the same id is replaced.
        for (NordaRex_CreditCard existingCard : user.getCreditCardList()) {
            if (existingCard.getCreditCardId().equals(card.getCreditCardId())) {
                alreadyExisted = true;
                user.getCreditCardList().remove(existingCard);
                user.getCreditCardList().add(card);
                Paper.book().write("defaultUser", user);
                // The break is required: continuing the for-each after remove would throw
                // ConcurrentModificationException.
                break;
            }
        }

        if (!alreadyExisted) {
            user.getCreditCardList().add(card);
            Paper.book().write("defaultUser", user);
        }
    }

    public void clearUserCardsList() {
        NordaRex_User user = NordaRex_UserPersistence.getInstance().getActiveUser();
        user.clearCardList();
        Paper.book().write("defaultUser", user);
    }

    public NordaRex_CreditCard getDefaultCreditCard() {
        NordaRex_CreditCard card = null;
        for (NordaRex_CreditCard creditCard : NordaRex_UserPersistence.getInstance().getActiveUser().getCreditCardList()) {
            if (creditCard.isDefault()) {
                card = creditCard;
                break;
            }
        }

        return card;
    }

    /**
     * set a credit card as default payment
     *
     * @param creditCardId credit card id
     * @return true if the card was found and set as default
     */
    public boolean setDefaultCreditCard(String creditCardId) {
        // Every card with a matching id becomes default and all others are cleared, while
        // previousDefault remembers the last card that was default before. Example: A default, B
        // not, id X unknown: both are cleared, then A is set back and false is returned.
        boolean hasSetNewDefault = false;
        NordaRex_User user = NordaRex_UserPersistence.getInstance().getActiveUser();
        // A throwaway card, so when there was no previous default and the id is unknown, the
        // restore at the end changes nothing stored and no card stays default.
        NordaRex_CreditCard previousDefault = new NordaRex_CreditCard();
        for (NordaRex_CreditCard creditCard : user.getCreditCardList()) {
            if (creditCard.getCreditCardId().equals(creditCardId)) {
                hasSetNewDefault = true;
                creditCard.setDefault(true);
            } else {
                //remember the previous default so it can be restored if the id is not found
                if (creditCard.isDefault()) {
                    previousDefault = creditCard;
                }
                creditCard.setDefault(false);
            }
        }
        if (!hasSetNewDefault) {
            previousDefault.setDefault(true);
        }
        Paper.book().write("defaultUser", user);
        return hasSetNewDefault;
    }

    public void removeCreditCard(NordaRex_CreditCard card) {
        NordaRex_User user = NordaRex_UserPersistence.getInstance().getActiveUser();
        if (existsCreditCard(card.getCreditCardId())) {
            // remove matches by object identity, as equals is not overridden, so the stored
            // instance with the same id is the one removed.
            user.getCreditCardList().remove(getSavedCreditCard(card.getCreditCardId()));
        }
        // The user is written even when no card matched.
        Paper.book().write("defaultUser", user);
    }
}
