/*
 * Declares one no-argument operation, flipCard, for implementers to provide.
 */
package nordarex.com.pay_lib.onboarding.interfaces;

public interface NordaRex_CardAnimation {

    void flipCard();
}
