// Stand-in for the Flutter embedding's launch settings (the Flutter engine is native and not served):
// only the background mode that FlutterBoost container intents carry.
package io.flutter.embedding.android;

public class FlutterActivityLaunchConfigs {

    /**
     * Whether a Flutter page is drawn over an opaque or a see-through window.
     */
    public enum BackgroundMode {
        opaque,
        transparent
    }

    private FlutterActivityLaunchConfigs() {
    }
}
