package nordarex.com.pay_lib.core;

/**
 *
 * Is the representation of the states to the new user. Use it wisely at
 * the wizard
 */
public enum NordaRex_UserState {
    /**
     * Declaration order fixes the ordinal() values, so reordering changes any stored or compared
     * ordinals.
     */
    ON_LOGIN,
    ON_CREATION,
    LOGGED
}
