/*
 * Passes a user, with nested organization, tenant, terminals and cloud rooms, between components
 * as a Parcelable. The parcel constructor and writeToParcel keep one fixed order: eleven strings,
 * two booleans as bytes, two nested parcelables, then two typed lists read back through
 * Terminal.CREATOR and CloudRoom.CREATOR. Any added field must be written and read at the same
 * position, or every later field is read from the wrong bytes. id, name, onlineStatus, star and
 * terminals have setters, so those can change on a user already held.
 */
package api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A VMS user as the associated/getUser, im/getUserInfoByLoginName and login answers carry it.
 * onlineStatus is the IM status "0".."4" as a string; star is client-side (the user is in the
 * star list).
 */
public class User implements Parcelable {
    private String id;
    private String loginId;
    private String loginName;
    private String name;
    private String email;
    private String mobilephone;
    private String contactPhone;
    private String orgId;
    private String userCode;
    private String photoPath;
    private String onlineStatus;
    private boolean ciscoEmeeting;
    private boolean star;
    private Organization organization;
    private Tenant tenant;
    private List<Terminal> terminals;
    private List<CloudRoom> cloudRooms;

    public User() {
    }

    /**
     * Reads in the order writeToParcel writes; subclasses read their own fields after this.
     */
    protected User(Parcel in) {
        id = in.readString();
        loginId = in.readString();
        loginName = in.readString();
        name = in.readString();
        email = in.readString();
        mobilephone = in.readString();
        contactPhone = in.readString();
        orgId = in.readString();
        userCode = in.readString();
        photoPath = in.readString();
        onlineStatus = in.readString();
        // Booleans travel as one byte each, 1 for true and 0 for false, in this order:
        // ciscoEmeeting, then star.
        ciscoEmeeting = in.readByte() != 0;
        star = in.readByte() != 0;
        // organization and tenant are read with their own class loaders and come back null when
        // null was written.
        organization = in.readParcelable(Organization.class.getClassLoader());
        tenant = in.readParcelable(Tenant.class.getClassLoader());
        terminals = in.createTypedArrayList(Terminal.CREATOR);
        // Each cloud room is rebuilt through CloudRoom.CREATOR, carrying its own terminals and
        // bookings with it.
        cloudRooms = in.createTypedArrayList(CloudRoom.CREATOR);
    }

    /**
     * Always rebuilds a plain User; a subclass needs its own CREATOR to survive a parcel as
     * itself.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(loginId);
        dest.writeString(loginName);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(mobilephone);
        dest.writeString(contactPhone);
        dest.writeString(orgId);
        dest.writeString(userCode);
        dest.writeString(photoPath);
        dest.writeString(onlineStatus);
        dest.writeByte((byte) (ciscoEmeeting ? 1 : 0));
        // star is client-side yet still written, so the mark survives passing the user to another
        // component.
        dest.writeByte((byte) (star ? 1 : 0));
        dest.writeParcelable(organization, flags);
        dest.writeParcelable(tenant, flags);
        dest.writeTypedList(terminals);
        dest.writeTypedList(cloudRooms);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLoginId() {
        return loginId;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public String getMobilephone() {
        return mobilephone;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public String getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(String onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public boolean isCiscoEmeeting() {
        return ciscoEmeeting;
    }

    public boolean isStar() {
        return star;
    }

    public void setStar(boolean star) {
        this.star = star;
    }

    public Organization getOrganization() {
        return organization;
    }

    public Tenant getTenant() {
        return tenant;
    }

    /**
     * Returns the held list itself; changes through it change this user.
     */
    public List<Terminal> getTerminals() {
        return terminals;
    }

    /**
     * Replaces the reference without copying, so later changes to the caller's list show up here.
     */
    public void setTerminals(List<Terminal> terminals) {
        this.terminals = terminals;
    }

    public List<CloudRoom> getCloudRooms() {
        return cloudRooms;
    }
}
