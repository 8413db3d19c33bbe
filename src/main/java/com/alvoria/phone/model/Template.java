package com.alvoria.phone.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A meeting-configuration template (getConfParamByType): id, name, the meeting type code it is for
 * and configstr, its settings as a JSON string. It goes into a Bundle as a Parcelable and, inside
 * the HashMap of templates, into an Intent as a Serializable.
 */
public class Template implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String typecode;
    private String configstr;

    public Template(String id, String name, String typecode, String configstr) {
        this.id = id;
        this.name = name;
        this.typecode = typecode;
        this.configstr = configstr;
    }

    protected Template(Parcel in) {
        id = in.readString();
        name = in.readString();
        typecode = in.readString();
        configstr = in.readString();
    }

    public static final Creator<Template> CREATOR = new Creator<Template>() {
        @Override
        public Template createFromParcel(Parcel in) {
            return new Template(in);
        }

        @Override
        public Template[] newArray(int size) {
            return new Template[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(typecode);
        dest.writeString(configstr);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getTypecode() {
        return typecode;
    }

    public String getConfigstr() {
        return configstr;
    }

    public void setConfigstr(String configstr) {
        this.configstr = configstr;
    }
}
