/*
 * Holds a single process-wide meeting client in a static field: createClient overwrites it with an
 * SFU or MCU client, saveClient installs a given SFU client, and releaseClient leaves the meeting
 * before clearing it. getClient returns null until a client is set or after release.
 */
package api;

import android.content.Context;

import com.mideto.base.log.LogManager;

import java.util.List;

import org.webrtc.PeerConnection;

public class MeetingClientManager {
    private static IMeetingClient client;

    public static IMeetingClient getClient() {
        return client;
    }

    public static IMeetingClient createClient(Context context, boolean sfu, List<PeerConnection.IceServer> iceServers) {
        if (sfu) {
            client = new SFUClient(context, iceServers);
        } else {
            client = new MCUClient(context, iceServers);
        }
        return client;
    }

    public static void releaseClient() {
        if (client != null) {
            client.leave();
            client = null;
            LogManager.d("sisyphus", "释放client");
        }
    }

    public static void saveClient(SFUClient client) {
        MeetingClientManager.client = client;
    }
}
