/*
 * Cloud room entry with a three-state selection flag. It travels through Android Parcels, writing
 * the parent CloudRoom fields first and then one flag byte, and it prints itself as JSON through
 * JsonUtils.
 */
package com.alvoria.phone.model;

import android.os.Parcel;
import android.os.Parcelable;

import api.model.CloudRoom;
import api.model.UserInvite;

import com.mideto.base.json.JsonUtils;

public class CloudRoomSelector extends CloudRoom implements Parcelable {
   /**
    * Boxed so a room can be selected, unselected or undecided (null); the no-arg constructor
    * leaves it null.
    */
   private Boolean selected;

   public CloudRoomSelector() {
   }

   public CloudRoomSelector(boolean selected) {
      this.selected = selected;
   }

   public CloudRoomSelector(boolean selected, String id, String name) {
      this.selected = selected;
      setId(id);
      setName(name);
   }

   /**
    * Must read in the order writeToParcel writes: parent fields first, then the single flag byte.
    */
   protected CloudRoomSelector(Parcel in) {
      super(in);
      byte tmpSelected = in.readByte();
      // Byte 0 maps back to null, 1 to true, and any other value to false.
      selected = tmpSelected == 0 ? null : tmpSelected == 1;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      // Encodes null as 0, true as 1 and false as 2, so all three states survive the round trip.
      dest.writeByte((byte) (selected == null ? 0 : selected ? 1 : 2));
   }

   @Override
   public int describeContents() {
      return 0;
   }

   public static final Creator<CloudRoomSelector> CREATOR = new Creator<CloudRoomSelector>() {
      @Override
      public CloudRoomSelector createFromParcel(Parcel in) {
         return new CloudRoomSelector(in);
      }

      @Override
      public CloudRoomSelector[] newArray(int size) {
         return new CloudRoomSelector[size];
      }
   };

   public Boolean isSelected() {
      return selected;
   }

   public void setSelected(Boolean selected) {
      this.selected = selected;
   }

   @Override
   public String toString() {
      return JsonUtils.toJson(this);
   }

   /**
    * Marks this room selected, copies id and name from the invite onto this same object, and
    * returns it so calls can chain.
    */
   public CloudRoomSelector wrapUserInvite(UserInvite inviteInfo) {
      setSelected(true);
      setId(inviteInfo.getId());
      setName(inviteInfo.getName());
      return this;
   }
}
