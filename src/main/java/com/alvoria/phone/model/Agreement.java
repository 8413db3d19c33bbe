/*
 * Parcelable model of an agreement: its id, the isActive flag, the agreement type and the
 * agreement text in info. The Parcel constructor reads the fields in the order writeToParcel
 * writes them (long, int, string, string), so the two must change together. CREATOR is what the
 * framework calls to rebuild an instance from a Parcel.
 */
package com.alvoria.phone.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user or privacy agreement from /ecm/agreement/*: its type (the title shown), the HTML text,
 * and isActive 1 when it must be accepted.
 */
public class Agreement implements Parcelable {
    private long id;
    private int isActive;
    private String agreementType;
    private String info;

    public Agreement() {
    }

    /**
     * The read order must match writeToParcel exactly; a mismatch assigns values to the wrong
     * fields.
     */
    protected Agreement(Parcel in) {
        id = in.readLong();
        isActive = in.readInt();
        agreementType = in.readString();
        info = in.readString();
    }

    /**
     * The framework looks up this static field to unparcel agreements; newArray supplies typed
     * arrays.
     */
    public static final Creator<Agreement> CREATOR = new Creator<Agreement>() {
        @Override
        public Agreement createFromParcel(Parcel in) {
            return new Agreement(in);
        }

        @Override
        public Agreement[] newArray(int size) {
            return new Agreement[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(isActive);
        dest.writeString(agreementType);
        dest.writeString(info);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    public long getId() {
        return id;
    }

    public int getIsActive() {
        return isActive;
    }

    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }

    public String getAgreementType() {
        return agreementType;
    }

    public void setAgreementType(String agreementType) {
        this.agreementType = agreementType;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
