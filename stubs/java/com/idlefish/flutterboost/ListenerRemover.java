// Stand-in for FlutterBoost's listener handle (FlutterBoost is a Flutter plugin and is not served):
// removes the listener it was returned for.
package com.idlefish.flutterboost;

public interface ListenerRemover {
    void remove();
}
