/*
 * Adapter that gives every MeetingObserver method an empty body, so an implementation overrides
 * only the events it handles. Because the class is abstract, it must be subclassed, anonymously or
 * by name, before it can be passed where a MeetingObserver is expected.
 */
package cm.listener;

import api.model.ParticipantInfo;
import cm.model.UlinkError;

import owt.base.MediaConstraints;

public abstract class MeetingObserverImpl implements MeetingObserver {

    /**
     * An event whose method is not overridden is accepted and silently dropped by these empty
     * defaults.
     */
    @Override
    public void onJoinRoom() {

    }

    @Override
    public void onError(UlinkError error) {

    }

    @Override
    public void onLeaveRoom(int code) {

    }

    @Override
    public void onMute(MediaConstraints.TrackKind kind, ParticipantInfo participantInfo) {

    }

    @Override
    public void onParticipantJoin(ParticipantInfo participantInfo) {

    }

    @Override
    public void onParticipantLeave(ParticipantInfo participantInfo) {

    }

    @Override
    public void onScreenSharingStart(ParticipantInfo participantInfo) {

    }

    @Override
    public void onScreenSharingStop(ParticipantInfo participantInfo) {

    }

    @Override
    public void onUnmute(MediaConstraints.TrackKind kind, ParticipantInfo participantInfo) {

    }
}
