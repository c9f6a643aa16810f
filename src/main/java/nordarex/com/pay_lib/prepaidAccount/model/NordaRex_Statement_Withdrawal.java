package nordarex.com.pay_lib.prepaidAccount.model;

import java.util.Date;

/**
 * Withdrawal entry of a statement, read by Gson from the "withdrawal" object. Amounts are in
 * cents.
 */
public class NordaRex_Statement_Withdrawal {

  private String withdrawalId;

  private int amount;

  private int feeAmount;

  private int status;

  private Date createdAt;

  public String getWithdrawalId() {
    return withdrawalId;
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
