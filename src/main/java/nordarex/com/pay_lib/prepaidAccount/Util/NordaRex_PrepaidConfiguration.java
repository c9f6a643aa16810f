/*
 * Holds process-wide on/off flags for five floating-button options, read through a lazily created
 * singleton. The flags are static, so every instance sees the same values. Each constructor call
 * resets them to the defaults, with only payment slip off. setFabConfiguration overwrites all five
 * at once.
 */
package nordarex.com.pay_lib.prepaidAccount.Util;

public class NordaRex_PrepaidConfiguration {
    private static NordaRex_PrepaidConfiguration instance;
    private static Boolean fabTokenOptionEnabled;
    private static Boolean fabCashOutOptionEnabled;
    private static Boolean fabDepositOptionEnabled;
    private static Boolean fabPaymentSlipOptionEnabled;
    private static Boolean fabTransferOptionEnabled;

    /**
     * Public, so any new instance resets every static flag to the defaults, even after
     * setFabConfiguration.
     */
    public NordaRex_PrepaidConfiguration() {
        fabTokenOptionEnabled = true;
        fabCashOutOptionEnabled = true;
        fabDepositOptionEnabled = true;
        fabPaymentSlipOptionEnabled = false;
        fabTransferOptionEnabled = true;
    }

    /**
     * Lazy creation with no synchronisation. The first call applies the defaults.
     */
    public static NordaRex_PrepaidConfiguration getInstance(){
        if(instance == null){
            instance = new NordaRex_PrepaidConfiguration();
        }

        return instance;
    }

    /**
     * Boxed Booleans are stored as given, so a null argument makes its getter return null.
     */
    public void setFabConfiguration(Boolean fabTokenOptionEnabled, Boolean fabCashOutOptionEnabled,
                                    Boolean fabDepositOptionEnabled, Boolean fabPaymentSlipOptionEnabled, Boolean fabTransferOptionEnabled){
        NordaRex_PrepaidConfiguration.fabTokenOptionEnabled = fabTokenOptionEnabled;
        NordaRex_PrepaidConfiguration.fabCashOutOptionEnabled = fabCashOutOptionEnabled;
        NordaRex_PrepaidConfiguration.fabDepositOptionEnabled = fabDepositOptionEnabled;
        NordaRex_PrepaidConfiguration.fabPaymentSlipOptionEnabled = fabPaymentSlipOptionEnabled;
        NordaRex_PrepaidConfiguration.fabTransferOptionEnabled = fabTransferOptionEnabled;
    }

    public Boolean getFabTokenOptionEnabled() {
        return fabTokenOptionEnabled;
    }

    public Boolean getFabCashOutOptionEnabled() {
        return fabCashOutOptionEnabled;
    }

    public Boolean getFabDepositOptionEnabled() {
        return fabDepositOptionEnabled;
    }

    public Boolean getFabPaymentSlipOptionEnabled() {
        return fabPaymentSlipOptionEnabled;
    }

    public Boolean getFabTransferOptionEnabled() {
        return fabTransferOptionEnabled;
    }
}
