/*
 * Holds an update offer and passes it between components as a Parcelable, with the nested Data
 * written inside the outer parcel. Each class's parcel constructor reads its fields in the order
 * its own writeToParcel writes them. Data keeps its numbers boxed and uses writeValue and
 * readValue, which store a type tag, so an absent value comes back as null instead of 0.
 */
package api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Answer of GET /ecm/terminal/version and payload of the socket version-message:
 * {"code":"300","message":"..","data":{"code":versionCode,"version":"1.2.3","string":[log lines],
 * "download":"url","isupdate":0|1}}. code is a string; "300" means an update is offered.
 */
public class UpdateInfo implements Parcelable {
    private String code;
    private String message;
    private Data data;

    protected UpdateInfo(Parcel in) {
        code = in.readString();
        message = in.readString();
        // Uses Data's class loader so the nested parcelable can be found; a null data written by
        // writeParcelable reads back as null.
        data = in.readParcelable(Data.class.getClassLoader());
    }

    public static final Creator<UpdateInfo> CREATOR = new Creator<UpdateInfo>() {
        @Override
        public UpdateInfo createFromParcel(Parcel in) {
            return new UpdateInfo(in);
        }

        @Override
        public UpdateInfo[] newArray(int size) {
            return new UpdateInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(message);
        dest.writeParcelable(data, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    /**
     * The offered version: its versionCode, name, change log, APK address, and isupdate 1 when the
     * update is mandatory.
     */
    public static class Data implements Parcelable {
        private Long code;
        private String version;
        private List<String> string;
        private String download;
        private Integer isupdate;

        protected Data(Parcel in) {
            // The cast holds because writeValue stored either a Long or a null marker in this
            // slot.
            code = (Long) in.readValue(Long.class.getClassLoader());
            version = in.readString();
            // Returns null when a null list was written, so the change log may be null after a
            // round trip.
            string = in.createStringArrayList();
            download = in.readString();
            isupdate = (Integer) in.readValue(Integer.class.getClassLoader());
        }

        public static final Creator<Data> CREATOR = new Creator<Data>() {
            @Override
            public Data createFromParcel(Parcel in) {
                return new Data(in);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeValue(code);
            dest.writeString(version);
            dest.writeStringList(string);
            dest.writeString(download);
            dest.writeValue(isupdate);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * May be null; unboxing it into a long without a check throws NullPointerException.
         */
        public Long getCode() {
            return code;
        }

        public String getVersion() {
            return version;
        }

        public List<String> getString() {
            return string;
        }

        public String getDownload() {
            return download;
        }

        /**
         * Null when absent; only the value 1 marks a mandatory update, and unboxing a null here
         * throws.
         */
        public Integer getIsupdate() {
            return isupdate;
        }
    }
}
