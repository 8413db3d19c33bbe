/*
 * Passes an organization-tree node as a Parcelable: server id, parent link, name and flags, plus
 * the client-side type and show. The parcel constructor and writeToParcel keep one order, with
 * both booleans stored as single bytes. The int constructor builds the fixed rows, whose id,
 * parentId and name stay null.
 */
package api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A node of the organization tree. type is client-side only: 0 for a server node, 1-3 for the
 * fixed star-contact, my-group and group-application rows; show ("true"/"false") drives the
 * application row's red dot.
 */
public class Organization implements Parcelable {
    private String id;
    private String parentId;
    private String name;
    private boolean root;
    private boolean leafNode;
    private int type;
    private String show;

    public Organization() {
    }

    public Organization(int type) {
        this.type = type;
    }

    protected Organization(Parcel in) {
        id = in.readString();
        parentId = in.readString();
        name = in.readString();
        // readByte() != 0 turns the stored byte back into a boolean, so any nonzero byte reads as
        // true.
        root = in.readByte() != 0;
        leafNode = in.readByte() != 0;
        type = in.readInt();
        show = in.readString();
    }

    public static final Creator<Organization> CREATOR = new Creator<Organization>() {
        @Override
        public Organization createFromParcel(Parcel in) {
            return new Organization(in);
        }

        @Override
        public Organization[] newArray(int size) {
            return new Organization[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public boolean getRoot() {
        return root;
    }

    /**
     * True when the node has children to drill into.
     */
    public boolean getLeafNode() {
        return leafNode;
    }

    public int getType() {
        return type;
    }

    public String getShow() {
        return show;
    }

    /**
     * show is the only field with a setter, so it is the one value that changes on a node in
     * place.
     */
    public void setShow(String show) {
        this.show = show;
    }

    /**
     * Must write in the parcel constructor's order; booleans become byte 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(parentId);
        dest.writeString(name);
        dest.writeByte((byte) (root ? 1 : 0));
        dest.writeByte((byte) (leafNode ? 1 : 0));
        dest.writeInt(type);
        dest.writeString(show);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
