// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): the joined room: its id, this client's own
// participant, and the participants and remote streams present. The lists follow the room while joined.
package owt.conference;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConferenceInfo {
    private final String id;
    private final String selfId;
    private final List<Participant> participants = new CopyOnWriteArrayList<>();
    private final List<RemoteStream> remoteStreams = new CopyOnWriteArrayList<>();

    ConferenceInfo(String id, String selfId) {
        this.id = id;
        this.selfId = selfId;
    }

    public String id() {
        return id;
    }

    public Participant self() {
        return findParticipant(selfId);
    }

    public List<Participant> getParticipants() {
        return participants;
    }

    public List<RemoteStream> getRemoteStreams() {
        return remoteStreams;
    }

    Participant findParticipant(String participantId) {
        for (Participant participant : participants) {
            if (participant.id.equals(participantId)) {
                return participant;
            }
        }
        return null;
    }

    RemoteStream findStream(String streamId) {
        for (RemoteStream stream : remoteStreams) {
            if (stream.id().equals(streamId)) {
                return stream;
            }
        }
        return null;
    }
}
