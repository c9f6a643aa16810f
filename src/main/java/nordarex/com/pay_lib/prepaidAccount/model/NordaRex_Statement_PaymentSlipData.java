/*
 * Payment slip details for a statement payment: an int id, plus uuid, bank, due date, bar code and
 * typeable line as strings. All six fields are parcelled, the int first and then the five strings,
 * so an unparcelled copy matches the original field by field. NordaRex_Statement_Payment nests it
 * as a Parcelable.
 */
package nordarex.com.pay_lib.prepaidAccount.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NordaRex_Statement_PaymentSlipData implements Parcelable {

  private int id;
  private String uuid;
  private String bank;

  /**
   * Kept as the raw string received; no date parsing happens in this class.
   */
  private String due_date;
  private String bar_code;
  private String typeable_line;


  /**
   * Must read the same sequence writeToParcel writes. Swapping two string reads would not throw;
   * it would silently swap their values.
   */
  protected NordaRex_Statement_PaymentSlipData(Parcel in) {
    id = in.readInt();
    uuid = in.readString();
    bank = in.readString();
    due_date = in.readString();
    bar_code = in.readString();
    typeable_line = in.readString();
  }

  public static final Creator<NordaRex_Statement_PaymentSlipData> CREATOR = new Creator<NordaRex_Statement_PaymentSlipData>() {
    @Override
    public NordaRex_Statement_PaymentSlipData createFromParcel(Parcel in) {
      return new NordaRex_Statement_PaymentSlipData(in);
    }

    @Override
    public NordaRex_Statement_PaymentSlipData[] newArray(int size) {
      return new NordaRex_Statement_PaymentSlipData[size];
    }
  };

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }


  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }


  public String getBank() {
    return bank;
  }

  public void setBank(String bank) {
    this.bank = bank;
  }

  public String getDue_date() {
    return due_date;
  }

  public void setDue_date(String due_date) {
    this.due_date = due_date;
  }

  public String getBar_code() {
    return bar_code;
  }

  public void setBar_code(String bar_code) {
    this.bar_code = bar_code;
  }

  public String getTypeable_line() {
    return typeable_line;
  }

  public void setTypeable_line(String typeable_line) {
    this.typeable_line = typeable_line;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Any null string is written as null and restored as null by the matching read.
    dest.writeInt(id);
    dest.writeString(uuid);
    dest.writeString(bank);
    dest.writeString(due_date);
    dest.writeString(bar_code);
    dest.writeString(typeable_line);
  }
}
