// Stand-in for Tencent Bugly's log (the served SDK has a native part and reports to Bugly's servers):
// keeps the most recent lines in memory, as the real one keeps them for a crash report; uploads
// nothing.
package com.tencent.bugly.crashreport;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class BuglyLog {
    private static final int MAX_LINES = 500;
    private static final Deque<String> LINES = new ArrayDeque<>();

    private BuglyLog() {
    }

    public static void v(String tag, String msg) {
        keep("V", tag, msg);
    }

    public static void d(String tag, String msg) {
        keep("D", tag, msg);
    }

    public static void i(String tag, String msg) {
        keep("I", tag, msg);
    }

    public static void w(String tag, String msg) {
        keep("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        keep("E", tag, msg);
    }

    private static void keep(String level, String tag, String msg) {
        synchronized (LINES) {
            LINES.addLast(level + "/" + tag + ": " + msg);
            if (LINES.size() > MAX_LINES) {
                LINES.removeFirst();
            }
        }
    }

    /**
     * The kept lines, oldest first.
     */
    public static List<String> getRecentLines() {
        synchronized (LINES) {
            return new ArrayList<>(LINES);
        }
    }
}
