package api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A participant entry of a booked conference: ptType 1 is a user (ptId is the user id), 0 a cloud
 * room (id and name are the room's).
 */
public class UserInvite implements Parcelable {
    private String id;
    private String name;
    private String ptId;
    private int ptType;

    protected UserInvite(Parcel in) {
        id = in.readString();
        name = in.readString();
        ptId = in.readString();
        ptType = in.readInt();
    }

    public static final Creator<UserInvite> CREATOR = new Creator<UserInvite>() {
        @Override
        public UserInvite createFromParcel(Parcel in) {
            return new UserInvite(in);
        }

        @Override
        public UserInvite[] newArray(int size) {
            return new UserInvite[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPtId() {
        return ptId;
    }

    public int getPtType() {
        return ptType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(ptId);
        dest.writeInt(ptType);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
