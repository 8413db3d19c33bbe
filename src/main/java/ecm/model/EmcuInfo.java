package ecm.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The EMCU (conference media server) a call or login points at: its REST address and the account
 * to authenticate with. password arrives encrypted (CryptoUtil).
 */
public class EmcuInfo implements Parcelable {
    private String domain;
    private String userId;
    private String password;

    public EmcuInfo() {
    }

    protected EmcuInfo(Parcel in) {
        domain = in.readString();
        userId = in.readString();
        password = in.readString();
    }

    public static final Creator<EmcuInfo> CREATOR = new Creator<EmcuInfo>() {
        @Override
        public EmcuInfo createFromParcel(Parcel in) {
            return new EmcuInfo(in);
        }

        @Override
        public EmcuInfo[] newArray(int size) {
            return new EmcuInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(domain);
        dest.writeString(userId);
        dest.writeString(password);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDomain() {
        return domain;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }
}
