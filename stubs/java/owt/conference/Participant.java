// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): a member of a conference room. userId holds the
// "user" string given when the join token was made (a JSON string in this app); online is false while the
// member's connection is lost and may come back.
package owt.conference;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Participant {
    public final String id;
    public final String role;
    public String userId;
    public boolean online = true;
    private transient final List<ParticipantObserver> observers = new CopyOnWriteArrayList<>();

    Participant(String id, String role, String userId) {
        this.id = id;
        this.role = role;
        this.userId = userId;
    }

    static Participant fromJson(JSONObject json) {
        Participant participant = new Participant(json.optString("id"), json.optString("role"),
                json.optString("user"));
        participant.online = json.optBoolean("online", true);
        return participant;
    }

    public void addObserver(ParticipantObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(ParticipantObserver observer) {
        observers.remove(observer);
    }

    void triggerLeft() {
        for (ParticipantObserver observer : observers) {
            observer.onLeft();
        }
    }

    public interface ParticipantObserver {
        void onLeft();
    }
}
