package nordarex.com.pay_lib;

import java.util.ArrayList;

/**
 * The card brands a payment accepts, as brand ids: 1 Visa, 2 MasterCard, 3 Diners, 4 Elo,
 * 5 American Express, 6 Discover, 7 Aura, 8 JCB, 9 Hipercard, 10 Maestro, 11 NordaRex, 12 Ticket.
 * The app defines the global list with setup().accepts...().define(); create() gives a list for
 * one payment only.
 */
public class NordaRex_AcceptedCards {

    private static NordaRex_AcceptedCards instance;

    private final ArrayList<Integer> acceptedCards;

    private NordaRex_AcceptedCards(ArrayList<Integer> acceptedCards) {
        this.acceptedCards = acceptedCards;
    }

    /**
     * The list set by define(); before that, a list that accepts no brand.
     */
    public static NordaRex_AcceptedCards getInstance() {
        if (instance == null) {
            instance = new NordaRex_AcceptedCards(new ArrayList<Integer>());
        }
        return instance;
    }

    public static NordaRex_AcceptedCardsBuilder setup() {
        return new NordaRex_AcceptedCardsBuilder();
    }

    public ArrayList<Integer> getAcceptedCards() {
        return acceptedCards;
    }

    public boolean listContains(byte brandId) {
        return acceptedCards.contains((int) brandId);
    }

    public static class NordaRex_AcceptedCardsBuilder {

        private final ArrayList<Integer> brandIds = new ArrayList<>();

        private NordaRex_AcceptedCardsBuilder accepts(int brandId) {
            if (!brandIds.contains(brandId)) {
                brandIds.add(brandId);
            }
            return this;
        }

        public NordaRex_AcceptedCardsBuilder acceptsVisa() {
            return accepts(1);
        }

        public NordaRex_AcceptedCardsBuilder acceptsMasterCard() {
            return accepts(2);
        }

        public NordaRex_AcceptedCardsBuilder acceptsDiners() {
            return accepts(3);
        }

        public NordaRex_AcceptedCardsBuilder acceptsElo() {
            return accepts(4);
        }

        public NordaRex_AcceptedCardsBuilder acceptsAmericanExpress() {
            return accepts(5);
        }

        public NordaRex_AcceptedCardsBuilder acceptsDiscover() {
            return accepts(6);
        }

        public NordaRex_AcceptedCardsBuilder acceptsAura() {
            return accepts(7);
        }

        public NordaRex_AcceptedCardsBuilder acceptsJCB() {
            return accepts(8);
        }

        public NordaRex_AcceptedCardsBuilder acceptsHyperCard() {
            return accepts(9);
        }

        public NordaRex_AcceptedCardsBuilder acceptsMaestro() {
            return accepts(10);
        }

        public NordaRex_AcceptedCardsBuilder acceptsNordaRex() {
            return accepts(11);
        }

        public NordaRex_AcceptedCardsBuilder acceptsTicket() {
            return accepts(12);
        }

        public NordaRex_AcceptedCards create() {
            return new NordaRex_AcceptedCards(new ArrayList<>(brandIds));
        }

        /**
         * Makes this list the one getInstance returns. Needs no storage, so it may run before
         * NordaRexPayment.initLib.
         */
        public void define() {
            instance = create();
        }
    }
}
