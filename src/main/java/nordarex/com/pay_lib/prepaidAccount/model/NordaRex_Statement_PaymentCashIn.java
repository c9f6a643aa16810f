/*
 * Cash-in statement record holding an id, an int fee, an int status and the
 * NordaRex_Statement_Payment it belongs to, with accessors for each. Parcel writes and reads run
 * id, fee, nested payment, then status, so the payment's own fields sit in the middle of the
 * stream.
 */
package nordarex.com.pay_lib.prepaidAccount.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Cash-in record that wraps a NordaRex_Statement_Payment. createdAt is not parcelled, so it is null
 * after unparceling.
 */
public class NordaRex_Statement_PaymentCashIn implements Parcelable {

  private String paymentCashInId;

  private int feeAmount;


  private int status;

  private Date createdAt;

  private NordaRex_Statement_Payment payment;


  /**
   * Status is read after the nested payment, matching writeToParcel. The payment's reader must
   * consume exactly its own fields first, or status is taken from the wrong position.
   */
  protected NordaRex_Statement_PaymentCashIn(Parcel in) {
    paymentCashInId = in.readString();
    feeAmount = in.readInt();
    // A null payment written by writeToParcel reads back as null here.
    payment = in.readParcelable(NordaRex_Statement_Payment.class.getClassLoader());
    status = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(paymentCashInId);
    dest.writeInt(feeAmount);
    dest.writeParcelable(payment, flags);
    // Must remain the last write, because the constructor reads status only after unpacking the
    // payment.
    dest.writeInt(status);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<NordaRex_Statement_PaymentCashIn> CREATOR = new Creator<NordaRex_Statement_PaymentCashIn>() {
    @Override
    public NordaRex_Statement_PaymentCashIn createFromParcel(Parcel in) {
      return new NordaRex_Statement_PaymentCashIn(in);
    }

    @Override
    public NordaRex_Statement_PaymentCashIn[] newArray(int size) {
      return new NordaRex_Statement_PaymentCashIn[size];
    }
  };

  public String getPaymentCashInId() {
    return paymentCashInId;
  }

  public void setPaymentCashInId(String paymentCashInId) {
    this.paymentCashInId = paymentCashInId;
  }

  public NordaRex_Statement_Payment getPayment() {
    return payment;
  }

  public void setPayment(NordaRex_Statement_Payment payment) {
    this.payment = payment;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }



  public int getFeeAmount() {
    return feeAmount;
  }

  public void setFeeAmount(int feeAmount) {
    this.feeAmount = feeAmount;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }
}
