package api.callback;

import api.model.ParticipantInfo;

import owt.base.MediaConstraints;
import owt.conference.RemoteStream;

/**
 * Concrete MeetingCallback whose methods all do nothing, so it can be instantiated directly or
 * subclassed to handle only chosen events.
 */
public class SimpleMeetingCallback implements MeetingCallback {
    /**
     * Join and leave results are also ignored here; a caller that needs to know the outcome must
     * override these methods.
     */
    @Override
    public void onJoinSuccess() {

    }

    @Override
    public void onJoinFailed(int errorCode, String errorMsg) {

    }

    @Override
    public void onLeaveRoom(int errorCode, String errorMsg) {

    }

    @Override
    public void onSharingStart(ParticipantInfo participantInfo) {

    }

    @Override
    public void onSharingStop(ParticipantInfo participantInfo) {

    }

    @Override
    public void onRecordEnable(boolean recordEnable) {

    }

    @Override
    public void onConfTalkEnable(boolean talkEnable) {

    }

    /**
     * Both arguments are dropped; any override receives the same values that the meeting code
     * passes in.
     */
    @Override
    public void onParticipantJoin(ParticipantInfo participantInfo, boolean earlierThanMe) {

    }

    @Override
    public void onParticipantLeave(ParticipantInfo participantInfo) {

    }

    @Override
    public void onStreamAdd(RemoteStream remoteStream) {

    }

    @Override
    public void onStreamRemove(RemoteStream remoteStream) {

    }

    @Override
    public void onScreenSharingStatus(String status, String statusDesc) {

    }

    @Override
    public void onSpeakerChanged(ParticipantInfo participantInfo) {

    }

    @Override
    public void onHostChanged(ParticipantInfo participantInfo) {

    }

    /**
     * Local mute changes arrive here, separately from the per-participant onParticipantMute.
     */
    @Override
    public void onMyMediaMute(MediaConstraints.TrackKind kind, boolean isMute) {

    }

    @Override
    public void onParticipantNameChanged(ParticipantInfo participantInfo) {

    }

    @Override
    public void onParticipantWaitingChanged(ParticipantInfo participantInfo, boolean isWaiting) {

    }

    /**
     * Overriding a single method, for example this one, leaves every other event as a no-op.
     */
    @Override
    public void onParticipantMute(ParticipantInfo participantInfo, MediaConstraints.TrackKind kind, boolean isMute) {
    }
}
