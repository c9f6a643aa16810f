package nordarex.com.pay_lib.utils;

/**
 * Values sent with the requests of the clients NordaRex_SystemUtils builds.
 */
public class RetrofitUtil {

    /**
     * Set through NordaRexPayment.setPlataform; null sends no platform.
     */
    public static String plataformId;
}
