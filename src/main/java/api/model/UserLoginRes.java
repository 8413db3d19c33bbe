/*
 * Carries a user login result, an expiredIn number, the acessToken and imToken strings and a User,
 * and moves it between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor handle the long, the two strings and the nested User in the same order.
 */
package api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserLoginRes implements Parcelable {
    /**
     * Parcelled with writeLong and readLong, so the full long range round-trips, unlike the int
     * field in TerminalLoginRes.
     */
    private long expiredIn;
    private String acessToken;
    private String imToken;
    private User user;

    protected UserLoginRes(Parcel in) {
        expiredIn = in.readLong();
        acessToken = in.readString();
        imToken = in.readString();
        // User's class loader lets readParcelable locate User's CREATOR; a null user written by
        // writeParcelable reads back as null.
        user = in.readParcelable(User.class.getClassLoader());
    }

    public static final Creator<UserLoginRes> CREATOR = new Creator<UserLoginRes>() {
        @Override
        public UserLoginRes createFromParcel(Parcel in) {
            return new UserLoginRes(in);
        }

        @Override
        public UserLoginRes[] newArray(int size) {
            return new UserLoginRes[size];
        }
    };

    public long getExpiredIn() {
        return expiredIn;
    }

    public void setExpiredIn(long expiredIn) {
        this.expiredIn = expiredIn;
    }

    public String getAcessToken() {
        return acessToken;
    }

    public void setAcessToken(String acessToken) {
        this.acessToken = acessToken;
    }

    public String getImToken() {
        return imToken;
    }

    public void setImToken(String imToken) {
        this.imToken = imToken;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(expiredIn);
        dest.writeString(acessToken);
        dest.writeString(imToken);
        dest.writeParcelable(user, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
