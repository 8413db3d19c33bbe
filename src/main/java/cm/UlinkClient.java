/*
 * Keeps the process-wide list of meeting observers, created lazily by double-checked locking on
 * the class; the field is volatile so other threads see a fully built instance. Observers live in
 * a synchronized copy-on-write list, and add checks and inserts under that list's own lock, so two
 * threads cannot add the same observer twice.
 */
package cm;

import cm.listener.MeetingObserver;
import cm.listener.SignalingChannelObserver;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * 整个融合通信的客户端
 * */

public class UlinkClient {

    private static final String TAG = "UlinkClient";
    private static volatile UlinkClient client;
    private List<MeetingObserver> meetingObservers;

    private UlinkClient(){
        meetingObservers = Collections.synchronizedList(new CopyOnWriteArrayList<>());
    }

    public static UlinkClient getInstance(){
        if (client == null){
            synchronized (UlinkClient.class){
                if (client == null){
                    client = new UlinkClient();
                }
            }
        }
        return client;
    }

    public void addMeetingObserver(MeetingObserver meetingObserver) {
        synchronized (meetingObservers) {
            if (!meetingObservers.contains(meetingObserver)) {
                meetingObservers.add(meetingObserver);
            }
        }
    }

    public void removeMeetingObserver(MeetingObserver meetingObserver) {
        meetingObservers.remove(meetingObserver);
    }

    public List<MeetingObserver> getMeetingObservers() {
        // The live list is returned; iterating it walks a snapshot, so observers added or removed
        // during a loop do not affect that loop.
        return meetingObservers;
    }

    public void addSignalingObserver(SignalingChannelObserver observer) {

    }

    public void removeSignalingObserver(SignalingChannelObserver observer) {
        
    }
}
