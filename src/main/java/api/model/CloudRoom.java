/*
 * Passes a cloud room between Android components as a Parcelable, together with its tenant, its
 * bound terminals and its bookings. The parcel constructor and writeToParcel must keep the same
 * field order: three strings, the tenant, then the terminal list and the busy list, each list read
 * back through its element type's CREATOR. BusyInfo pairs its own six fields the same way. Only id
 * and name have setters.
 */
package api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A cloud meeting room (an account meetings are booked on). busyInfo lists the bookings that
 * occupy it in the queried period; an empty or missing list means it is free.
 */
public class CloudRoom implements Parcelable {
    private String id;
    private String name;
    private String alias;
    private Tenant tenant;
    private List<Terminal> terminals;
    private List<BusyInfo> busyInfo;

    public CloudRoom() {
    }

    /**
     * Reads in the order writeToParcel writes; subclasses read their own fields after this.
     */
    protected CloudRoom(Parcel in) {
        id = in.readString();
        name = in.readString();
        alias = in.readString();
        // readParcelable uses Tenant's class loader; a null tenant written by writeParcelable
        // comes back as null.
        tenant = in.readParcelable(Tenant.class.getClassLoader());
        terminals = in.createTypedArrayList(Terminal.CREATOR);
        // createTypedArrayList gives null back when writeTypedList wrote a null list, so a missing
        // busy list stays null after the round trip instead of becoming empty; readers must treat
        // null and empty alike.
        busyInfo = in.createTypedArrayList(BusyInfo.CREATOR);
    }

    /**
     * Android rebuilds instances through this field, and it always builds a plain CloudRoom, so a
     * subclass needs its own CREATOR to come back as itself.
     */
    public static final Creator<CloudRoom> CREATOR = new Creator<CloudRoom>() {
        @Override
        public CloudRoom createFromParcel(Parcel in) {
            return new CloudRoom(in);
        }

        @Override
        public CloudRoom[] newArray(int size) {
            return new CloudRoom[size];
        }
    };

    /**
     * Order here must match the parcel constructor exactly; a field added in one place but not the
     * other shifts every later read onto the wrong bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(alias);
        dest.writeParcelable(tenant, flags);
        // writeTypedList writes the count (-1 for null) and then each Terminal through its own
        // writeToParcel.
        dest.writeTypedList(terminals);
        dest.writeTypedList(busyInfo);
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public List<Terminal> getTerminals() {
        return terminals;
    }

    /**
     * Returns the held list itself, so changes made through it change this room.
     */
    public List<BusyInfo> getBusyInfo() {
        return busyInfo;
    }

    /**
     * A booking that occupies the room: the meeting's title and times (epoch ms) and who booked it.
     */
    public static class BusyInfo implements Parcelable {
        private String description;
        private long startTime;
        private long endTime;
        private String userName;
        private String userEmail;
        private String userMobilephone;

        /**
         * The only constructor reads a parcel and there are no setters, so a booking's values
         * cannot change once read.
         */
        protected BusyInfo(Parcel in) {
            description = in.readString();
            // The two times are read as raw longs in the slots writeToParcel gives them, between
            // description and userName.
            startTime = in.readLong();
            endTime = in.readLong();
            userName = in.readString();
            userEmail = in.readString();
            userMobilephone = in.readString();
        }

        public static final Creator<BusyInfo> CREATOR = new Creator<BusyInfo>() {
            @Override
            public BusyInfo createFromParcel(Parcel in) {
                return new BusyInfo(in);
            }

            @Override
            public BusyInfo[] newArray(int size) {
                return new BusyInfo[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(description);
            dest.writeLong(startTime);
            dest.writeLong(endTime);
            dest.writeString(userName);
            dest.writeString(userEmail);
            dest.writeString(userMobilephone);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getDescription() {
            return description;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public String getUserName() {
            return userName;
        }

        public String getUserEmail() {
            return userEmail;
        }

        public String getUserMobilephone() {
            return userMobilephone;
        }
    }
}
