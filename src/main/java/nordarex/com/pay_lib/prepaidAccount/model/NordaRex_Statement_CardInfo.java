package nordarex.com.pay_lib.prepaidAccount.model;

/**
 * Card used by a statement payment, read by Gson from the payment's "cardInfo" object.
 */
public class NordaRex_Statement_CardInfo {

  private String cardId;

  private int brandId;

  private String lastDigits;

  public String getCardId() {
    return cardId;
  }

  public int getBrandId() {
    return brandId;
  }

  public String getLastDigits() {
    return lastDigits;
  }
}
