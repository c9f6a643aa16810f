/*
 * Pairs a type string with up to six optional sub-records (withdrawal, deposit, p2p transfer,
 * payment, cash-in and cashback), each filled through its setter. Only type goes through a Parcel:
 * writeToParcel writes it and the Parcel constructor reads it back. An unparcelled copy therefore
 * carries type and leaves every sub-record null.
 */
package nordarex.com.pay_lib.prepaidAccount.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NordaRex_Statement implements Parcelable {

  /**
   * Set freely through setType; nothing here checks it against which sub-record is filled.
   */
  private String type;
  private NordaRex_Statement_Withdrawal withdrawal;
  private NordaRex_Statement_Deposit deposit;

  private NordaRex_Statement_P2pTransfer p2pTransfer;
  private NordaRex_Statement_Payment payment;
  private NordaRex_Statement_PaymentCashIn paymentCashIn;
  private NordaRex_Statement_Cashback cashback;


  /**
   * Leaves every field null, for callers that build the entry through setters.
   */
  public NordaRex_Statement() {
  }

  protected NordaRex_Statement(Parcel in) {
    this.type = in.readString();
  }

  public static final Creator<NordaRex_Statement> CREATOR = new Creator<NordaRex_Statement>() {
    @Override
    public NordaRex_Statement createFromParcel(Parcel in) {
      return new NordaRex_Statement(in);
    }

    @Override
    public NordaRex_Statement[] newArray(int size) {
      return new NordaRex_Statement[size];
    }
  };

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public NordaRex_Statement_Withdrawal getWithdrawal() {
    return withdrawal;
  }

  public void setWithdrawal(NordaRex_Statement_Withdrawal withdrawal) {
    this.withdrawal = withdrawal;
  }

  public NordaRex_Statement_Deposit getDeposit() {
    return deposit;
  }

  public void setDeposit(NordaRex_Statement_Deposit deposit) {
    this.deposit = deposit;
  }

  public NordaRex_Statement_P2pTransfer getP2pTransfer() {
    return p2pTransfer;
  }

  public void setP2pTransfer(NordaRex_Statement_P2pTransfer p2pTransfer) {
    this.p2pTransfer = p2pTransfer;
  }

  public NordaRex_Statement_Payment getPayment() {
    return payment;
  }

  public void setPayment(NordaRex_Statement_Payment payment) {
    this.payment = payment;
  }

  public NordaRex_Statement_PaymentCashIn getPaymentCashIn() {
    return paymentCashIn;
  }

  public void setPaymentCashIn(NordaRex_Statement_PaymentCashIn paymentCashIn) {
    this.paymentCashIn = paymentCashIn;
  }

  public NordaRex_Statement_Cashback getCashback() {
    return cashback;
  }

  public void setCashback(NordaRex_Statement_Cashback cashback) {
    this.cashback = cashback;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Must stay in step with the Parcel constructor, which reads exactly one string.
    dest.writeString(this.type);
  }
}
