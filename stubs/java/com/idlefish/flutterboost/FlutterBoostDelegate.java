// Stand-in for FlutterBoost's routing delegate (FlutterBoost is a Flutter plugin and is not served):
// the app's answer to a page the Flutter side asks to open or close.
package com.idlefish.flutterboost;

public interface FlutterBoostDelegate {
    void pushNativeRoute(FlutterBoostRouteOptions options);

    void pushFlutterRoute(FlutterBoostRouteOptions options);

    boolean popRoute(FlutterBoostRouteOptions options);
}
