/*
 * Configuration option record that can be passed between Android components as a Parcel and sorted
 * by the number in its sort field. Every field is a string except valuetype. Its only constructor
 * is protected and takes a Parcel, so Java supplies no no-arg constructor. Each accessor reads or
 * writes one field with no checks.
 */
package com.alvoria.phone.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvoria.phone.utils.NumberUtil;

public class ConfigOption implements Parcelable, Comparable<ConfigOption> {

    /**
     * Audit fields are kept as raw strings; nothing here parses the times.
     */
    private String createuserid;
    private String createtime;
    private String updateuserid;
    private String updatetime;
    /**
     * Flag fields such as isactive, isdel and iscloud are strings, so their accepted values are
     * whatever the data source sends.
     */
    private String isactive;
    private String isdel;
    private String tenant_id;
    private String iscloud;
    private String switchIsactive;
    private String id;
    private String name;
    private String description;
    private String remarks;
    private String typecode;
    /**
     * The only int field, which is why it goes through readInt and writeInt instead of the string
     * calls.
     */
    private int valuetype;
    private String valueoption;
    private String defaultvalue;
    /**
     * Kept as a string and turned into a number only inside compareTo.
     */
    private String sort;
    private String isShow;


    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field in one method without the other shifts every later value.
     */
    protected ConfigOption(Parcel in) {
        createuserid = in.readString();
        createtime = in.readString();
        updateuserid = in.readString();
        updatetime = in.readString();
        isactive = in.readString();
        isdel = in.readString();
        tenant_id = in.readString();
        iscloud = in.readString();
        switchIsactive = in.readString();
        id = in.readString();
        name = in.readString();
        description = in.readString();
        remarks = in.readString();
        typecode = in.readString();
        valuetype = in.readInt();
        valueoption = in.readString();
        defaultvalue = in.readString();
        sort = in.readString();
        isShow = in.readString();
    }

    /**
     * Android uses this to rebuild single instances and arrays when unparcelling.
     */
    public static final Creator<ConfigOption> CREATOR = new Creator<ConfigOption>() {
        @Override
        public ConfigOption createFromParcel(Parcel in) {
            return new ConfigOption(in);
        }

        @Override
        public ConfigOption[] newArray(int size) {
            return new ConfigOption[size];
        }
    };

    public String getCreateuserid() {
        return createuserid;
    }

    public void setCreateuserid(String createuserid) {
        this.createuserid = createuserid;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getUpdateuserid() {
        return updateuserid;
    }

    public void setUpdateuserid(String updateuserid) {
        this.updateuserid = updateuserid;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public String getIsactive() {
        return isactive;
    }

    public void setIsactive(String isactive) {
        this.isactive = isactive;
    }

    public String getIsdel() {
        return isdel;
    }

    public void setIsdel(String isdel) {
        this.isdel = isdel;
    }

    public String getTenant_id() {
        return tenant_id;
    }

    public void setTenant_id(String tenant_id) {
        this.tenant_id = tenant_id;
    }

    public String getIscloud() {
        return iscloud;
    }

    public void setIscloud(String iscloud) {
        this.iscloud = iscloud;
    }

    public String getSwitchIsactive() {
        return switchIsactive;
    }

    public void setSwitchIsactive(String switchIsactive) {
        this.switchIsactive = switchIsactive;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getTypecode() {
        return typecode;
    }

    public void setTypecode(String typecode) {
        this.typecode = typecode;
    }

    public int getValuetype() {
        return valuetype;
    }

    public void setValuetype(int valuetype) {
        this.valuetype = valuetype;
    }

    public String getValueoption() {
        return valueoption;
    }

    public void setValueoption(String valueoption) {
        this.valueoption = valueoption;
    }

    public String getDefaultvalue() {
        return defaultvalue;
    }

    public void setDefaultvalue(String defaultvalue) {
        this.defaultvalue = defaultvalue;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getIsShow() {
        return isShow;
    }

    public void setIsShow(String isShow) {
        this.isShow = isShow;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the layout that the Parcel constructor reads back; valuetype, the one int,
     * sits between typecode and valueoption.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(createuserid);
        dest.writeString(createtime);
        dest.writeString(updateuserid);
        dest.writeString(updatetime);
        dest.writeString(isactive);
        dest.writeString(isdel);
        dest.writeString(tenant_id);
        dest.writeString(iscloud);
        dest.writeString(switchIsactive);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(remarks);
        dest.writeString(typecode);
        dest.writeInt(valuetype);
        dest.writeString(valueoption);
        dest.writeString(defaultvalue);
        dest.writeString(sort);
        dest.writeString(isShow);
    }

    @Override
    public int compareTo(ConfigOption o) {
        return NumberUtil.parseInt(getSort()) - NumberUtil.parseInt(o.getSort());
    }
}
