/*
 * Data model for a conference invitation: identity, schedule, booking user, periodic settings,
 * help and support texts, live and recording flags, and lists of rooms and users. It holds no
 * logic; each accessor reads or writes one field with no checks, so nulls and any numbers pass
 * through unchanged. Until set, string, list and booking-user fields are null, ints are 0 and
 * booleans are false.
 */
package com.alvoria.phone.model;

import java.util.List;

public class ConfInviteModel {
    private String confId;
    private String confName;
    private String confPassword;
    private String confNumber;
    /**
     * A plain int code; this class defines no names or allowed range for its values.
     */
    private int confType;
    private String bookingTime;// (预约时间)
    private String startTime;
    private String endTime;//(会议结束时间)
    /**
     * An int, while duration below is a String; nothing here keeps the two consistent.
     */
    private int last;
    private String duration;
    private BookingUser bookingUser;//(预约人)
    private int noticeType;
    /**
     * The periodic setting is stored twice, as the periodicStringStr text and as the
     * periodicString list; setting one never updates the other.
     */
    private int periodicType;
    private String periodicStringStr;
    private String joinUrl;
    private String helpContent;
    /**
     * Each help and support text has a separate En field, but subSupportContent has no En
     * counterpart.
     */
    private String helpContentEn;
    private String supportContent;
    private String supportContentEn;
    private String subSupportContent;
    private String tenantId;
    private String qrcodeurl;
    private String filepath;
	private String	cloudRoomName;
    private String orid;
    private int cloudRoomType;
    /**
     * live, record and living are independent booleans, while recording is a String; no code here
     * links these four.
     */
    private boolean live;
    private boolean record;
    private boolean living;
    private String recording;
    /**
     * Plain int code with no values defined in this class.
     */
    private int status;
	private String liveNumber;
	private String liveURL;
	/**
	 * Stored apart from liveURL; neither is derived from the other here.
	 */
	private String liveURL_local;
    private String orgList;
	private String userType;
    /**
     * Declared with a wildcard, so readers must cast its elements to whatever type the data
     * actually holds.
     */
    private List<?> roomList;
    private List<String> userList;
    private List<String> periodicString;
    /**
     * Static nested class, so a booking user can be built and set without first creating a
     * ConfInviteModel instance.
     */
    public static class BookingUser{
        private String userId;
        private String userCode;
        private String userName;
        private String email;
        private String loginName;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserCode() {
            return userCode;
        }

        public void setUserCode(String userCode) {
            this.userCode = userCode;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getEmail() {
            return email;
        }

        public String getLoginName() {
            return loginName;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setLoginName(String loginName) {
            this.loginName = loginName;
        }
    }

    public String getConfId() {
        return confId;
    }

    public void setConfId(String confId) {
        this.confId = confId;
    }

    public String getConfName() {
        return confName;
    }

    public void setConfName(String confName) {
        this.confName = confName;
    }

    public String getConfPassword() {
        return confPassword;
    }

    public void setConfPassword(String confPassword) {
        this.confPassword = confPassword;
    }

    public String getConfNumber() {
        return confNumber;
    }

    public void setConfNumber(String confNumber) {
        this.confNumber = confNumber;
    }

    public String getBookingTime() {
        return bookingTime;
    }

    public void setBookingTime(String bookingTime) {
        this.bookingTime = bookingTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getLast() {
        return last;
    }

    public void setLast(int last) {
        this.last = last;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    /**
     * Returns the held object itself, so edits made through it change this model's booking user.
     */
    public BookingUser getBookingUser() {
        return bookingUser;
    }

    /**
     * Stores the given reference; a later change to that object shows up here.
     */
    public void setBookingUser(BookingUser bookingUser) {
        this.bookingUser = bookingUser;
    }

    public String getOrgList() {
        return orgList;
    }

    public void setOrgList(String orgList) {
        this.orgList = orgList;
    }

    public String getLiveNumber() {
        return liveNumber;
    }

    public void setLiveNumber(String liveNumber) {
        this.liveNumber = liveNumber;
    }

    public String getLiveURL() {
        return liveURL;
    }

    public void setLiveURL(String liveURL) {
        this.liveURL = liveURL;
    }

    public String getLiveURL_local() {
        return liveURL_local;
    }

    public void setLiveURL_local(String liveURL_local) {
        this.liveURL_local = liveURL_local;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public int getConfType() {
        return confType;
    }

    public void setConfType(int confType) {
        this.confType = confType;
    }

    public int getNoticeType() {
        return noticeType;
    }

    public void setNoticeType(int noticeType) {
        this.noticeType = noticeType;
    }

    public int getPeriodicType() {
        return periodicType;
    }

    public void setPeriodicType(int periodicType) {
        this.periodicType = periodicType;
    }

    public String getPeriodicStringStr() {
        return periodicStringStr;
    }

    public void setPeriodicStringStr(String periodicStringStr) {
        this.periodicStringStr = periodicStringStr;
    }

    public String getJoinUrl() {
        return joinUrl;
    }

    public void setJoinUrl(String joinUrl) {
        this.joinUrl = joinUrl;
    }

    public String getHelpContent() {
        return helpContent;
    }

    public void setHelpContent(String helpContent) {
        this.helpContent = helpContent;
    }

    public String getHelpContentEn() {
        return helpContentEn;
    }

    public void setHelpContentEn(String helpContentEn) {
        this.helpContentEn = helpContentEn;
    }

    public String getSupportContent() {
        return supportContent;
    }

    public void setSupportContent(String supportContent) {
        this.supportContent = supportContent;
    }

    public String getSupportContentEn() {
        return supportContentEn;
    }

    public void setSupportContentEn(String supportContentEn) {
        this.supportContentEn = supportContentEn;
    }

    public String getSubSupportContent() {
        return subSupportContent;
    }

    public void setSubSupportContent(String subSupportContent) {
        this.subSupportContent = subSupportContent;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getQrcodeurl() {
        return qrcodeurl;
    }

    public void setQrcodeurl(String qrcodeurl) {
        this.qrcodeurl = qrcodeurl;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getCloudRoomName() {
        return cloudRoomName;
    }

    public void setCloudRoomName(String cloudRoomName) {
        this.cloudRoomName = cloudRoomName;
    }

    public String getOrid() {
        return orid;
    }

    public void setOrid(String orid) {
        this.orid = orid;
    }

    public int getCloudRoomType() {
        return cloudRoomType;
    }

    public void setCloudRoomType(int cloudRoomType) {
        this.cloudRoomType = cloudRoomType;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public boolean isRecord() {
        return record;
    }

    public void setRecord(boolean record) {
        this.record = record;
    }

    public boolean isLiving() {
        return living;
    }

    public void setLiving(boolean living) {
        this.living = living;
    }

    public String getRecording() {
        return recording;
    }

    public void setRecording(String recording) {
        this.recording = recording;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Returns the stored list itself, so callers that modify it change this model.
     */
    public List<?> getRoomList() {
        return roomList;
    }

    /**
     * Keeps the caller's list by reference, not a copy.
     */
    public void setRoomList(List<?> roomList) {
        this.roomList = roomList;
    }

    public List<String> getUserList() {
        return userList;
    }

    /**
     * Stored by reference, like the other list setters.
     */
    public void setUserList(List<String> userList) {
        this.userList = userList;
    }

    /**
     * Same list object that setPeriodicString received; it is kept apart from periodicStringStr.
     */
    public List<String> getPeriodicString() {
        return periodicString;
    }

    public void setPeriodicString(List<String> periodicString) {
        this.periodicString = periodicString;
    }
}
