/*
 * Describes one statement payment: ids, an int amount, payment mode and status, two dates, a
 * reason message, and nested merchant, card, slip and family-profile records. The parcel carries
 * seven of these fields: paymentId, amount, paymentMode, status and reasonMessage, then
 * paymentSlipData and familyProfileInfo as nested Parcelables. createdAt, paidAt, merchantInfo and
 * cardInfo are not written, so they come back null after a round trip.
 * NordaRex_Statement_PaymentCashIn nests this class inside its own Parcel stream.
 */
package nordarex.com.pay_lib.prepaidAccount.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class NordaRex_Statement_Payment implements Parcelable {

  private String paymentId;

  /**
   * Kept as the int given, with no unit or sign rule applied here.
   */
  private int amount;

  private int paymentMode;

  private int status;

  private Date createdAt;

  private Date paidAt;

  private NordaRex_Statement_MerchantInfo merchantInfo;

  private NordaRex_Statement_CardInfo cardInfo;

  private NordaRex_Statement_PaymentSlipData paymentSlipData;

  private NordaRex_Statement_FamilyProfileInfo familyProfileInfo;

  private String reasonMessage;


  /**
   * Reads in the exact order writeToParcel writes. Moving one line in either method without the
   * other would shift every later value.
   */
  protected NordaRex_Statement_Payment(Parcel in) {
    paymentId = in.readString();
    amount = in.readInt();
    paymentMode = in.readInt();
    status = in.readInt();
    reasonMessage = in.readString();
    // readParcelable uses the nested class's loader to find its CREATOR, and a null written by
    // writeParcelable comes back as null.
    paymentSlipData = in.readParcelable(NordaRex_Statement_PaymentSlipData.class.getClassLoader());
    familyProfileInfo = in.readParcelable(NordaRex_Statement_FamilyProfileInfo.class.getClassLoader());
  }

  public static final Creator<NordaRex_Statement_Payment> CREATOR = new Creator<NordaRex_Statement_Payment>() {
    @Override
    public NordaRex_Statement_Payment createFromParcel(Parcel in) {
      return new NordaRex_Statement_Payment(in);
    }

    @Override
    public NordaRex_Statement_Payment[] newArray(int size) {
      return new NordaRex_Statement_Payment[size];
    }
  };

  public String getPaymentId() {
    return paymentId;
  }

  public void setPaymentId(String paymentId) {
    this.paymentId = paymentId;
  }

  public int getAmount() {
    return amount;
  }

  public void setAmount(int amount) {
    this.amount = amount;
  }

  public int getPaymentMode() {
    return paymentMode;
  }

  public void setPaymentMode(int paymentMode) {
    this.paymentMode = paymentMode;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }

  public Date getPaidAt() {
    return paidAt;
  }

  public void setPaidAt(Date paidAt) {
    this.paidAt = paidAt;
  }

  public NordaRex_Statement_MerchantInfo getMerchantInfo() {
    return merchantInfo;
  }

  public void setMerchantInfo(NordaRex_Statement_MerchantInfo merchantInfo) {
    this.merchantInfo = merchantInfo;
  }

  public NordaRex_Statement_CardInfo getCardInfo() {
    return cardInfo;
  }

  public void setCardInfo(NordaRex_Statement_CardInfo cardInfo) {
    this.cardInfo = cardInfo;
  }

  public NordaRex_Statement_PaymentSlipData getPaymentSlipData() {
    return paymentSlipData;
  }

  public void setPaymentSlipData(NordaRex_Statement_PaymentSlipData paymentSlipData) {
    this.paymentSlipData = paymentSlipData;
  }

  public NordaRex_Statement_FamilyProfileInfo getFamilyProfileInfo() {
    return familyProfileInfo;
  }

  public void setFamilyProfileInfo(NordaRex_Statement_FamilyProfileInfo familyProfileInfo) {
    this.familyProfileInfo = familyProfileInfo;
  }

  public String getReasonMessage() {
    return reasonMessage;
  }

  public void setReasonMessage(String reasonMessage) {
    this.reasonMessage = reasonMessage;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Strings and ints go first, then the two nested objects; writeParcelable puts each one's
    // class name ahead of its own fields.
    dest.writeString(paymentId);
    dest.writeInt(amount);
    dest.writeInt(paymentMode);
    dest.writeInt(status);
    dest.writeString(reasonMessage);
    // flags are passed on unchanged to the nested writers.
    dest.writeParcelable(paymentSlipData, flags);
    dest.writeParcelable(familyProfileInfo, flags);
  }
}
