/*
 * Keeps the shared-card lists and the card being edited in memory and mirrors each change into the
 * default Paper book, so they persist across restarts. The singleton loads all four entries once,
 * on the first getInstance call. Each mutating method changes its in-memory value and then writes
 * the whole list or object back under its key. Getters return the live lists, so changes a caller
 * makes through them are saved only at this class's next write to that key.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import nordarex.com.pay_lib.NordaRex_CreditCardSharedDetails;

import io.paperdb.Book;
import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NordaRex_FamilyProfilePersistance {

    private static NordaRex_FamilyProfilePersistance instance;

    private Book sharedCardsBook;

    private List<NordaRex_CreditCardSharedDetails> sharedCards;

    /**
     * Stored under the "mySharedCards" key and changed only by addNewMySharedCard and
     * removeMySharedCard.
     */
    private List<NordaRex_CreditCardSharedDetails> mySharedCards;

    /**
     * Holds full card-detail objects and is stored under the "pendingSharedCards" key.
     */
    private List<NordaRex_CreditCardSharedDetails> pendingSharedCardsId;

    /**
     * Read with a fresh empty details object as the default, so before any set it is not null.
     */
    private NordaRex_CreditCardSharedDetails sharedCardInEditMode;


    /**
     * Paper must already be initialised with a context when this first runs, because every list is
     * read here.
     */
    private NordaRex_FamilyProfilePersistance() {
        sharedCardsBook = Paper.book();
        sharedCards = sharedCardsBook.read("sharedCards", new ArrayList<NordaRex_CreditCardSharedDetails>());
        mySharedCards = sharedCardsBook.read("mySharedCards", new ArrayList<NordaRex_CreditCardSharedDetails>());
        pendingSharedCardsId = sharedCardsBook.read("pendingSharedCards", new ArrayList<NordaRex_CreditCardSharedDetails>());
        sharedCardInEditMode = sharedCardsBook.read("sharedCardInEditMode", new NordaRex_CreditCardSharedDetails());
    }

    public static NordaRex_FamilyProfilePersistance getInstance() {
        if (instance == null)
            instance = new NordaRex_FamilyProfilePersistance();
        return instance;
    }

    public void addNewSharedCard(NordaRex_CreditCardSharedDetails cardDetails) {
        sharedCards.add(cardDetails);
        sharedCardsBook.write("sharedCards", sharedCards);
    }

    public void removeSharedCard(NordaRex_CreditCardSharedDetails cardDetails) {
        // Matches by card id and customer id, ignoring case, rather than by object identity. When
        // nothing matches, remove(null) leaves a list without null entries unchanged, but the list
        // is still rewritten.
        sharedCards.remove(findCardInList(cardDetails, sharedCards));
        sharedCardsBook.write("sharedCards", sharedCards);
    }

    /**
     * Removes every entry for that card regardless of customer; a card shared with three customers
     * loses all three entries.
     */
    public void removeSharedCardsByCardId(String creditCardId) {
        Iterator<NordaRex_CreditCardSharedDetails> iterator = sharedCards.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getCardId().equalsIgnoreCase(creditCardId)) {
                iterator.remove();
            }
        }
        sharedCardsBook.write("sharedCards", sharedCards);
    }

    public List<NordaRex_CreditCardSharedDetails> getSharedCards() {
        return sharedCards;
    }

    public void addNewPendingSharedCard(NordaRex_CreditCardSharedDetails cardDetails) {
        pendingSharedCardsId.add(cardDetails);
        sharedCardsBook.write("pendingSharedCards", pendingSharedCardsId);
    }

    public void removePendingSharedCard(NordaRex_CreditCardSharedDetails ccDetails) {
        pendingSharedCardsId.remove(findCardInList(ccDetails, pendingSharedCardsId));
        sharedCardsBook.write("pendingSharedCards", pendingSharedCardsId);
    }

    /**
     * Returns the first entry whose card id and customer id both equal the given ones ignoring
     * case, or null if there is none.
     */
    private NordaRex_CreditCardSharedDetails findCardInList(NordaRex_CreditCardSharedDetails cardDetails, List<NordaRex_CreditCardSharedDetails> list) {
        for (NordaRex_CreditCardSharedDetails details : list) {
            if (details.getCardId().equalsIgnoreCase(cardDetails.getCardId()) && details.getCustomerId().equalsIgnoreCase(cardDetails.getCustomerId())) {
                return details;
            }
        }
        return null;
    }

    public List<NordaRex_CreditCardSharedDetails> getPendingSharedCards() {
        return pendingSharedCardsId;
    }

    /**
     * Clears shared and pending cards only; mySharedCards and the edit-mode card are kept. New
     * list objects replace the old ones, so lists taken earlier from the getters become detached.
     */
    public void clearSharedCards () {
        sharedCards = new ArrayList<>();
        sharedCardsBook.write("sharedCards", sharedCards);
        pendingSharedCardsId = new ArrayList<>();
        sharedCardsBook.write("pendingSharedCards", pendingSharedCardsId);
    }

    public void addNewMySharedCard(NordaRex_CreditCardSharedDetails cardDetails) {
        mySharedCards.add(cardDetails);
        sharedCardsBook.write("mySharedCards", mySharedCards);
    }
    public void removeMySharedCard(NordaRex_CreditCardSharedDetails cardDetails) {
        // Unlike removeSharedCard, this relies on List.remove(Object), which means the details
        // class's equals method decides the match.
        mySharedCards.remove(cardDetails);
        sharedCardsBook.write("mySharedCards", mySharedCards);
    }

    public List<NordaRex_CreditCardSharedDetails> getMySharedCards() {
        return mySharedCards;
    }

    public NordaRex_CreditCardSharedDetails getSharedCardInEditMode() {
        return sharedCardInEditMode;
    }

    public void setSharedCardInEditMode(NordaRex_CreditCardSharedDetails sharedCardInEditMode) {
        this.sharedCardInEditMode = sharedCardInEditMode;
        sharedCardsBook.write("sharedCardInEditMode", this.sharedCardInEditMode);
    }

}
