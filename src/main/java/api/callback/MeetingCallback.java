/*
 * Callbacks for joining and running a meeting, including participant, stream, sharing, speaker,
 * host and mute changes.
 */
package api.callback;

import api.model.ParticipantInfo;

import owt.base.MediaConstraints;
import owt.conference.RemoteStream;

/**
 * 会议回调
 */
public interface MeetingCallback {

    void onJoinSuccess();

    void onJoinFailed(int errorCode, String errorMsg);

    void onLeaveRoom(int errorCode, String errorMsg);

    void onSharingStart(ParticipantInfo participantInfo);

    void onSharingStop(ParticipantInfo participantInfo);

    void onRecordEnable(boolean recordEnable);

    void onConfTalkEnable(boolean talkEnable);

    /**
     * earlierThanMe is passed through as given; this interface does not define how it is derived.
     */
    void onParticipantJoin(ParticipantInfo participantInfo, boolean earlierThanMe);

    void onParticipantLeave(ParticipantInfo participantInfo);

    void onStreamAdd(RemoteStream remoteStream);

    void onStreamRemove(RemoteStream remoteStream);

    void onScreenSharingStatus(String status, String statusDesc);

    void onSpeakerChanged(ParticipantInfo participantInfo);

    void onHostChanged(ParticipantInfo participantInfo);

    /**
     * Reports a mute change on the local media; changes for other participants go to
     * onParticipantMute with a ParticipantInfo.
     */
    void onMyMediaMute(MediaConstraints.TrackKind kind, boolean isMute);

    void onParticipantNameChanged(ParticipantInfo participantInfo);

    void onParticipantWaitingChanged(ParticipantInfo participantInfo, boolean isWaiting);

    /**
     * The boolean is the new state, so one callback covers both muting and unmuting for the given
     * track kind.
     */
    void onParticipantMute(ParticipantInfo participantInfo, MediaConstraints.TrackKind kind, boolean isMute);

}
