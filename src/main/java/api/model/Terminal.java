/*
 * Passes a terminal as a Parcelable of four strings, written and read back in the same order:
 * name, type, status, callnumber. The two-argument constructor leaves type and callnumber null,
 * and setStatus lets the online state change in place.
 */
package api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A terminal bound to a user or a cloud room. type is "10" iOS, "20" Android, "30" web, "70" PC;
 * status is "1" when online, as a string.
 */
public class Terminal implements Parcelable {
    private String name;
    private String type;
    private String status;
    private String callnumber;

    public Terminal() {
    }

    public Terminal(String name, String status) {
        this.name = name;
        this.status = status;
    }

    protected Terminal(Parcel in) {
        name = in.readString();
        type = in.readString();
        status = in.readString();
        callnumber = in.readString();
    }

    public static final Creator<Terminal> CREATOR = new Creator<Terminal>() {
        @Override
        public Terminal createFromParcel(Parcel in) {
            return new Terminal(in);
        }

        @Override
        public Terminal[] newArray(int size) {
            return new Terminal[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Status is a string, so an online check compares text with equals, not a number.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getCallnumber() {
        return callnumber;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(status);
        dest.writeString(callnumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
