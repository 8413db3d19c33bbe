/*
 * Meeting client whose identity, participant list, server addresses, token, conference info and
 * connection flag are set from outside through plain setters that write the inherited fields
 * directly, and whose server-reconnect hook is left empty.
 */
package api;

import android.content.Context;

import api.model.ParticipantInfo;

import java.util.List;

import org.webrtc.PeerConnection;

import owt.conference.ConferenceInfo;

public class MCUClient extends MeetingClient {

    public MCUClient(Context context, List<PeerConnection.IceServer> iceServers) {
        super(context, iceServers);
    }

    public void setMyInfo(ParticipantInfo myInfo) {
        self = myInfo;
    }

    public void addParticipant(ParticipantInfo participantInfo) {
        participantList.add(participantInfo);
    }

    public void setVmsUrl(String vmsUrl) {
        this.vmsUrl = vmsUrl;
    }

    public void setEmcuUrl(String emcuUrl) {
        this.emcuUrl = emcuUrl;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setInternalConferenceInfo(ConferenceInfo internalConferenceInfo) {
        this.internalConfInfo = internalConferenceInfo;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    @Override
    public void onServerReconnected() {
    }
}
