package com.alvoria.phone.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.phone.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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

    /** Runs the main looper until what() gives a value (the servers answer on other threads). */
    static <T> T until(Supplier<T> what, String waitingFor) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            settle();
            T v = what.get();
            if (v != null) {
                return v;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + waitingFor);
    }

    /** The next activity started, once it is of that class. */
    static Intent started(Class<? extends Activity> cls) throws Exception {
        return until(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (i != null && !cls.getName().equals(i.getComponent().getClassName())) {
                i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            return i;
        }, cls.getSimpleName() + " started");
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
