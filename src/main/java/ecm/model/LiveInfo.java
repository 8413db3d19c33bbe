/*
 * Carries one live broadcast between screens as a Parcelable whose parcel form is a single JSON
 * string: writeToParcel serializes the whole object with the shared Gson, and CREATOR parses that
 * string back into a new instance. Because Gson reflects over the fields, any field added here
 * travels without extra parcel code, and the two sides stay symmetric by construction. The object
 * is read-only to callers, who only get getters, and getAuthorizedList turns a missing list into
 * an empty one.
 */
package ecm.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

/**
 * A live broadcast as getLiveList, getLiveDetail and the live_info operate carry it. status 0
 * waiting, 1 live, 2 ended, 10 in progress; the isX flags are 0/1 ints; authorizedList holds the
 * user ids allowed to watch (empty means anyone). It travels in Intents and Bundles as its JSON
 * form.
 */
public class LiveInfo implements Parcelable {
    /**
     * One Gson instance serves every parcel; Gson is thread-safe. As a static field it is skipped
     * by Gson, so it never appears in the JSON.
     */
    private static final Gson GSON = new Gson();

    private String id;
    private String subject;
    private String description;
    private int status;
    private long startTimeStamp;
    private String coverUrl;
    private int isDefaultCover;
    private String sponsor;
    private String url;
    private int hasStream;
    private int watchCount;
    private int isLiveChat;
    private int isLoginNeed;
    private int isPreRegister;
    private int isRecordControl;
    private int isRecordPlay;
    private int isRecordReady;
    private String recordFilePath;
    private int isThumbsUp;
    private String topMessage;
    private List<String> authorizedList;

    public static final Creator<LiveInfo> CREATOR = new Creator<LiveInfo>() {
        @Override
        public LiveInfo createFromParcel(Parcel in) {
            // Reads back the one string writeToParcel wrote and lets Gson fill the fields, so no
            // field order has to be kept in step between writing and reading.
            return GSON.fromJson(in.readString(), LiveInfo.class);
        }

        @Override
        public LiveInfo[] newArray(int size) {
            return new LiveInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes every non-static field as one JSON string, including authorizedList, instead of
        // one write call per field.
        dest.writeString(GSON.toJson(this, LiveInfo.class));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }

    public int getStatus() {
        return status;
    }

    public long getStartTimeStamp() {
        return startTimeStamp;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getIsDefaultCover() {
        return isDefaultCover;
    }

    public String getSponsor() {
        return sponsor;
    }

    public String getUrl() {
        return url;
    }

    public int getHasStream() {
        return hasStream;
    }

    public int getWatchCount() {
        return watchCount;
    }

    public int getIsLiveChat() {
        return isLiveChat;
    }

    public int getIsLoginNeed() {
        return isLoginNeed;
    }

    public int getIsPreRegister() {
        return isPreRegister;
    }

    public int getIsRecordControl() {
        return isRecordControl;
    }

    public int getIsRecordPlay() {
        return isRecordPlay;
    }

    public int getIsRecordReady() {
        return isRecordReady;
    }

    public String getRecordFilePath() {
        return recordFilePath;
    }

    public int getIsThumbsUp() {
        return isThumbsUp;
    }

    public String getTopMessage() {
        return topMessage;
    }

    /**
     * Never null: a live without the list is open to anyone, like an empty list.
     */
    public List<String> getAuthorizedList() {
        // The field is null when the JSON had no "authorizedList", because Gson leaves absent
        // fields at their default. The empty list returned then is immutable, while a present list
        // is returned itself, so callers must not modify either.
        return authorizedList != null ? authorizedList : Collections.<String>emptyList();
    }
}
