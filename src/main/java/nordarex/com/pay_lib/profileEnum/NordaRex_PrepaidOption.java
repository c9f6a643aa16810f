/*
 * Lists six prepaid operations, from balance to withdrawal.
 */
package nordarex.com.pay_lib.profileEnum;

public enum NordaRex_PrepaidOption {
    PrepaidOptionBalance,
    PrepaidOptionToken,
    PrepaidOptionTransfer,
    PrepaidOptionDeposit,
    PrepaidOptionPaymentSlip,
    PrepaidOptionWithdrawal
}
