/*
 * Lists eight profile option constants, from receipt to family.
 */
package nordarex.com.pay_lib.profileEnum;

public enum NordaRex_ProfileOptions {
    RECEIPT,
    SUBSCRIPTIONS,
    USERDATA,
    PAYMENTMETHODS,
    SETTINGS,
    HELP,
    ABOUT,
    FAMILY
}
