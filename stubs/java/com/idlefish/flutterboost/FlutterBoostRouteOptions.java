// Stand-in for FlutterBoost's route description (FlutterBoost is a Flutter plugin and is not served):
// the page a route opens, its arguments, its id and whether its window is opaque.
package com.idlefish.flutterboost;

import java.util.HashMap;
import java.util.Map;

public class FlutterBoostRouteOptions {
    private final String pageName;
    private final Map<String, Object> arguments;
    private final String uniqueId;
    private final boolean opaque;

    public FlutterBoostRouteOptions(String pageName, Map<String, Object> arguments, String uniqueId, boolean opaque) {
        this.pageName = pageName;
        this.arguments = arguments != null ? arguments : new HashMap<String, Object>();
        this.uniqueId = uniqueId;
        this.opaque = opaque;
    }

    public String pageName() {
        return pageName;
    }

    public Map<String, Object> arguments() {
        return arguments;
    }

    public String uniqueId() {
        return uniqueId;
    }

    public boolean opaque() {
        return opaque;
    }
}
