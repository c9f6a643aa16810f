/*
 * Wraps the dependent name attached to a statement payment and parcels it as a single string.
 * NordaRex_Statement_Payment writes and reads it as a nested Parcelable.
 */
package nordarex.com.pay_lib.prepaidAccount.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NordaRex_Statement_FamilyProfileInfo implements Parcelable {

  private String dependentName;


  /**
   * Protected, so outside this package and its subclasses an instance only comes from CREATOR.
   */
  protected NordaRex_Statement_FamilyProfileInfo(Parcel in) {
    dependentName = in.readString();
  }

  public static final Creator<NordaRex_Statement_FamilyProfileInfo> CREATOR = new Creator<NordaRex_Statement_FamilyProfileInfo>() {
    @Override
    public NordaRex_Statement_FamilyProfileInfo createFromParcel(Parcel in) {
      return new NordaRex_Statement_FamilyProfileInfo(in);
    }

    @Override
    public NordaRex_Statement_FamilyProfileInfo[] newArray(int size) {
      return new NordaRex_Statement_FamilyProfileInfo[size];
    }
  };

  public String getDependentName() {
    return dependentName;
  }

  public void setDependentName(String dependentName) {
    this.dependentName = dependentName;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // A null name is written as a null string and read back as null by the constructor.
    dest.writeString(dependentName);
  }


}
