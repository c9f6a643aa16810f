package nordarex.com.pay_lib;

import java.util.ArrayList;

/**
 * Class that defines a payment type configuration.
 */
public class NordaRex_PaymentType {

    /**
     * The enum type describing the type of the payment.
     */
    private TYPE paymentType;

    /**
     * The user's credit cards @see NordaRex_CreditCard
     */
    private ArrayList<NordaRex_CreditCard> ccList;

    public NordaRex_PaymentType (){
        ccList = new ArrayList<>();
    }

    /**
     * The enum {@link NordaRex_PaymentType#paymentType} for the payment type.
     */
    private enum TYPE {

        /**
         * When the payment is made by
         * {@link NordaRex_CreditCard}.
         */
        CREDIT_CARD,

        /**
         * When the payment is made by checking account.
         */
        CHECKING_ACCOUNT
    }


    public String getDefaultPaymentId(String customerId) {

        // For a checking account the literal "CHECKING_ACCOUNT" is returned instead of a card id;
        // otherwise the id comes from the card chosen by getDefaultCC.
        if (paymentType.equals(TYPE.CHECKING_ACCOUNT)) {
            return "CHECKING_ACCOUNT";
        } else {
            NordaRex_CreditCard defaultCC = getDefaultCC(customerId);
            return defaultCC != null ? defaultCC.getCreditCardId() : null;
        }
    }

    /**
     * Returns the default CC from the User payment types.
     *
     * @return creditCard
     *         The default creditCard.
     */
    public NordaRex_CreditCard getDefaultCC(String customerId) {
        // setCcList can store null, so the list is recreated empty before searching.
        if (ccList == null) {
            ccList = new ArrayList<>();
        }


        //procura o cartão de crédito default
        for (NordaRex_CreditCard cc : ccList){
            // A card flagged default wins at once, whatever its status.
            if (cc.isDefault()){
                return cc;
            }
        }

        // se o cartão padrão não for encontrado, procura o primeiro cartão ativo
        for(NordaRex_CreditCard cc : ccList) {

            //Verifica se o CC está ativo
            if (cc.getStatus() != 1) {
                // In the fallback search only cards with status 1 are considered, in list order.
                continue;
            }

            //verifica se o sharedDetails não é null e se o primeiro compartilhado é o provedor
            if (cc.getSharedDetails() != null && cc.getSharedDetails().size() > 0) {
                // A card whose first shared entry is the provider qualifies at once; otherwise it
                // qualifies only if customerId has a shared entry with status 1.
                if (cc.getSharedDetails().get(0).isProvider()) {
                    return cc;
                } else {
                    for (NordaRex_CreditCardSharedDetails shared : cc.getSharedDetails()) {
                        if (!(shared.getCustomerId().equals(customerId) && (shared.getStatus() == 1))) {
                            continue;
                        }
                        return cc;
                    }
                }
            } else {
                // A card with no shared details qualifies without any customer check.
                return cc;
            }
        }

        // Null when the list is empty or no card qualifies.
        return null;
    }


    /**
     * Clears the entire contents of the Credit Card list. */
    public void clearCardList() {
        if (ccList != null) {
            ccList.clear();
        }
    }


    /**
     * Returns the entire list of Credit Cards.
     * @return the list of Credit Cards
     */
    public ArrayList<NordaRex_CreditCard> getCreditCardList() {
        // This is the live list, not a copy.
        return ccList;
    }


    /**
     * Sets the entire list of Credit Cards in the NordaRex_PaymentType object. */

    public void setCcList(ArrayList<NordaRex_CreditCard> ccList) {
        // The given list itself is kept, so the caller's later changes show here.
        this.ccList = ccList;
    }

}
