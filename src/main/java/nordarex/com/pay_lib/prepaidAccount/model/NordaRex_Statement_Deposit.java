package nordarex.com.pay_lib.prepaidAccount.model;

import java.util.Date;

/**
 * Cash-deposit entry of a statement, read by Gson from the "deposit" object. Amounts are in
 * cents.
 */
public class NordaRex_Statement_Deposit {

  private String depositId;

  private int amount;

  private int feeAmount;

  private int status;

  private Date createdAt;

  public String getDepositId() {
    return depositId;
  }

  public int getAmount() {
    return amount;
  }

  public int getFeeAmount() {
    return feeAmount;
  }

  public int getStatus() {
    return status;
  }

  public Date getCreatedAt() {
    return createdAt;
  }
}
