/*
 * Routes the v/d/i/w/e calls through one synchronized printLog, which passes each message to every
 * ILog in sLogMap. The static initializer starts the crash handler, opens today's file logger and
 * prunes old files. printLog repeats the open and prune steps when the day changes. Files live in
 * the "log" cache directory, one per process per day, and crash traces go through the same path at
 * ERROR level.
 */
package com.mideto.base.log;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.mideto.base.ContextManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogManager {
    private static final String APP_INFO_NAME = "DeviceInfo.txt";
    /**
     * Only initLogInstance writes to this map, always under DEF_NAME, so it holds at most one
     * logger.
     */
    private static final Map<String, ILog> sLogMap;


    static{
        // Must exist before initLogInstance, which looks up the previous logger in it.
        sLogMap = new HashMap<>();
        CrashHandler.getInstance().init(ContextManager.getContext());
        initLogInstance();
        clearHistory();
    }

    /**
     * Closes the old logger before building one for today's file and copies its console and file
     * flags across. On the first call there is no old logger, so LogImpl's own defaults apply.
     */
    private static void initLogInstance() {
        ILog oldLog = sLogMap.get(LogConstant.DEF_NAME);
        if (oldLog != null) {
            oldLog.close();
        }
        // The later declaration of logDay has no initializer, so the value set here during static
        // initialization is kept.
        logDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        String path = getLogPath();
        ILog newLog = new LogImpl(path);
        if (oldLog != null) {
            newLog.setWriteFile(oldLog.isWriteFile());
            newLog.setPrintConsole(oldLog.isPrintConsole());
        }
        sLogMap.put(LogConstant.DEF_NAME, newLog);
    }

    /**
     * Lists only names ending in .log, sorts them newest first by modification time and deletes
     * everything after the first MAX_HISTORY entries. With 7 files, indices 5 and 6, the two
     * oldest, are removed.
     */
    private static void clearHistory() {
        File logFilePath = getLogFilePath();
        if (logFilePath.exists()) {
            File[] files = logFilePath.listFiles(new FileFilter(LogConstant.FILE_SUFFIX));
            if (files != null) {
                List<File> mFiles = Arrays.asList(files);
                Collections.sort(mFiles, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        return Long.compare(rhs.lastModified(), lhs.lastModified());
                    }
                });
                for (File file : mFiles) {
                    Log.d(LogConstant.TAG, "已有日志文件：" + file.getPath());
                }
                for (int i = LogConstant.MAX_HISTORY; i < mFiles.size(); i++) {
                    File file = mFiles.get(i);
                    if (file.delete()) {
                        Log.d(LogConstant.TAG, "删除日志文件成功：" + file.getPath());
                    } else {
                        Log.e(LogConstant.TAG, "删除日志文件失败：" + file.getPath());
                    }
                }
            }
        }
    }

    /**
     * Every level method returns printLog's result, which is always 0.
     */
    public static int v(String tag, String message) {
        return printLog(LogConstant.VERBOSE, tag, message);
    }

    public static int d(String tag, String message) {
        return printLog(LogConstant.DEBUG, tag, message);
    }

    public static int i(String tag, String message) {
        return printLog(LogConstant.INFO, tag, message);
    }

    public static int w(String tag, String message) {
        return printLog(LogConstant.WARN, tag, message);
    }

    public static int e(String tag, String message) {
        return printLog(LogConstant.ERROR, tag, message);
    }

    /**
     * Synchronized so that a day change cannot replace the logger while another thread is
     * iterating the map. Null messages reach no logger.
     */
    private static synchronized int printLog(int priority, String tag, String message) {
        if (message != null) {
            // Only the day-of-month number is compared, so the first message after midnight
            // switches to a new file.
            if (isAnotherDay()) {
                Log.d(LogConstant.TAG, "跨天，重新初始化log实例");
                initLogInstance();
                clearHistory();
            }
            for (Map.Entry<String, ILog> entry : sLogMap.entrySet()) {
                entry.getValue().print(priority, tag, message);
            }
        }
        return 0;
    }

    private static int logDay;

    private static boolean isAnotherDay() {
        return logDay != Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }


    /**
     * Wraps the full stack trace between CRASH START and CRASH END banners, adding a timestamp,
     * pid|tid and caller. It echoes the block to logcat, then writes it through printLog at ERROR
     * with tag crash, and always returns true.
     */
    public static boolean writeExceptionToFile(Throwable ex) {
        StringBuilder stringBuffer = new StringBuilder();
        stringBuffer.append("\n=================================CRASH START==================================\n");
        stringBuffer.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + Process.myPid() + "|" + Process.myTid() + "[" + getMethodName() + "] ");
        stringBuffer.append(getExecptionInfo(ex));
        stringBuffer.append("===================================CRASH END==================================");
        Log.d(LogConstant.TAG, "writeExceptionToFile --> " + stringBuffer);
        printLog(LogConstant.ERROR, "crash", stringBuffer.toString());
        return true;
    }

    private static final String CRASH_FILE = "crash_file";

    /**
     * Rebuilds a File from the path that cacheCrashFile saved in the private preferences named
     * after the package.
     */
    public static File getCrashFile() {
        String fileName = ContextManager.getContext().getSharedPreferences(ContextManager.getContext().getPackageName(), Context.MODE_PRIVATE).getString(CRASH_FILE, "");
        return new File(fileName);
    }

    public static void cacheCrashFile(String fileName) {
        ContextManager.getContext().getSharedPreferences(ContextManager.getContext().getPackageName(), Context.MODE_PRIVATE).edit().putString(CRASH_FILE, fileName).commit();
    }

    /**
     * 获取异常日志信息
     *
     * @param ex
     * @return
     */
    public static String getExecptionInfo(Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        pw.close();
        return sw.toString();
    }

    /**
     * 格式化时间
     *
     * @param pattern
     * @return
     */
    private static String getFormatTime(String pattern) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        return dateFormat.format(System.currentTimeMillis());
    }

    /**
     * 是否打开控制台输出
     *
     * @param isPrintConsole
     */
    public static void printConsole(boolean isPrintConsole) {
        // Applies to every registered logger, and initLogInstance copies the flag into each
        // replacement, so the setting survives a day change.
        for (Map.Entry<String, ILog> entry : sLogMap.entrySet()) {
            entry.getValue().setPrintConsole(isPrintConsole);
        }
    }

    /**
     * 是否允许写入文件
     *
     * @param isWriteFile
     */
    public static void writeFile(boolean isWriteFile) {
        for (Map.Entry<String, ILog> entry : sLogMap.entrySet()) {
            entry.getValue().setWriteFile(isWriteFile);
        }
    }

    /**
     * 返回日志文件列表信息
     */
    public static List<File> getLogFiles() {
        // Uses the same .log filter and newest-first order as clearHistory. A missing or
        // unlistable directory yields an empty ArrayList; otherwise the result is a fixed-size
        // list backed by the array, so callers cannot add or remove entries.
        List<File> resultFiles;
        File logFilePath = getLogFilePath();
        if (logFilePath.exists()) {
            File[] files = logFilePath.listFiles(new FileFilter(LogConstant.FILE_SUFFIX));
            if (files != null) {
                List<File> mFiles = Arrays.asList(files);
                Collections.sort(mFiles, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        return Long.compare(rhs.lastModified(), lhs.lastModified());
                    }
                });
                resultFiles = mFiles;
            } else {
                resultFiles = new ArrayList<>();
            }
        } else {
            resultFiles = new ArrayList<>();
        }
        return resultFiles;
    }

    /**
     * 返回日志文件存储路径
     *
     * @return
     */
    private static String getLogPath() {
        // Builds <log dir>/<process name>_yyyy-MM-dd.log. If getProcessName returns null, string
        // concatenation puts the text null in its place.
        return getLogFilePath().getPath() + File.separator + getProcessName(ContextManager.getContext()) + new SimpleDateFormat("_yyyy-MM-dd").format(new Date()) + LogConstant.FILE_SUFFIX;
    }

    public static File getLogFilePath() {
        // Uses the external files dir of type log when storage is mounted, otherwise files/log in
        // internal storage, and creates it if needed.
        return LogHelper.getCacheDirectory(ContextManager.getContext(), LogConstant.SUFFIX);
    }

    private static String getMethodName() {
        StackTraceElement[] sts = new Throwable().getStackTrace();
        return sts[1].getFileName() + "->" + sts[1].getMethodName();
    }

    /**
     * 获取进程的名称
     *
     * @param cxt
     * @return 当前进程名称，未找到时返回null
     */
    public static String getProcessName(Context cxt) {
        // Matches this pid against the running app processes; a missing service, list or match
        // yields null.
        int pid = Process.myPid();
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
            if (runningApps == null) {
                return null;
            }
            for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
                if (procInfo.pid == pid) {
                    return procInfo.processName;
                }
            }
        }
        return null;
    }
}
