// Stand-in for FlutterBoost (a Flutter plugin; Flutter is native and not served). No Dart code runs:
// setup makes a stand-in engine and hands it to the app's callback, the current activity is followed
// through the activity lifecycle, and event listeners are kept by key. There is no Flutter side to
// send events or routes; pushRoute and sendEventToNative let a caller play that side.
package com.idlefish.flutterboost;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterBoost {

    /**
     * Told when the engine is ready.
     */
    public interface Callback {
        void onStart(FlutterEngine engine);
    }

    private static final FlutterBoost INSTANCE = new FlutterBoost();

    private final Map<String, List<EventListener>> listeners = new HashMap<>();
    private FlutterBoostDelegate delegate;
    private FlutterEngine engine;
    private Activity currentActivity;
    private Application application;

    public static FlutterBoost instance() {
        return INSTANCE;
    }

    public void setup(Application application, FlutterBoostDelegate delegate, Callback callback) {
        this.delegate = delegate;
        if (this.application != application) {
            this.application = application;
            application.registerActivityLifecycleCallbacks(new ActivityTracker());
        }
        if (engine == null) {
            engine = new FlutterEngine(application);
        }
        if (callback != null) {
            callback.onStart(engine);
        }
    }

    public FlutterEngine getEngine() {
        return engine;
    }

    /**
     * The activity last created or resumed that has not been destroyed since, or null.
     */
    public Activity currentActivity() {
        return currentActivity;
    }

    public ListenerRemover addEventListener(final String key, final EventListener listener) {
        synchronized (listeners) {
            List<EventListener> list = listeners.get(key);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(key, list);
            }
            list.add(listener);
        }
        return new ListenerRemover() {
            @Override
            public void remove() {
                synchronized (listeners) {
                    List<EventListener> list = listeners.get(key);
                    if (list != null) {
                        list.remove(listener);
                    }
                }
            }
        };
    }

    /**
     * Delivers an event as the Flutter side would send it; returns how many listeners got it.
     */
    public int sendEventToNative(String key, Map<String, Object> args) {
        List<EventListener> copy;
        synchronized (listeners) {
            List<EventListener> list = listeners.get(key);
            copy = list == null ? new ArrayList<EventListener>() : new ArrayList<>(list);
        }
        Map<String, Object> safeArgs = args != null ? args : new HashMap<String, Object>();
        for (EventListener listener : copy) {
            listener.onEvent(key, safeArgs);
        }
        return copy.size();
    }

    /**
     * Asks the app's delegate to open a page, as the Flutter side would for a push. Page names of
     * native screens start with "page_native"; any other name is a Flutter page.
     */
    public void pushRoute(FlutterBoostRouteOptions options) {
        if (delegate == null) {
            return;
        }
        if (options.pageName() != null && options.pageName().startsWith("page_native")) {
            delegate.pushNativeRoute(options);
        } else {
            delegate.pushFlutterRoute(options);
        }
    }

    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            currentActivity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }
    }
}
