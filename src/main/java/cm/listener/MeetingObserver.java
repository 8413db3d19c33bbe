/*
 * Listener for room-level meeting events: joining and leaving the room, errors, participants
 * arriving and departing, screen sharing starting and stopping, and a track kind being muted or
 * unmuted for a given participant.
 */
package cm.listener;

import api.model.ParticipantInfo;
import cm.model.UlinkError;

import owt.base.MediaConstraints;

public interface MeetingObserver {
    void onError(UlinkError error);

    void onJoinRoom();

    void onLeaveRoom(int code);

    void onMute(MediaConstraints.TrackKind kind, ParticipantInfo participantInfo);

    void onParticipantJoin(ParticipantInfo participantInfo);

    void onParticipantLeave(ParticipantInfo participantInfo);

    void onScreenSharingStart(ParticipantInfo participantInfo);

    void onScreenSharingStop(ParticipantInfo participantInfo);

    void onUnmute(MediaConstraints.TrackKind kind, ParticipantInfo participantInfo);
}
