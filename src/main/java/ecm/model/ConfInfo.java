package ecm.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import api.model.ConferenceRes;
import api.model.UserInvite;

/**
 * A conference as the VMS and the ECM describe it (conference/getConferenceInfo, the confInfo of a
 * call message, subscribe-message info, the in-meeting UlinkConfInfo_Change event). Times are epoch
 * ms; status 0 booked, 1 started, 2 ended, 10 in progress; parametersConfig is the template's JSON
 * string. It travels in Intents and Bundles as its JSON form, so every field survives.
 */
public class ConfInfo implements Parcelable {
    private static final Gson GSON = new Gson();

    private String id;
    private String confNum;
    private String pin;
    private String description;
    private int status;
    private long startTime;
    private long endTime;
    private long realStartTime;
    private long realEndTime;
    private String bookingUserId;
    private String bookingUserName;
    private String tenantId;
    private String hostMail;
    private String speaker;
    private ArrayList<String> hands;
    private String callTheRolledPid;
    private List<UserInvite> participants;
    private String allConferenceType;
    private List<SubConf> subConferenceList;
    private String parametersConfig;
    private String fkTemplateConfig;
    private String emeeing_joinurl;
    private String cloudRoomId;
    private String cloudRoomName;
    private String cloudRoomType;
    private boolean live;
    private String liveUrl;
    private boolean confTalk;
    private boolean confTalkEnable;
    private int confTalkLength;
    private boolean recording;
    private boolean record;
    private String shareStream;
    private String shareStreamMsg;
    private boolean joinWaitingRoom;
    private boolean joinAudioMuteOverride;
    private boolean joinVideoMuteOverride;
    private boolean vmsForceRxAudioMute;
    private String vmsForceRxAudioMuteMsg;
    private boolean designatedParticipants;
    private int joinConfAuthType;
    private int joinLiveAuthType;
    private boolean needWaterMark;
    private boolean needLogin;
    private String scene;
    private int lifecycle;
    private LifcyleData lifcyleData;
    private String remoteIp;

    public ConfInfo() {
    }

    public static final Creator<ConfInfo> CREATOR = new Creator<ConfInfo>() {
        @Override
        public ConfInfo createFromParcel(Parcel in) {
            return GSON.fromJson(in.readString(), ConfInfo.class);
        }

        @Override
        public ConfInfo[] newArray(int size) {
            return new ConfInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GSON.toJson(this, ConfInfo.class));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getConfNum() {
        return confNum;
    }

    public String getPin() {
        return pin;
    }

    public String getDescription() {
        return description;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getRealStartTime() {
        return realStartTime;
    }

    public long getRealEndTime() {
        return realEndTime;
    }

    public String getBookingUserId() {
        return bookingUserId;
    }

    public String getBookingUserName() {
        return bookingUserName;
    }

    public String getTenantId() {
        return tenantId;
    }

    /**
     * The host's terminal uuid.
     */
    public String getHostMail() {
        return hostMail;
    }

    public String getSpeaker() {
        return speaker;
    }

    /**
     * Ids of the participants whose hand is raised.
     */
    public ArrayList<String> getHands() {
        return hands;
    }

    public String getCallTheRolledPid() {
        return callTheRolledPid;
    }

    public List<UserInvite> getParticipants() {
        return participants;
    }

    /**
     * The meeting type dkey, or several joined by "-" (e.g. "1-8" with a Tencent sub-meeting).
     */
    public String getAllConferenceType() {
        return allConferenceType;
    }

    public List<SubConf> getSubConferenceList() {
        return subConferenceList;
    }

    public void setSubConferenceList(List<SubConf> subConferenceList) {
        this.subConferenceList = subConferenceList;
    }

    public String getParametersConfig() {
        return parametersConfig;
    }

    public String getFkTemplateConfig() {
        return fkTemplateConfig;
    }

    public String getEmeeing_joinurl() {
        return emeeing_joinurl;
    }

    public String getCloudRoomId() {
        return cloudRoomId;
    }

    public String getCloudRoomName() {
        return cloudRoomName;
    }

    /**
     * "0" for a company account, otherwise a personal one.
     */
    public String getCloudRoomType() {
        return cloudRoomType;
    }

    public boolean isLive() {
        return live;
    }

    public String getLiveUrl() {
        return liveUrl;
    }

    /**
     * Whether the meeting offers chat at all; isConfTalkEnable is whether the host allows it now.
     */
    public boolean isConfTalk() {
        return confTalk;
    }

    public boolean isConfTalkEnable() {
        return confTalkEnable;
    }

    public int getConfTalkLength() {
        return confTalkLength;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isRecord() {
        return record;
    }

    /**
     * "pause" or "recovery" while a host pauses or resumes screen sharing.
     */
    public String getShareStream() {
        return shareStream;
    }

    public String getShareStreamMsg() {
        return shareStreamMsg;
    }

    public boolean isJoinWaitingRoom() {
        return joinWaitingRoom;
    }

    public boolean isJoinAudioMuteOverride() {
        return joinAudioMuteOverride;
    }

    public boolean isJoinVideoMuteOverride() {
        return joinVideoMuteOverride;
    }

    public boolean isVmsForceRxAudioMute() {
        return vmsForceRxAudioMute;
    }

    public String getVmsForceRxAudioMuteMsg() {
        return vmsForceRxAudioMuteMsg;
    }

    public boolean isDesignatedParticipants() {
        return designatedParticipants;
    }

    public int getJoinConfAuthType() {
        return joinConfAuthType;
    }

    public int getJoinLiveAuthType() {
        return joinLiveAuthType;
    }

    public boolean isNeedWaterMark() {
        return needWaterMark;
    }

    public boolean isNeedLogin() {
        return needLogin;
    }

    /**
     * "preach" for a lecture-style meeting.
     */
    public String getScene() {
        return scene;
    }

    public int getLifecycle() {
        return lifecycle;
    }

    public void setLifecycle(int lifecycle) {
        this.lifecycle = lifecycle;
    }

    public LifcyleData getLifcyleData() {
        return lifcyleData;
    }

    /**
     * The caller's IP address as the VMS saw it.
     */
    public String getRemoteIp() {
        return remoteIp;
    }

    /**
     * A sub-meeting held on another platform (type "8" is Tencent Meeting): its number, join link
     * and its own template.
     */
    public static class SubConf {
        private String subConferenceType;
        private String meetingCode;
        private String joinUrl;
        private String subConfConfig;
        private String subConfConfigTemplateId;

        public String getSubConferenceType() {
            return subConferenceType;
        }

        public String getMeetingCode() {
            return meetingCode;
        }

        public String getJoinUrl() {
            return joinUrl;
        }

        public String getSubConfConfig() {
            return subConfConfig;
        }

        public String getSubConfConfigTemplateId() {
            return subConfConfigTemplateId;
        }
    }

    /**
     * The meetings linked with this one over its lifecycle, in pages.
     */
    public static class LifcyleData {
        private List<ConferenceRes> data;

        public List<ConferenceRes> getData() {
            return data;
        }
    }
}
