package nordarex.com.pay_lib.prepaidAccount.model;

/**
 * Merchant of a statement payment, read by Gson from the payment's "merchantInfo" object.
 */
public class NordaRex_Statement_MerchantInfo {

  private String name;

  private String streetAddress;

  private String city;

  private String state;

  public String getName() {
    return name;
  }

  public String getStreetAddress() {
    return streetAddress;
  }

  public String getCity() {
    return city;
  }

  public String getState() {
    return state;
  }
}
