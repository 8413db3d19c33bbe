/*
 * Describes one background entry by a label, a long time value, two flags and a VideoChatType. The
 * constructor sets all five together, and each can then be changed on its own through its setter.
 */
package com.alvoria.phone.model;

public class MeetingBackgroundModel {
    private String label;
    private boolean meetingBackground;
    private boolean sharingBackground;
    private long time;
    private VideoChatType videoChatType;

    /**
     * The parameter order (label, time, meetingBackground, sharingBackground, type) differs from
     * the field order. Because the two booleans sit next to each other, swapping them at a call
     * site still compiles and quietly mixes up the flags.
     */
    public MeetingBackgroundModel(String label, long time, boolean meetingBackground, boolean sharingBackground,
            VideoChatType videoChatType) {
        this.label = label;
        this.time = time;
        this.meetingBackground = meetingBackground;
        this.sharingBackground = sharingBackground;
        this.videoChatType = videoChatType;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isMeetingBackground() {
        return meetingBackground;
    }

    public void setMeetingBackground(boolean meetingBackground) {
        this.meetingBackground = meetingBackground;
    }

    public boolean isSharingBackground() {
        return sharingBackground;
    }

    public void setSharingBackground(boolean sharingBackground) {
        this.sharingBackground = sharingBackground;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public VideoChatType getVideoChatType() {
        return videoChatType;
    }

    public void setVideoChatType(VideoChatType videoChatType) {
        this.videoChatType = videoChatType;
    }
}
