package nordarex.com.pay_lib;

/**
 * Ids of the data-binding variables of the onboarding layouts, as the data-binding build step
 * generates them. 0 stands for "all properties".
 */
public class BR {
    public static final int _all = 0;
    public static final int viewModel = 1;
    public static final int viewmodel = 2;
}
