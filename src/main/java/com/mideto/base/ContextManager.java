package com.mideto.base;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Hands out the application context to code that has no Context of its own. Nothing has to set
 * it: the context is taken from the running process (ActivityThread.currentApplication()), which
 * already knows the Application before Application.onCreate runs, on a device and under
 * Robolectric alike. Before the Application exists it returns null.
 */
public class ContextManager {
    private static volatile Context sContext;
    private static Method sCurrentApplication;

    public static Context getContext() {
        // Asked every time, so a new Application (a new test, a restarted process) replaces the
        // old one; the last known context is kept when the lookup gives nothing.
        Context context = currentApplication();
        if (context != null) {
            sContext = context;
        }
        return sContext;
    }

    private static Context currentApplication() {
        try {
            if (sCurrentApplication == null) {
                sCurrentApplication = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
            }
            return (Context) sCurrentApplication.invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
