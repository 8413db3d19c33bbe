package api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a tenant's numerics list. The app reads none of its values; it only carries the
 * entries along when a Tenant is parcelled.
 */
public class Numerics implements Parcelable {

    public Numerics() {
    }

    protected Numerics(Parcel in) {
    }

    public static final Creator<Numerics> CREATOR = new Creator<Numerics>() {
        @Override
        public Numerics createFromParcel(Parcel in) {
            return new Numerics(in);
        }

        @Override
        public Numerics[] newArray(int size) {
            return new Numerics[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
