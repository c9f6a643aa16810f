package nordarex.com.pay_lib.prepaidAccount.model;

import java.util.Date;

/**
 * Cashback entry of a statement, read by Gson from the "cashback" object. The amount is in
 * cents.
 */
public class NordaRex_Statement_Cashback {

  private String cashbackId;

  private String paymentId;

  private int amount;

  private int status;

  private Date createdAt;

  public String getCashbackId() {
    return cashbackId;
  }

  public String getPaymentId() {
    return paymentId;
  }

  public int getAmount() {
    return amount;
  }

  public int getStatus() {
    return status;
  }

  public Date getCreatedAt() {
    return createdAt;
  }
}
