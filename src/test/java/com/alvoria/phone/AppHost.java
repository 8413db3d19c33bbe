package com.alvoria.phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.alvoria.phone.model.Config;
import com.google.gson.JsonParser;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import stub.server.StandInServer;

/**
 * The start command's driver. Starts the stand-in server (HTTP 18080, ECM socket.io 18081, broker
 * 127.0.0.1:5672 started before), points the app at it through its own settings and runs the app from
 * its manifest launcher (UlinkApplication + SplashActivity) under Robolectric, playing the host: it
 * advances the main looper, runs started services, follows started activities, finished ones and
 * their results, and for each screen writes target/screens/&lt;n&gt;-&lt;Activity&gt;.png and prints its
 * visible texts on one line (a web view: "web: " and the address it loaded); stopped services end.
 * <p>
 * Arguments are steps, run in order after the launch, on the views on screen: {@code click:<id-name>}
 * (or a text, literal or {@code @string/<name>}, or {@code <id-name>@<text>}: that control on the list row
 * holding the text), {@code click?:<...>} (only if shown),
 * {@code type:<id-name>=<text>}, {@code wait:<ms>}, {@code until:<Activity>}, {@code back} (the Back key),
 * {@code post:<path> <body>} (a call to the stand-in server's console, e.g. /stub/ecm/push/...),
 * the device's own: {@code home} (the Home key: the top screen is paused and stopped; the app's overlay
 * windows stay, and a click on one is a tap on it), {@code screen:off} / {@code screen:on},
 * {@code network:off} / {@code network:on} (no active network / back, with the connectivity broadcast; back
 * online, a meeting's client finds the EMCU gave up on its session while it was off),
 * {@code notify:<id-name>} (a tap on that control of the latest notification the app posted),
 * {@code open:<uri>} (a link tapped in another app: a VIEW intent for it),
 * {@code identity:<wx|ww|sso>=<id>} (the phone's WeChat, WeCom or SSO app is now signed in as that identity
 * of the stand-in identity provider; at first wx-alice, ww-bob and sso-alice);
 * {@code --login <user> <password>} stands for {@code click?:tv_dialog_yes until:LoginActivity
 * click:@string/username_login_type type:et_username=<user> type:et_password=<password> click:btn_login
 * wait:3000}. Without arguments: launch, show the splash screen and, on this fresh install, its agreement
 * dialog, stop. The device's storage holds the files under src/test/resources/device (a QR code picture).
 * The system's screen-capture consent and overlay-permission settings are answered as a user who allows
 * them; each notification the app posts is printed with its texts. The phone has the WeChat, WeCom and SSO
 * apps: asked to authorize, each answers as its user who allows it, with a one-time code that the stand-in
 * identity provider issues for its identity then (/stub/oauth/{wx|ww|sso}). When the app ends its own
 * process (the language switch's restart), its screens and services go as in a process death and it is
 * started again for the start it asked for, its stored data kept.
 */
public class AppHost {
    static final int HTTP_PORT = 18080;
    static final int SOCKET_PORT = 18081;
    static final String PROCESS_ENDED = "the app ended its process";

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        StandInServer server;
        try {
            server = StandIn.start(HTTP_PORT, SOCKET_PORT, true);
        } catch (Exception e) {
            // Exit rather than wait for threads left by the failed start.
            System.out.println("app host: the stand-in server did not start: " + e);
            e.printStackTrace(System.out);
            System.exit(1);
            return;
        }
        // The run happens in Robolectric's sandbox (its own class loader): the steps go by property.
        System.setProperty("apphost.steps", String.join("\n", steps(args)));
        // The app ending its own process on its main thread ends the app, not this host (see Run.restart).
        System.setSecurityManager(refusingExit(t -> t.getName().equals(System.getProperty("apphost.appThread"))));
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure f : result.getFailures()) {
            System.out.println("app host stopped: " + f.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Allows all but an exit on the app's thread, which it refuses with PROCESS_ENDED (the app ending its own process). */
    public static SecurityManager refusingExit(Predicate<Thread> appThread) {
        return new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                if (appThread.test(Thread.currentThread())) {
                    throw new SecurityException(PROCESS_ENDED);
                }
            }
        };
    }

    static List<String> steps(String[] args) {
        List<String> steps = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--login".equals(args[i]) && i + 2 < args.length) {
                steps.addAll(Arrays.asList("click?:tv_dialog_yes", "until:LoginActivity", "click:@string/username_login_type",
                        "type:et_username=" + args[i + 1],
                        "type:et_password=" + args[i + 2], "click:btn_login", "wait:3000"));
                i += 2;
            } else {
                steps.add(args[i]);
            }
        }
        return steps;
    }

    @RunWith(RobolectricTestRunner.class)
    @org.robolectric.annotation.Config(sdk = 35, qualifiers = "w360dp-h640dp", shadows = ShadowImagesMedia.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public static class Run {
        /** One started activity. */
        private static final class Screen {
            final ActivityController<? extends Activity> controller;
            final Intent intent;
            final int requestCode;
            final Screen caller;
            boolean paused;
            boolean stopped;

            Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Screen caller) {
                this.controller = controller;
                this.intent = intent;
                this.requestCode = requestCode;
                this.caller = caller;
            }
        }

        private final Deque<Screen> stack = new ArrayDeque<>();
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        private Application app;
        private int shots;
        private int toasts;
        private int startIds;
        /** The Home key was pressed: the app is in the background, its overlays over the home screen. */
        private boolean home;
        private ComponentName captureConsent;
        private NetworkInfo network;
        private final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<>());
        private Notification latestNotification;
        /** The phone's sign-in apps by package: their provider at the stand-in identity provider. */
        private final Map<String, String> signInApps = new HashMap<>();
        /** Each provider's identity its app is signed in as. */
        private final Map<String, String> identities = new HashMap<>(Map.of("wx", "wx-alice", "ww", "ww-bob", "sso", "sso-alice"));

        @Test
        public void run() throws Exception {
            StandIn.writeSettings(StandIn.serverSettings(HTTP_PORT));
            app = RuntimeEnvironment.getApplication();
            StandIn.checkPointed(HTTP_PORT);
            System.out.println("app " + app.getClass().getName() + " up: ECM " + Config.getEcmUrl() + ", VMS " + Config.getVmsUrl());
            // A device has an ANDROID_ID (the app names its temporary terminal and links by it); a device's
            // Settings.System answers it too (moved to Secure), Robolectric's only when it is put there.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
            Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
            // The user grants what the app asks for.
            String[] permissions = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (permissions != null) {
                shadowOf(app).grantPermissions(permissions);
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(
                        Arrays.asList(permissions).contains(Manifest.permission.REQUEST_INSTALL_PACKAGES));
            }
            copy(new File("src/test/resources/device"), Environment.getExternalStorageDirectory());
            // As on a device, the public folders (Documents, Pictures, ...) sit in the external storage.
            ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
            // The system UI's screen-capture consent, which the capture intent names (see open).
            captureConsent = ((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent().getComponent();
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(captureConsent);
            install(SHARE_MEDIA.WEIXIN.getAppPackage(), "wx", new IntentFilter(UMShareAPI.ACTION_AUTHORIZE));
            install(SHARE_MEDIA.WXWORK.getAppPackage(), "ww", new IntentFilter(UMShareAPI.ACTION_AUTHORIZE));
            IntentFilter sso = new IntentFilter(Intent.ACTION_VIEW);
            sso.addCategory(Intent.CATEGORY_DEFAULT);
            sso.addDataScheme("eccommobileapp");
            install("com.eccom.mobileapp", "sso", sso);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launch == null) {
                throw new AssertionError("the manifest names no launcher activity");
            }
            System.setProperty("apphost.appThread", Thread.currentThread().getName());
            open(launch, -1);
            settle(1500);
            for (String step : System.getProperty("apphost.steps", "").split("\n")) {
                if (!step.isEmpty()) {
                    try {
                        step(step);
                        settle(1000);
                    } catch (SecurityException e) {
                        if (!PROCESS_ENDED.equals(e.getMessage())) {
                            throw e;
                        }
                        restart();
                        settle(1000);
                    }
                    shoot();
                }
            }
        }

        /**
         * The app ended its own process: its screens, dialogs and services go without lifecycle calls, as in a
         * process death, and the system starts it again for the start it asked for just before, its stored data
         * kept.
         */
        private void restart() {
            System.out.println("(system: " + PROCESS_ENDED + " and is started again for the start it asked for)");
            stack.clear();
            services.clear();
            ShadowDialog.reset();
            home = false;
        }

        private void step(String step) {
            System.out.println("> " + step);
            int colon = step.indexOf(':');
            String op = colon < 0 ? step : step.substring(0, colon);
            String arg = colon < 0 ? "" : step.substring(colon + 1);
            switch (op) {
                case "click":
                case "click?":
                    View v = find(arg);
                    if (v != null && !v.isClickable() && v.getParent() instanceof AdapterView) {
                        // A row of a list: the list takes the tap as an item click.
                        AdapterView<?> list = (AdapterView<?>) v.getParent();
                        int position = list.getPositionForView(v);
                        list.performItemClick(v, position, list.getItemIdAtPosition(position));
                    } else if (v != null && overlays().contains(v.getRootView())) {
                        touch(v);
                    } else if (v != null) {
                        // As a tap: a view that takes focus in touch mode takes it first, without a click.
                        if (!(v.isFocusable() && v.isFocusableInTouchMode() && !v.isFocused() && v.requestFocus())) {
                            v.performClick();
                        }
                    } else if (op.equals("click")) {
                        throw new AssertionError("no view " + arg + " shown on " + top());
                    }
                    break;
                case "type":
                    int eq = arg.indexOf('=');
                    View field = find(arg.substring(0, eq));
                    if (!(field instanceof TextView)) {
                        throw new AssertionError("no text field " + arg.substring(0, eq) + " shown on " + top());
                    }
                    field.requestFocus();
                    ((TextView) field).setText(arg.substring(eq + 1));
                    break;
                case "wait":
                    settle(Long.parseLong(arg));
                    break;
                case "until":
                    for (int i = 0; i < 60 && !arg.equals(top()); i++) {
                        settle(250);
                    }
                    if (!arg.equals(top())) {
                        throw new AssertionError(arg + " did not come up; showing " + top());
                    }
                    break;
                case "back":
                    Dialog d = dialog();
                    if (d != null) {
                        d.onBackPressed();
                    } else if (!popups().isEmpty()) {
                        popups().get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        popups().get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    } else if (!stack.isEmpty()) {
                        // As on a device: the screen's key handling first, unhandled it ends in onBackPressed.
                        Activity a = stack.peek().controller.get();
                        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    }
                    break;
                case "home":
                    if (!stack.isEmpty() && !home) {
                        Screen s = stack.peek();
                        pause(s);
                        s.controller.stop();
                        s.stopped = true;
                    }
                    home = true;
                    break;
                case "screen":
                    app.sendBroadcast(new Intent("off".equals(arg) ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
                    break;
                case "network":
                    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if ("off".equals(arg)) {
                        network = connectivity.getActiveNetworkInfo() != null ? connectivity.getActiveNetworkInfo() : network;
                        shadowOf(connectivity).setActiveNetworkInfo(null);
                    } else {
                        shadowOf(connectivity).setActiveNetworkInfo(network);
                    }
                    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                    if (!"off".equals(arg)) {
                        dropMeetingSession();
                    }
                    break;
                case "notify":
                    notifications();
                    View control = latestNotification == null || latestNotification.contentView == null ? null
                            : latestNotification.contentView.apply(app, new FrameLayout(app))
                                    .findViewById(app.getResources().getIdentifier(arg, "id", app.getPackageName()));
                    if (control == null) {
                        throw new AssertionError("no control " + arg + " on the latest notification");
                    }
                    control.performClick();
                    break;
                case "open":
                    app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case "identity":
                    identities.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                    break;
                case "post":
                    int space = arg.indexOf(' ');
                    System.out.println("  -> " + post(space < 0 ? arg : arg.substring(0, space), space < 0 ? "" : arg.substring(space + 1)));
                    break;
                default:
                    throw new IllegalArgumentException("unknown step " + step
                            + "; steps: click:, click?:, type:<id>=<text>, wait:<ms>, until:<Activity>, back, post:<path> <body>,"
                            + " home, screen:off|on, network:off|on, notify:<id>, open:<uri>, identity:<wx|ww|sso>=<id>");
            }
        }

        /** Runs the app for ms: looper, services, started and finished activities. */
        private void settle(long ms) {
            long end = System.currentTimeMillis() + ms;
            do {
                // The looper's clock moves with the wall clock, so posted delays and timers agree.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                startServices();
                ShadowActivity.IntentForResult next;
                while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
                    open(next.intent, next.requestCode);
                }
                reap();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            } while (System.currentTimeMillis() < end);
        }

        /** Started services get their start; then stopped ones end (stopSelf included, which ends a service started before it). */
        private void startServices() {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                ComponentName cn = intent.getComponent();
                if (cn == null) {
                    continue;
                }
                try {
                    ServiceController<? extends Service> c = services.get(cn.getClassName());
                    if (c == null) {
                        c = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), intent).create();
                        services.put(cn.getClassName(), c);
                        System.out.println("service " + cn.getShortClassName() + " created");
                    }
                    c.withIntent(intent).startCommand(0, ++startIds);
                } catch (Exception e) {
                    System.out.println("service " + cn.getShortClassName() + " failed: " + e);
                    e.printStackTrace(System.out);
                }
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> c = intent.getComponent() == null ? null : services.remove(intent.getComponent().getClassName());
                if (c != null) {
                    c.destroy();
                    System.out.println("service " + intent.getComponent().getShortClassName() + " stopped");
                }
            }
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    services.remove(name).destroy();
                    System.out.println("service " + new ComponentName(app, name).getShortClassName() + " stopped itself");
                }
            }
        }

        private void open(Intent intent, int requestCode) {
            ComponentName cn = intent.getComponent();
            // The system's screens the app asks for a grant: the user allows it and comes back.
            if (captureConsent.equals(cn) && !stack.isEmpty()) {
                System.out.println("(system: screen-capture consent; the user allows it)");
                shadowOf(stack.peek().controller.get()).receiveResult(intent, Activity.RESULT_OK, new Intent());
                return;
            }
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction()) && !stack.isEmpty()) {
                System.out.println("(system: overlay permission settings; the user allows it and comes back)");
                ShadowSettings.setCanDrawOverlays(true);
                shadowOf(stack.peek().controller.get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
                return;
            }
            if (cn == null) {
                ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
                cn = ri == null ? null : new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            }
            if (cn != null && signInApps.containsKey(cn.getPackageName())) {
                signIn(signInApps.get(cn.getPackageName()), intent);
                return;
            }
            if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
                System.out.println("(outside the app, not followed: " + intent + ")");
                return;
            }
            Class<? extends Activity> cls;
            int launchMode;
            try {
                cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
                launchMode = app.getPackageManager().getActivityInfo(cn, 0).launchMode;
            } catch (Exception e) {
                throw new AssertionError("cannot start " + cn, e);
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) {
                    close(stack.peek());
                }
            }
            Screen existing = null;
            for (Screen s : stack) {
                if (s.controller.get().getClass() == cls) {
                    existing = s;
                    break;
                }
            }
            // From the background (an overlay's tap), a new task's start brings the app back to its top screen.
            boolean reuse = existing != null && (launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    || (launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && existing == stack.peek())
                    || (home && existing == stack.peek() && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0));
            home = false;
            if (reuse) {
                while (stack.peek() != existing) {
                    close(stack.peek());
                }
                resume(existing);
                existing.controller.newIntent(intent);
            } else {
                Screen caller = stack.peek();
                if (caller != null) {
                    pause(caller);
                }
                // A copy: the controller names the class in its intent, the caller's result matches the one it started.
                stack.push(new Screen(Robolectric.buildActivity(cls, new Intent(intent)).setup(), intent, requestCode, caller));
            }
            shadowOf(Looper.getMainLooper()).idle();
            shoot();
        }

        /** Puts a sign-in app on the phone, with its authorizing screen. */
        private void install(String pkg, String provider, IntentFilter filter) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
            ComponentName authorize = new ComponentName(pkg, pkg + ".AuthorizeActivity");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(authorize);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(authorize, filter);
            signInApps.put(pkg, provider);
        }

        /**
         * A sign-in app asked to authorize: its user allows it, with a code the identity provider issues
         * now. WeChat and WeCom answer on the Umeng request's result receiver; the SSO app opens the
         * app's callback link (the scheme the request's path names), with the request's state.
         */
        private void signIn(String provider, Intent intent) {
            String identity = identities.get(provider);
            String reply = post("/stub/oauth/" + provider + "?identity=" + Uri.encode(identity), "");
            String code = JsonParser.parseString(reply.substring(reply.indexOf(' ') + 1)).getAsJsonObject().get("code").getAsString();
            System.out.println("(" + provider + " app, signed in as " + identity + ": the user allows the sign-in)");
            if ("sso".equals(provider)) {
                app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getData().getPath().substring(1) + "://authorize?code=" + code
                        + "&state=" + Uri.encode(intent.getData().getQueryParameter("state"))))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                Bundle answer = new Bundle();
                answer.putString("code", code);
                ((ResultReceiver) intent.getParcelableExtra(UMShareAPI.EXTRA_RESULT)).send(Activity.RESULT_OK, answer);
            }
        }

        /** Closes finished activities, hands their result back and resumes the one below. */
        private void reap() {
            boolean again = true;
            while (again) {
                again = false;
                for (Iterator<Screen> it = stack.iterator(); it.hasNext(); ) {
                    Screen s = it.next();
                    if (!s.controller.get().isFinishing()) {
                        continue;
                    }
                    boolean wasTop = s == stack.peek();
                    close(s);
                    if (s.requestCode >= 0 && s.caller != null && stack.contains(s.caller)) {
                        ShadowActivity done = shadowOf(s.controller.get());
                        shadowOf(s.caller.controller.get()).receiveResult(s.intent, done.getResultCode(), done.getResultIntent());
                    }
                    if (wasTop && !stack.isEmpty()) {
                        resume(stack.peek());
                        shoot();
                    }
                    if (stack.isEmpty()) {
                        System.out.println("no screen left: the app has ended");
                    }
                    again = true;
                    break;
                }
            }
        }

        private void resume(Screen s) {
            if (s.stopped) {
                s.controller.restart(); // onRestart and onStart
                s.stopped = false;
            }
            if (s.paused) {
                s.controller.resume();
                s.paused = false;
            }
        }

        private void pause(Screen s) {
            if (!s.paused) {
                s.controller.pause();
                s.paused = true;
            }
        }

        private void close(Screen s) {
            pause(s);
            if (!s.stopped) {
                s.controller.stop();
            }
            s.controller.destroy();
            stack.remove(s);
        }

        private String top() {
            return stack.isEmpty() ? "(nothing)" : stack.peek().controller.get().getClass().getSimpleName();
        }

        /** The dialog shown, if its screen is still there (a destroyed screen's windows go with it, as on a device). */
        private Dialog dialog() {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) { // the latest one still showing, whose screen is not destroyed
                Dialog d = shown.get(i);
                Context c = d.getContext();
                while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                    c = ((ContextWrapper) c).getBaseContext();
                }
                if (d.isShowing() && !(c instanceof Activity && ((Activity) c).isDestroyed())) {
                    return d;
                }
            }
            return null;
        }

        /**
         * A view on screen by id name (the app's ids, then android's), else by its text ({@code @string/<name>}
         * or literal), or {@code <id-name>@<text>} (that control on the list row holding the text), scrolled into sight if a scrolling view holds it out of sight; a tap on a part that is
         * not clickable goes to the clickable view around it, or to the list row holding it.
         */
        private View find(String name) {
            int at = name.indexOf('@');
            int control = at > 0 ? app.getResources().getIdentifier(name.substring(0, at), "id", app.getPackageName()) : 0;
            if (control != 0) { // <id-name>@<text>: that control on the list row holding the text
                for (View root : roots()) {
                    View row = row(root, name.substring(at + 1));
                    if (row != null) {
                        return row.findViewById(control);
                    }
                }
                return null;
            }
            List<View> roots = roots();
            int id = 0;
            String text = name;
            if (name.startsWith("@string/")) {
                text = app.getString(app.getResources().getIdentifier(name.substring(8), "string", app.getPackageName()));
            } else if (!name.matches("\\d+")) { // getIdentifier takes a number for the id itself: a digit is a text
                id = app.getResources().getIdentifier(name, "id", app.getPackageName());
                id = id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
            }
            for (View root : roots) {
                View v = find(root, id, text);
                if (v == null) {
                    // Out of sight in a scrolling view: scroll it in, as a user does.
                    v = findShown(root, id, text);
                    if (v != null) {
                        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
                        shadowOf(Looper.getMainLooper()).idle();
                        v = onScreen(v) ? v : null;
                    }
                }
                if (v != null) {
                    while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
                        v = (View) v.getParent();
                    }
                    return v;
                }
            }
            return null;
        }

        /** Where a tap lands: the dialog, popups, the top screen. */
        private List<View> roots() {
            List<View> roots = new ArrayList<>(overlays());
            if (home) {
                return roots;
            }
            Dialog d = dialog();
            if (d != null) {
                roots.add(d.getWindow().getDecorView());
            }
            roots.addAll(popups());
            if (!stack.isEmpty()) {
                roots.add(stack.peek().controller.get().getWindow().getDecorView());
            }
            return roots;
        }

        /** The innermost list row on screen that holds the text. */
        private static View row(View v, String text) {
            if (!onScreen(v)) {
                return null;
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                View found = row(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
            return (v.getParent() instanceof RecyclerView || v.getParent() instanceof AdapterView) && find(v, 0, text) != null ? v : null;
        }

        private static View find(View v, int id, String text) {
            if (!onScreen(v)) {
                return null;
            }
            if (id != 0 ? v.getId() == id : v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                return v;
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    View found = find(g.getChildAt(i), id, text);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        /** Like find, but also a view scrolled out of sight. */
        private static View findShown(View v, int id, String text) {
            if (!v.isShown()) {
                return null;
            }
            if (id != 0 ? v.getId() == id : v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                return v;
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    View found = findShown(g.getChildAt(i), id, text);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        /** Shown and not scrolled or paged out of sight. */
        private static boolean onScreen(View v) {
            return v.isShown() && v.getGlobalVisibleRect(new Rect());
        }

        /** Screenshot of what is shown (see-through activities and a dialog over what lies below) and its texts. */
        private void shoot() {
            notifications();
            if (stack.isEmpty()) {
                return;
            }
            List<Activity> shown = new ArrayList<>();
            for (Screen s : home ? Collections.<Screen>emptyList() : stack) {
                Activity a = s.controller.get();
                shown.add(0, a);
                TypedArray attrs = a.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
                boolean seeThrough = a.getWindow().isFloating() || attrs.getBoolean(0, false);
                attrs.recycle();
                if (!seeThrough) {
                    break;
                }
            }
            DisplayMetrics dm = app.getResources().getDisplayMetrics();
            Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            List<String> texts = new ArrayList<>();
            for (Activity a : shown) {
                draw(canvas, a.getWindow().getDecorView(), a.getWindow().isFloating(), texts);
            }
            Dialog d = home ? null : dialog();
            if (d != null) {
                draw(canvas, d.getWindow().getDecorView(), true, texts);
            }
            List<View> windows = home ? new ArrayList<>() : popups();
            windows.addAll(overlays());
            for (View popup : windows) {
                texts(popup, texts, true);
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) popup.getLayoutParams();
                canvas.save();
                canvas.translate(lp.x, lp.y);
                popup.draw(canvas);
                canvas.restore();
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                Toast t = ShadowToast.getLatestToast();
                String text = ShadowToast.getTextOfLatestToast();
                if ((text == null || text.isEmpty()) && t.getView() != null) {
                    List<String> own = new ArrayList<>();
                    texts(t.getView(), own, false);
                    text = String.join(" ", own);
                }
                texts.add("toast: " + text);
            }
            String name = home ? "Home" : top();
            File file = new File("target/screens", ++shots + "-" + name + ".png");
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                throw new AssertionError("cannot write " + file, e);
            }
            System.out.println("screen " + shots + " " + name + ": " + String.join(" | ", texts) + "  [" + file + "]");
        }

        /** Popup windows (tips, menus) shown over the top screen, the latest first. */
        private List<View> popups() {
            List<View> found = new ArrayList<>();
            if (stack.isEmpty()) {
                return found;
            }
            Object screen = stack.peek().controller.get().getWindow().getDecorView().getWindowToken();
            return windows(lp -> lp.type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL && lp.token == screen);
        }

        /** The app's windows over every app (the overlay a service shows), the latest first. */
        private List<View> overlays() {
            return windows(lp -> lp.type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW);
        }

        /** The shown windows whose layout matches, the latest first. */
        private List<View> windows(Predicate<WindowManager.LayoutParams> matches) {
            List<View> found = new ArrayList<>();
            ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
            for (View v : wm.getViews()) {
                if (v.isShown() && v.getLayoutParams() instanceof WindowManager.LayoutParams
                        && matches.test((WindowManager.LayoutParams) v.getLayoutParams())) {
                    found.add(0, v);
                }
            }
            return found;
        }

        /** A tap on the view, through its window's own touch handling. */
        private static void touch(View v) {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            float x = at[0] + v.getWidth() / 2f;
            float y = at[1] + v.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }

        /** Back online, the meeting client finds its session gone: the EMCU gave up on the phone while it was off. */
        private void dropMeetingSession() {
            String terminal = com.alvoria.phone.utils.SpfUtils.getString("sp_ecm_terminal_name", "");
            String conf = stack.isEmpty() ? null : stack.peek().intent.getStringExtra("ulink_confid");
            if (conf != null && terminal.endsWith("-ANDROID")) {
                settle(500);
                System.out.println("  (the EMCU gave up on " + terminal + " while it was offline) -> "
                        + post("/stub/conference/" + conf + "/drop/" + terminal.substring(0, terminal.length() - 8), ""));
            }
        }

        /** Prints each notification the app posted since the last look, with its texts. */
        private void notifications() {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                Notification n = sbn.getNotification();
                if (!notified.add(n)) {
                    continue;
                }
                latestNotification = n;
                List<String> texts = new ArrayList<>();
                if (n.contentView != null) {
                    texts(n.contentView.apply(app, new FrameLayout(app)), texts, false);
                } else {
                    for (String key : new String[]{Notification.EXTRA_TITLE, Notification.EXTRA_TEXT}) {
                        CharSequence text = n.extras.getCharSequence(key);
                        if (text != null && text.length() > 0) {
                            texts.add(text.toString());
                        }
                    }
                }
                System.out.println("notification " + sbn.getId() + ": " + String.join(" | ", texts));
            }
        }

        /** A call to the stand-in server's console: its answer, or the failure. */
        private static String post(String path, String body) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + HTTP_PORT + path).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
                try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                    return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                return "failed: " + e;
            }
        }

        private static void copy(File from, File to) throws Exception {
            to.mkdirs();
            File[] files = from.listFiles();
            for (File f : files == null ? new File[0] : files) {
                File target = new File(to, f.getName());
                if (f.isDirectory()) {
                    copy(f, target);
                } else {
                    Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }

        private static void draw(Canvas canvas, View v, boolean floating, List<String> texts) {
            texts(v, texts, true);
            if (v.getWidth() <= 0 || v.getHeight() <= 0) {
                return;
            }
            canvas.save();
            if (floating) {
                canvas.drawColor(0x80000000);
                canvas.translate((canvas.getWidth() - v.getWidth()) / 2f, (canvas.getHeight() - v.getHeight()) / 2f);
            }
            v.draw(canvas);
            canvas.restore();
        }

        private static void texts(View v, List<String> out, boolean onScreenOnly) {
            if (onScreenOnly && !v.isShown()) {
                return;
            }
            // The host's web view measures 0 x 0: whether it is in sight goes by what holds it.
            if (v instanceof WebView && (!onScreenOnly || onScreen((View) v.getParent())) && shadowOf((WebView) v).getLastLoadedUrl() != null) {
                out.add("web: " + shadowOf((WebView) v).getLastLoadedUrl());
            }
            if (v instanceof TextView && (!onScreenOnly || onScreen(v))) {
                TextView tv = (TextView) v;
                String text = tv.getText().toString().trim().replaceAll("\\s+", " ");
                if (!text.isEmpty()) {
                    out.add(tv.getTransformationMethod() instanceof PasswordTransformationMethod ? "••••••" : text);
                }
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    texts(g.getChildAt(i), out, onScreenOnly);
                }
            }
        }
    }
}
