/*
 * Holds one conference participant's identity and status flags, built from an owt.conference
 * Participant and passed between Android components as a Parcelable. wrapParticipant copies the
 * participant's id and role and keeps its userId string as userJson. It then parses that same
 * string as JSON to fill userId, userName, terminalName, platform and waiting. wrapParticipantList
 * applies wrapParticipant to each participant whose role is not "monitor". Equality and hashing
 * use id alone, so two instances with the same id match however their flags differ.
 */
package api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mideto.base.log.LogManager;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import owt.conference.Participant;

public class ParticipantInfo implements Parcelable {
    public static final Creator<ParticipantInfo> CREATOR = new Creator<ParticipantInfo>() {
        @Override
        public ParticipantInfo createFromParcel(Parcel in) {
            return new ParticipantInfo(in);
        }
        @Override
        public ParticipantInfo[] newArray(int size) {
            return new ParticipantInfo[size];
        }
    };
    private String id;
    private String userId;
    private String userName;
    private String terminalName;
    private String role;
    private String platform;
    private Boolean audio;
    private Boolean video;
    private Boolean host;
    private Boolean speaker;
    private Boolean hands;
    private Boolean sharing;
    private Boolean online;
    private Boolean self;
    private Boolean waiting;
    private Boolean callTheRoll;
    private String userJson;

    public ParticipantInfo() {
    }

    public ParticipantInfo(String id) {
        this.id = id;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: six strings, ten flag bytes,
     * then userJson. Each byte maps 0 to null, 1 to true and anything else to false, so a flag
     * written as 2 comes back false.
     */
    protected ParticipantInfo(Parcel in) {
        id = in.readString();
        userId = in.readString();
        userName = in.readString();
        terminalName = in.readString();
        role = in.readString();
        platform = in.readString();
        byte tmpAudio = in.readByte();
        audio = tmpAudio == 0 ? null : tmpAudio == 1;
        byte tmpVideo = in.readByte();
        video = tmpVideo == 0 ? null : tmpVideo == 1;
        byte tmpHost = in.readByte();
        host = tmpHost == 0 ? null : tmpHost == 1;
        byte tmpSpeaker = in.readByte();
        speaker = tmpSpeaker == 0 ? null : tmpSpeaker == 1;
        byte tmpHands = in.readByte();
        hands = tmpHands == 0 ? null : tmpHands == 1;
        byte tmpSharing = in.readByte();
        sharing = tmpSharing == 0 ? null : tmpSharing == 1;
        byte tmpOnline = in.readByte();
        online = tmpOnline == 0 ? null : tmpOnline == 1;
        byte tmpSelf = in.readByte();
        self = tmpSelf == 0 ? null : tmpSelf == 1;
        byte tmpWaiting = in.readByte();
        waiting = tmpWaiting == 0 ? null : tmpWaiting == 1;
        byte tmpCallTheRoll = in.readByte();
        callTheRoll = tmpCallTheRoll == 0 ? null : tmpCallTheRoll == 1;
        userJson = in.readString();
    }

    /**
     * Returns false when hands was never set, so callers get a non-null value; getHost, getAudio,
     * getVideo and getSpeaker follow the same rule.
     */
    public Boolean getHands() {
        return hands != null ? hands : false;
    }

    public void setHands(Boolean hands) {
        this.hands = hands;
    }

    public Boolean getHost() {
        return host != null ? host : false;
    }

    public void setHost(Boolean host) {
        this.host = host;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public Boolean getAudio() {
        return audio != null ? audio : false;
    }

    public void setAudio(Boolean audio) {
        this.audio = audio;
    }

    public Boolean getVideo() {
        return video != null ? video : false;
    }

    public void setVideo(Boolean video) {
        this.video = video;
    }

    public Boolean getSpeaker() {
        return speaker != null ? speaker : false;
    }

    public void setSpeaker(Boolean speaker) {
        this.speaker = speaker;
    }

    /**
     * Unlike the flag getters above, returns the stored value as is, so this may be null; isSelf,
     * isWaiting and isCallTheRoll behave the same way.
     */
    public Boolean getSharing() {
        return sharing;
    }

    public void setSharing(Boolean sharing) {
        this.sharing = sharing;
    }

    /**
     * Defaults to true rather than false when online is unset.
     */
    public Boolean getOnline() {
        return online != null ? online : true;
    }

    public void setOnline(Boolean online) {
        this.online = online;
    }

    public Boolean isSelf() {
        return self;
    }

    public void setSelf(Boolean self) {
        this.self = self;
    }

    public Boolean isWaiting() {
        return waiting;
    }

    public void setWaiting(Boolean waiting) {
        this.waiting = waiting;
    }

    public Boolean isCallTheRoll() {
        return callTheRoll;
    }

    public void setCallTheRoll(Boolean callTheRoll) {
        this.callTheRoll = callTheRoll;
    }

    public String getUserJson() {
        return userJson;
    }

    /**
     * Logs the raw string through LogManager at debug level before storing it; wrapParticipant
     * passes the participant's userId string here.
     */
    public void setUserJson(String userJson) {
        LogManager.d("userJson===>",userJson);
        this.userJson = userJson;
    }

    /**
     * Sets the other flags to explicit values but leaves audio and video null, so their getters
     * report false. optString and optBoolean turn a missing key into an empty string or false. If
     * the string is not valid JSON, the stack trace is printed and userId, userName, terminalName,
     * platform and waiting stay null. For example, {"userId":"u1","name":"n1"} yields userId u1,
     * userName n1, an empty platform and waiting false.
     */
    public static ParticipantInfo wrapParticipant(Participant participant) {
        ParticipantInfo participantInfo = new ParticipantInfo();
        participantInfo.setId(participant.id);
        participantInfo.setRole(participant.role);
        participantInfo.setUserJson(participant.userId);
        participantInfo.setSharing(false);
        participantInfo.setOnline(true);
        participantInfo.setHands(false);
        participantInfo.setHost(false);
        participantInfo.setSpeaker(false);
        participantInfo.setSelf(false);
        participantInfo.setCallTheRoll(false);
        try {
            JSONObject jsonObject = new JSONObject(participant.userId);
            participantInfo.setUserId(jsonObject.optString("userId"));
            participantInfo.setUserName(jsonObject.optString("name"));
            participantInfo.setTerminalName(jsonObject.optString("uuid"));
            participantInfo.setPlatform(jsonObject.optString("platform"));
            participantInfo.setWaiting(jsonObject.optBoolean("waiting"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return participantInfo;
    }

    public static List<ParticipantInfo> wrapParticipantList(List<Participant> participantList) {
        // A CopyOnWriteArrayList can be iterated while entries are added or removed without
        // ConcurrentModificationException. Input order is kept, and an empty input gives an empty
        // list.
        List<ParticipantInfo> list = new CopyOnWriteArrayList<>();
        for (Participant participant : participantList) {
            // Drops participants whose role is "monitor"; a null role is kept because the constant
            // is the receiver of equals.
            if (!"monitor".equals(participant.role)) {
                list.add(ParticipantInfo.wrapParticipant(participant));
            }
        }
        return list;
    }

    @Override
    public String toString() {
        // Returns userName as the display text, which is null if it was never set, for example
        // after a failed JSON parse.
        return userName;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeString(terminalName);
        dest.writeString(role);
        dest.writeString(platform);
        // Packs each flag as 0 for null, 1 for true and 2 for false, matching the decoding in the
        // Parcel constructor; moving a write without moving its read shifts every later field.
        dest.writeByte((byte) (audio == null ? 0 : audio ? 1 : 2));
        dest.writeByte((byte) (video == null ? 0 : video ? 1 : 2));
        dest.writeByte((byte) (host == null ? 0 : host ? 1 : 2));
        dest.writeByte((byte) (speaker == null ? 0 : speaker ? 1 : 2));
        dest.writeByte((byte) (hands == null ? 0 : hands ? 1 : 2));
        dest.writeByte((byte) (sharing == null ? 0 : sharing ? 1 : 2));
        dest.writeByte((byte) (online == null ? 0 : online ? 1 : 2));
        dest.writeByte((byte) (self == null ? 0 : self ? 1 : 2));
        dest.writeByte((byte) (waiting == null ? 0 : waiting ? 1 : 2));
        dest.writeByte((byte) (callTheRoll == null ? 0 : callTheRoll ? 1 : 2));
        dest.writeString(userJson);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ParticipantInfo that = (ParticipantInfo) o;
        // Compares only id, so contains, indexOf and remove find a participant by id whatever its
        // flags; two instances with null ids are equal.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
