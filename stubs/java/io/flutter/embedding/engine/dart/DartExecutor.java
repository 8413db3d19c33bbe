// Stand-in for the Flutter engine's Dart executor (the Flutter engine is native and not served).
// No Dart code runs. It acts as the listener of every event stream Android opens: when a handler is
// set it starts listening on the main thread, as the Dart side would, and keeps every event sent on
// the stream so it can be read back.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** The oldest events are dropped past this many per stream. */
    private static final int MAX_KEPT = 200;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, EventChannel.StreamHandler> handlers = new HashMap<>();
    private final Map<String, List<Object>> received = new HashMap<>();

    @Override
    public void setStreamHandler(final String channel, final EventChannel.StreamHandler handler) {
        final EventChannel.StreamHandler old;
        synchronized (this) {
            old = handler == null ? handlers.remove(channel) : handlers.put(channel, handler);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (old != null) {
                    old.onCancel(null);
                }
                if (handler != null) {
                    handler.onListen(null, new EventChannel.EventSink() {
                        @Override
                        public void success(Object event) {
                            keep(channel, event);
                        }
                    });
                }
            }
        });
    }

    private synchronized void keep(String channel, Object event) {
        List<Object> list = received.get(channel);
        if (list == null) {
            list = new ArrayList<>();
            received.put(channel, list);
        }
        list.add(event);
        if (list.size() > MAX_KEPT) {
            list.remove(0);
        }
    }

    /**
     * The events Android has sent on the named stream, oldest first.
     */
    public synchronized List<Object> getReceivedEvents(String channel) {
        List<Object> list = received.get(channel);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
