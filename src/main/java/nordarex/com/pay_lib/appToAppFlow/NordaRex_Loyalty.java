/*
 * Parcelable record of a loyalty reference, holding a program id, campaign and coupon UUID strings
 * and a code, so it can travel in Intents or Bundles.
 */
package nordarex.com.pay_lib.appToAppFlow;

import android.os.Parcel;
import android.os.Parcelable;

public class NordaRex_Loyalty implements Parcelable {
  private int programId;
  private String campaignUUID;
  private String couponUUID;
  private String code;

  public NordaRex_Loyalty(int programId, String campaignUUID, String couponUUID, String code) {
    this.programId = programId;
    this.campaignUUID = campaignUUID;
    this.couponUUID = couponUUID;
    this.code = code;
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them: the int, then the campaign,
   * coupon and code strings. Changing one order without the other mixes up the strings.
   */
  protected NordaRex_Loyalty(Parcel in) {
    programId = in.readInt();
    campaignUUID = in.readString();
    couponUUID = in.readString();
    code = in.readString();
  }

  /**
   * Android uses this creator to rebuild instances and typed arrays from a Parcel.
   */
  public static final Creator<NordaRex_Loyalty> CREATOR = new Creator<NordaRex_Loyalty>() {
    @Override
    public NordaRex_Loyalty createFromParcel(Parcel in) {
      return new NordaRex_Loyalty(in);
    }

    @Override
    public NordaRex_Loyalty[] newArray(int size) {
      return new NordaRex_Loyalty[size];
    }
  };

  public int getProgramId() {
    return programId;
  }

  public void setProgramId(int programId) {
    this.programId = programId;
  }

  public String getCampaignUUID() {
    return campaignUUID;
  }

  public void setCampaignUUID(String campaignUUID) {
    this.campaignUUID = campaignUUID;
  }

  public String getCouponUUID() {
    return couponUUID;
  }

  public void setCouponUUID(String couponUUID) {
    this.couponUUID = couponUUID;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(programId);
    dest.writeString(campaignUUID);
    dest.writeString(couponUUID);
    dest.writeString(code);
  }
}
