/*
 * Holds one card cash-in fee band as three ints (min, max and fee) and carries it across Android
 * Parcels. The only constructor reads from a Parcel, so instances come from CREATOR rather than
 * being built by hand.
 */
package nordarex.com.pay_lib.prepaidAccount.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NordaRex_CardCashInFees implements Parcelable {


  private int min;
  private int max;
  private int fee;


  /**
   * Reads min, max and fee in the same order writeToParcel writes them; if either side is
   * reordered, the values land in the wrong fields.
   */
  protected NordaRex_CardCashInFees(Parcel in) {
    min = in.readInt();
    max = in.readInt();
    fee = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(min);
    dest.writeInt(max);
    dest.writeInt(fee);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<NordaRex_CardCashInFees> CREATOR = new Creator<NordaRex_CardCashInFees>() {
    @Override
    public NordaRex_CardCashInFees createFromParcel(Parcel in) {
      return new NordaRex_CardCashInFees(in);
    }

    @Override
    public NordaRex_CardCashInFees[] newArray(int size) {
      return new NordaRex_CardCashInFees[size];
    }
  };

  public int getMin() {
    return min;
  }


  public int getMax() {
    return max;
  }


  public int getFee() {
    return fee;
  }
}
