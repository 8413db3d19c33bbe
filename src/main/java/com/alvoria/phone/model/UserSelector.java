/*
 * Extends User with two selection flags for pick lists and stays parcelable by appending those
 * flags after User's own parcel data. Reading back must consume fields in the order written: the
 * parent's first, then selected, then canUnSelect.
 */
package com.alvoria.phone.model;

import android.os.Parcel;
import android.os.Parcelable;

import api.model.User;
import api.model.UserInvite;

public class UserSelector extends User implements Parcelable {

    public UserSelector() {
    }

    protected UserSelector(Parcel in) {
        super(in);
        // Read order mirrors writeToParcel; swapping these two reads would swap the flags.
        selected = in.readByte() != 0;
        canUnSelect = in.readByte() != 0;
    }

    private boolean selected;

    /**
     * Defaults to true, so a plain new instance can be unselected unless told otherwise, while
     * selected starts false.
     */
    private boolean canUnSelect = true;

    /**
     * 是否已选择
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Returns this so calls chain, as in setSelected(true).setCanUnSelect(false).
     */
    public UserSelector setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    /**
     * 是否可取消选择
     */
    public boolean isCanUnSelect() {
        return canUnSelect;
    }

    public UserSelector setCanUnSelect(boolean canUnSelect) {
        this.canUnSelect = canUnSelect;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (this.selected ? 1 : 0));
        dest.writeByte((byte) (this.canUnSelect ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserSelector> CREATOR = new Creator<UserSelector>() {
        @Override
        public UserSelector createFromParcel(Parcel in) {
            return new UserSelector(in);
        }

        @Override
        public UserSelector[] newArray(int size) {
            return new UserSelector[size];
        }
    };

    /**
     * Copies only ptId into id plus the name and marks the entry selected; canUnSelect keeps its
     * default of true and other User fields stay unset.
     */
    public static UserSelector wrapUserInvite(UserInvite userInvite) {
        UserSelector userSelector = new UserSelector();
        userSelector.setId(userInvite.getPtId());
        userSelector.setName(userInvite.getName());
        userSelector.setSelected(true);
        return userSelector;
    }
}
