// Stand-in for the Flutter messenger between Android and Dart (the Flutter engine is native and not
// served). There is no Dart side here: the stand-in engine listens on every event stream itself and
// keeps what Android sends (see DartExecutor).
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /**
     * Called by an EventChannel when Android sets or clears (null) the handler of a named stream.
     */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);
}
