// Stand-in for the Flutter event channel (Android -> Dart stream; the Flutter engine is native and not
// served). The channel registers its handler with the messenger, which plays the listening Dart side.
package io.flutter.plugin.common;

public class EventChannel {

    /**
     * Android's side of a stream: Dart starts and stops listening.
     */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Where Android puts events for the listening side.
     */
    public interface EventSink {
        void success(Object event);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }
}
