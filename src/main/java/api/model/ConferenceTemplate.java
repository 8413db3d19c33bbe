/*
 * Parcelable holder for a conference template's six string fields. writeToParcel writes them to
 * the Parcel and the protected constructor reads them back, both in the order id, name,
 * description, configstr, typecode, cloudroomtype. The order must stay identical in both methods,
 * because Parcel values are positional: a swapped pair would silently put one field's value into
 * the other. There is no public constructor, so callers get instances from CREATOR, which rebuilds
 * them from a Parcel, or through a subclass. The setters then change the fields in place.
 */
package api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ConferenceTemplate implements Parcelable {
    private String id;
    private String name;
    private String description;
    private String configstr;
    private String typecode;
    private String cloudroomtype;

    /**
     * Any field added here must be read at the same position at which writeToParcel writes it.
     */
    protected ConferenceTemplate(Parcel in) {
        id = in.readString();
        name = in.readString();
        description = in.readString();
        configstr = in.readString();
        typecode = in.readString();
        cloudroomtype = in.readString();
    }

    /**
     * The Android framework uses the public static CREATOR field to unparcel this type; renaming
     * it or making it non-static breaks unparceling.
     */
    public static final Creator<ConferenceTemplate> CREATOR = new Creator<ConferenceTemplate>() {
        @Override
        public ConferenceTemplate createFromParcel(Parcel in) {
            return new ConferenceTemplate(in);
        }

        @Override
        public ConferenceTemplate[] newArray(int size) {
            return new ConferenceTemplate[size];
        }
    };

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getConfigstr() {
        return configstr;
    }

    public void setConfigstr(String configstr) {
        this.configstr = configstr;
    }

    public String getTypecode() {
        return typecode;
    }

    public void setTypecode(String typecode) {
        this.typecode = typecode;
    }

    public String getCloudroomtype() {
        return cloudroomtype;
    }

    public void setCloudroomtype(String cloudroomtype) {
        this.cloudroomtype = cloudroomtype;
    }

    /**
     * Zero means the parcel holds no file descriptors, which is true because only strings are
     * written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(configstr);
        dest.writeString(typecode);
        dest.writeString(cloudroomtype);
    }
}
