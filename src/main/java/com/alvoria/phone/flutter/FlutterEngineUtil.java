/*
 * Sets up FlutterBoost routing for the application and keeps the single Flutter engine it starts
 * in static state, together with a sink for pushing messages from native code to Dart. init must
 * run first: its delegate turns Flutter route requests into activity starts or finishes, and its
 * engine callback stores the engine, registers it in FlutterEngineCache and opens the outgoing
 * event channel. send can only deliver once the Dart side has begun listening on that channel.
 * Messages coming back from Flutter arrive through the "iMLog" event listener and are written to
 * the log.
 */
package com.alvoria.phone.flutter;

import android.app.Application;
import android.content.Intent;

import com.alvoria.phone.activity.MyFlutterBoostActivity;
import com.alvoria.phone.activity.UserInfoActivity;
import com.alvoria.phone.utils.LogUtil;
import com.idlefish.flutterboost.EventListener;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostDelegate;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import io.flutter.embedding.android.FlutterActivityLaunchConfigs;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.EventChannel;

import java.util.Map;

public class FlutterEngineUtil {

    /**
     * Key under which the started engine is placed in FlutterEngineCache.
     */
    public static final String ULINK_FLUTTER_ENGINE_ID = "ulink_flutter_engine_id";

    private static final String TAG = "flutter";

    /**
     * Null until the engine-ready callback in init has run.
     */
    private static FlutterEngine flutterEngine;

    /**
     * Assigned when the Dart side subscribes in onListen; while it is null, send logs an error and
     * drops the message.
     */
    private static EventChannel.EventSink mEventSink;

    public static void init(final Application application) {
        FlutterBoost.instance().setup(application, new FlutterBoostDelegate() {

            @Override
            public void pushNativeRoute(FlutterBoostRouteOptions options) {
                LogUtil.d("sisyphus", "pushNativeRoute: " + options.pageName());
                // Only this page name is handled; any other native route is logged and otherwise
                // ignored.
                if ("page_native_contactUser".equals(options.pageName())) {
                    Intent intent = new Intent(application, UserInfoActivity.class);

                    // Only Integer, String and Boolean arguments become extras; values of any
                    // other type are skipped without notice.
                    for (Map.Entry<String, Object> entry : options.arguments().entrySet()) {
                        if (entry.getValue() instanceof Integer) {
                            intent.putExtra(entry.getKey(), (int) entry.getValue());
                        } else if (entry.getValue() instanceof String) {
                            intent.putExtra(entry.getKey(), (String) entry.getValue());
                        } else if (entry.getValue() instanceof Boolean) {
                            intent.putExtra(entry.getKey(), (Boolean) entry.getValue());
                        }
                    }
                    // Starting from the foreground activity rather than the application context
                    // lets the launch proceed without a new-task flag.
                    FlutterBoost.instance().currentActivity().startActivity(intent);
                }
            }

            @Override
            public void pushFlutterRoute(FlutterBoostRouteOptions options) {
                LogUtil.d("sisyphus", "pushFlutterRoute: " + options.pageName());
                // destroyEngineWithActivity(false) keeps the shared cached engine alive when this
                // page closes, so later Flutter pages can reuse it; the route's opaque flag picks
                // an opaque or transparent background.
                Intent intent = new FlutterBoostActivity.CachedEngineIntentBuilder(MyFlutterBoostActivity.class)
                        .backgroundMode(
                                options.opaque() ?
                                        FlutterActivityLaunchConfigs.BackgroundMode.opaque
                                        : FlutterActivityLaunchConfigs.BackgroundMode.transparent)
                        .destroyEngineWithActivity(false)
                        .uniqueId(options.uniqueId())
                        .url(options.pageName())
                        .urlParams(options.arguments())
                        .build(FlutterBoost.instance().currentActivity());
                FlutterBoost.instance().currentActivity().startActivity(intent);
            }

            @Override
            public boolean popRoute(FlutterBoostRouteOptions options) {
                LogUtil.d("sisyphus", "popRoute: " + options.pageName());
                // Closes whatever activity is in front, whatever the page name; returning true
                // reports the pop as handled.
                FlutterBoost.instance().currentActivity().finish();
                return true;
            }
        }, engine -> {
            // 引擎初始化完毕后的回调
            // 拿到引擎缓存并存储
            flutterEngine = engine;
            // flutterEngine is assigned first, so getFlutterEngine() on the next line returns this
            // engine rather than null.
            FlutterEngineCache.getInstance().put(ULINK_FLUTTER_ENGINE_ID, flutterEngine);
            // EventChannel.EventSink用于 原生 向 Flutter 发送消息
            new EventChannel(getFlutterEngine().getDartExecutor(), "im.ulinkChannel.from.mobile").setStreamHandler(new EventChannel.StreamHandler() {

                /**
                 * Sets the event sink.
                 */
                @Override
                public void onListen(Object arguments, EventChannel.EventSink events) {
                    LogUtil.d("sisyphus", "EventSink onListen");
                    mEventSink = events;
                }

                @Override
                public void onCancel(Object arguments) {
                    LogUtil.d("sisyphus", "EventSink onCancel");
                }
            });
        });
        //此处为flutter 反向调用 android 端, 参数 iMLog 与 flutter 端的约定有关
        FlutterBoost.instance().addEventListener("iMLog", new EventListener() {
            @Override
            public void onEvent(String key, Map<String, Object> arguments) {
                // String.valueOf turns a missing "data" entry into the text "null" instead of
                // throwing.
                LogUtil.d(TAG, String.valueOf(arguments.get("data")));
            }
        });
    }

    /**
     * Returns null if called before FlutterBoost has reported the engine ready.
     */
    public static FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public static void send(Object message) {
        LogUtil.d("sisyphus", "发送消息到flutter：" + message);
        if (mEventSink != null) {
            mEventSink.success(message);
        } else {
            LogUtil.e("sisyphus", "发送失败，mEventSink is NULL");
        }
    }

}
