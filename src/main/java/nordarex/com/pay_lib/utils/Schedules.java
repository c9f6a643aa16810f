/*
 * Holds one start and end time pair and makes it Parcelable, so it can travel inside Intents and
 * Bundles.
 */
package nordarex.com.pay_lib.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A time window of a shared card, as "HH:mm:ss" start and end.
 */
public class Schedules implements Parcelable {

    private String start;
    private String end;

    public Schedules(String start, String end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Reads in the same order writeToParcel writes; changing one order without the other would
     * swap start and end.
     */
    protected Schedules(Parcel in) {
        start = in.readString();
        end = in.readString();
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(start);
        dest.writeString(end);
    }

    /**
     * Android rebuilds instances from a Parcel through this field, so it must stay public, static
     * and named CREATOR.
     */
    public static final Creator<Schedules> CREATOR = new Creator<Schedules>() {
        @Override
        public Schedules createFromParcel(Parcel in) {
            return new Schedules(in);
        }

        @Override
        public Schedules[] newArray(int size) {
            return new Schedules[size];
        }
    };
}
