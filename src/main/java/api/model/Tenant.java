/*
 * Carries a tenant's descriptive strings, an int flag, a ConferenceTemplate and a list of
 * Numerics, and moves them between Android components as a Parcelable. Its one constructor
 * rebuilds an instance from a Parcel. The getters and setters read and replace fields directly
 * without copying. writeToParcel and that constructor must treat fields in the same order and with
 * matching Parcel calls, since a Parcel holds values by position rather than by name.
 */
package api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Tenant implements Parcelable {
    private String id;
    private String name;
    private String tenantcode;
    private String tenantalias;
    private String description;
    private String servicestart;
    private String serviceend;
    private String saler;
    private String saleteam;
    private String tenantadmin;
    private String tenantemail;
    private String tenantphone;
    private String orid;
    /**
     * Kept as an int and parcelled with writeInt and readInt, so any int value round-trips
     * unchanged; its getter returns this int, not a boolean.
     */
    private int isAutoCloudRoom;
    private ConferenceTemplate conferenceTemplate;
    private List<Numerics> numerics;

    /**
     * Reads thirteen strings first, id through orid, then the int, then the nested template and
     * list, mirroring writeToParcel. readParcelable needs ConferenceTemplate's class loader to
     * find that class's CREATOR. A null template written by writeParcelable comes back as null.
     */
    protected Tenant(Parcel in) {
        id = in.readString();
        name = in.readString();
        tenantcode = in.readString();
        tenantalias = in.readString();
        description = in.readString();
        servicestart = in.readString();
        serviceend = in.readString();
        saler = in.readString();
        saleteam = in.readString();
        tenantadmin = in.readString();
        tenantemail = in.readString();
        tenantphone = in.readString();
        orid = in.readString();
        isAutoCloudRoom = in.readInt();
        conferenceTemplate = in.readParcelable(ConferenceTemplate.class.getClassLoader());
        // Uses Numerics.CREATOR for each element and returns null when writeTypedList was given
        // null, so numerics keeps its null-versus-empty state across the parcel.
        numerics = in.createTypedArrayList(Numerics.CREATOR);
    }

    /**
     * Lets Android rebuild Tenant objects and arrays from a Parcel; newArray only allocates,
     * leaving each slot null.
     */
    public static final Creator<Tenant> CREATOR = new Creator<Tenant>() {
        @Override
        public Tenant createFromParcel(Parcel in) {
            return new Tenant(in);
        }

        @Override
        public Tenant[] newArray(int size) {
            return new Tenant[size];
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

    public String getTenantcode() {
        return tenantcode;
    }

    public void setTenantcode(String tenantcode) {
        this.tenantcode = tenantcode;
    }

    public String getTenantalias() {
        return tenantalias;
    }

    public void setTenantalias(String tenantalias) {
        this.tenantalias = tenantalias;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getServicestart() {
        return servicestart;
    }

    public void setServicestart(String servicestart) {
        this.servicestart = servicestart;
    }

    public String getServiceend() {
        return serviceend;
    }

    public void setServiceend(String serviceend) {
        this.serviceend = serviceend;
    }

    public String getSaler() {
        return saler;
    }

    public void setSaler(String saler) {
        this.saler = saler;
    }

    public String getSaleteam() {
        return saleteam;
    }

    public void setSaleteam(String saleteam) {
        this.saleteam = saleteam;
    }

    public String getTenantadmin() {
        return tenantadmin;
    }

    public void setTenantadmin(String tenantadmin) {
        this.tenantadmin = tenantadmin;
    }

    public String getTenantemail() {
        return tenantemail;
    }

    public void setTenantemail(String tenantemail) {
        this.tenantemail = tenantemail;
    }

    public String getTenantphone() {
        return tenantphone;
    }

    public void setTenantphone(String tenantphone) {
        this.tenantphone = tenantphone;
    }

    public String getOrid() {
        return orid;
    }

    public void setOrid(String orid) {
        this.orid = orid;
    }

    public int isAutoCloudRoom() {
        return isAutoCloudRoom;
    }

    public void setIsAutoCloudRoom(int isAutoCloudRoom) {
        this.isAutoCloudRoom = isAutoCloudRoom;
    }

    public ConferenceTemplate getConferenceTemplate() {
        return conferenceTemplate;
    }

    public void setConferenceTemplate(ConferenceTemplate conferenceTemplate) {
        this.conferenceTemplate = conferenceTemplate;
    }

    /**
     * Returns the stored list itself, so a caller's changes show up in this tenant and in any
     * later writeToParcel.
     */
    public List<Numerics> getNumerics() {
        return numerics;
    }

    public void setNumerics(List<Numerics> numerics) {
        this.numerics = numerics;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(tenantcode);
        dest.writeString(tenantalias);
        dest.writeString(description);
        dest.writeString(servicestart);
        dest.writeString(serviceend);
        dest.writeString(saler);
        dest.writeString(saleteam);
        dest.writeString(tenantadmin);
        dest.writeString(tenantemail);
        dest.writeString(tenantphone);
        dest.writeString(orid);
        dest.writeInt(isAutoCloudRoom);
        // Writes the template's class name before its contents, which is why the read side passes
        // a class loader; flags are forwarded unchanged.
        dest.writeParcelable(conferenceTemplate, flags);
        // Writes the element count and then each Numerics without a class name, so the read side
        // must name the element type through its CREATOR.
        dest.writeTypedList(numerics);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
