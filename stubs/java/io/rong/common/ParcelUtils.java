// Stand-in for the RongCloud IM SDK's parcel helpers (the IM SDK is not served): writes and reads
// back a nullable String in a Parcel.
package io.rong.common;

import android.os.Parcel;

public final class ParcelUtils {

    private ParcelUtils() {
    }

    public static void writeToParcel(Parcel out, String value) {
        out.writeString(value);
    }

    public static String readFromParcel(Parcel in) {
        return in.readString();
    }
}
