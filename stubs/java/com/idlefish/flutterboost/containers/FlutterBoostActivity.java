// Stand-in for FlutterBoost's activity container (Flutter is native and not served). No Flutter page
// can be drawn: the container shows a plain page naming the route it was opened with and its
// arguments, in a TextView built in code.
package com.idlefish.flutterboost.containers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import io.flutter.embedding.android.FlutterActivityLaunchConfigs;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Extends a plain Activity, while FlutterBoost's container is a FlutterActivity that attaches to
 * the cached engine; nothing in this stub reaches the engine that FlutterBoost.getEngine returns.
 */
public class FlutterBoostActivity extends Activity {
    static final String EXTRA_URL = "flutterboost.url";
    static final String EXTRA_URL_PARAMS = "flutterboost.url_params";
    static final String EXTRA_UNIQUE_ID = "flutterboost.unique_id";
    static final String EXTRA_BACKGROUND_MODE = "flutterboost.background_mode";
    static final String EXTRA_DESTROY_ENGINE = "flutterboost.destroy_engine_with_activity";

    /**
     * Builds the intent that opens a route in a container activity.
     */
    public static class CachedEngineIntentBuilder {
        private final Class<? extends FlutterBoostActivity> activityClass;
        private FlutterActivityLaunchConfigs.BackgroundMode backgroundMode = FlutterActivityLaunchConfigs.BackgroundMode.opaque;
        private boolean destroyEngineWithActivity;
        private String uniqueId;
        private String url;
        private HashMap<String, Object> urlParams;

        public CachedEngineIntentBuilder(Class<? extends FlutterBoostActivity> activityClass) {
            this.activityClass = activityClass;
        }

        public CachedEngineIntentBuilder backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode backgroundMode) {
            this.backgroundMode = backgroundMode;
            return this;
        }

        public CachedEngineIntentBuilder destroyEngineWithActivity(boolean destroyEngineWithActivity) {
            this.destroyEngineWithActivity = destroyEngineWithActivity;
            return this;
        }

        public CachedEngineIntentBuilder uniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        public CachedEngineIntentBuilder url(String url) {
            this.url = url;
            return this;
        }

        public CachedEngineIntentBuilder urlParams(Map<String, Object> params) {
            this.urlParams = params == null ? null : new HashMap<>(params);
            return this;
        }

        /**
         * The background mode and destroy-engine flag are written into the intent, but this stub
         * never reads them back. FlutterBoost's container uses them to set up its Flutter view and
         * the engine's lifetime.
         */
        public Intent build(Context context) {
            Intent intent = new Intent(context, activityClass);
            intent.putExtra(EXTRA_URL, url);
            intent.putExtra(EXTRA_UNIQUE_ID, uniqueId);
            intent.putExtra(EXTRA_BACKGROUND_MODE, backgroundMode.name());
            intent.putExtra(EXTRA_DESTROY_ENGINE, destroyEngineWithActivity);
            if (urlParams != null) {
                intent.putExtra(EXTRA_URL_PARAMS, urlParams);
            }
            return intent;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(routePage(this, getUrl(), getUrlParams()));
    }

    public String getUrl() {
        return getIntent().getStringExtra(EXTRA_URL);
    }

    public String getUniqueId() {
        return getIntent().getStringExtra(EXTRA_UNIQUE_ID);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getUrlParams() {
        Serializable params = getIntent().getSerializableExtra(EXTRA_URL_PARAMS);
        return params instanceof Map ? (Map<String, Object>) params : new HashMap<String, Object>();
    }

    /**
     * The plain page both containers show: the route name, then one line per argument.
     */
    static TextView routePage(Context context, String url, Map<String, Object> params) {
        StringBuilder text = new StringBuilder("Flutter page: ").append(url == null ? "" : url);
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                text.append('\n').append(entry.getKey()).append(" = ").append(entry.getValue());
            }
        }
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(16);
        view.setTextColor(Color.DKGRAY);
        view.setBackgroundColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }
}
