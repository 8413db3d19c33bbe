package com.alvoria.phone.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.phone.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** What the job tests share: the main looper run until the app gets somewhere, and what its screens show. */
final class Screens {
    private Screens() {
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for 50 ms of its own clock, so delayed posts (debounces, retries) run too. */
    static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until what() gives a value (the servers answer on other threads). */
    static <T> T until(Supplier<T> what, String waitingFor) throws InterruptedException {
        return until(Screens::settle, what, waitingFor);
    }

    /** The same, with settle (settle or tick) run before each look. */
    static <T> T until(Runnable settle, Supplier<T> what, String waitingFor) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            settle.run();
            T v = what.get();
            if (v != null) {
                return v;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + waitingFor);
    }

    /** The next activity started of that class (Activity: any) and, if given, action. */
    static Intent started(Class<? extends Activity> cls, String... action) throws Exception {
        return started(Screens::settle, cls, action);
    }

    /** The same, with settle (settle or tick) run while waiting. */
    static Intent started(Runnable settle, Class<? extends Activity> cls, String... action) throws Exception {
        return until(settle, () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                boolean classOk = cls == Activity.class || i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName());
                if (classOk && (action.length == 0 || action[0].equals(i.getAction()))) {
                    return i;
                }
            }
            return null;
        }, cls.getSimpleName() + " started");
    }

    /**
     * The VIEW intent of a link tapped in another app, as the system hands it on: to the activity whose filter
     * answers it, which must be cls.
     */
    static Intent tapped(Class<? extends Activity> cls, Uri link) {
        Intent view = new Intent(Intent.ACTION_VIEW, link);
        ResolveInfo answer = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        if (answer == null || !cls.getName().equals(answer.activityInfo.name)) {
            throw new AssertionError((answer == null ? "nothing in the app" : answer.activityInfo.name) + " answers " + link);
        }
        return view.setClassName(answer.activityInfo.packageName, answer.activityInfo.name);
    }

    /** A teardown step: what it throws goes with the crashes (the test fails on them), the other steps still run. */
    static void step(List<Throwable> crashes, Runnable r) {
        try {
            r.run();
        } catch (IllegalStateException e) {
            // paused or destroyed already
        } catch (RuntimeException e) {
            crashes.add(e);
        }
    }

    /**
     * The POST lines AsyncHttpClient logged whose url holds part (with AsyncHttpUtil.enableLog and LogManager's
     * console output on).
     */
    static List<String> postsLogged(String part) {
        List<String> posts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AsyncHttpClient")) {
            if (item.msg.startsWith("--> POST") && item.msg.contains(part)) {
                posts.add(item.msg);
            }
        }
        return posts;
    }

    /** The text of the latest toast (the app's own toast layout or a plain one). */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) {
            return null;
        }
        TextView v = t.getView() == null ? null : t.getView().findViewById(R.id.message);
        return v != null ? v.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** The texts shown under v, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** The shown text view under v that reads text. */
    static View find(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
