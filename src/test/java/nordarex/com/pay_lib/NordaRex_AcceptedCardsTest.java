/*
 * Checks the accepted-card list built by the setup builder. `define()` stores the list as the
 * shared instance, which then says whether a card number's brand id is accepted. `create()` builds
 * a list without touching the stored one.
 */
package nordarex.com.pay_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NordaRex_AcceptedCardsTest {

    @Test
    public void definedBrandsMatchTheBrandIdsOfCardNumbers() {
        // Visa is named twice, yet the expected list holds three ids, so repeating a brand adds no
        // second entry.
        NordaRex_AcceptedCards.setup().acceptsVisa().acceptsElo().acceptsHyperCard().acceptsVisa().define();
        NordaRex_AcceptedCards accepted = NordaRex_AcceptedCards.getInstance();
        assertEquals(Arrays.asList(1, 4, 9), accepted.getAcceptedCards());
        assertTrue(accepted.listContains(NordaRex_CreditCardManager.getCardBrandID("4111 1111 1111 1111")));
        assertTrue(accepted.listContains(NordaRex_CreditCardManager.getCardBrandID("6362970000457013")));
        assertTrue(accepted.listContains(NordaRex_CreditCardManager.getCardBrandID("3841001111222233")));
        // No accepts call named this fifteen-digit number's brand, so `listContains` has to answer
        // false for it.
        assertFalse(accepted.listContains(NordaRex_CreditCardManager.getCardBrandID("378282246310005")));

        // A list created for one payment leaves the defined one as it is.
        NordaRex_AcceptedCards.setup().acceptsAmericanExpress().create();
        assertEquals(Arrays.asList(1, 4, 9), NordaRex_AcceptedCards.getInstance().getAcceptedCards());
    }
}
