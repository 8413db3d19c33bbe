/*
 * Sends each log line to two sinks, Bugly's BuglyLog (kept with crash reports) and the shared
 * LogManager, and each level method forwards the same tag and text to both in that order. It also
 * builds a timestamped zip file path inside LogManager's log directory for packing those logs.
 */
package com.alvoria.phone.utils;

import android.text.TextUtils;

import com.mideto.base.log.LogManager;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.File;

/**
 * 程序内的简易日志记录工具，便于复用
 */
public class LogUtil {
    /**
     * 日志输出级别
     * @param tag   输出日志的TAG，一般是程序名称标识
     * @param log   输出的日志内容
     */
    public static void v(String tag, String log){
        BuglyLog.v(tag, log);
        LogManager.v(tag, log);
    }

    /**
     * 日志输出级别
     * @param tag   输出日志的TAG，一般是程序名称标识
     * @param log   输出的日志内容
     */
    public static void d(String tag, String log){
        BuglyLog.d(tag, log);
        LogManager.d(tag, log);
    }

    /**
     * 日志输出级别
     * @param tag   输出日志的TAG，一般是程序名称标识
     * @param log   输出的日志内容
     */
    public static void i(String tag, String log){
        BuglyLog.i(tag, log);
        LogManager.i(tag, log);
    }

    /**
     * 日志输出级别
     * @param tag   输出日志的TAG，一般是程序名称标识
     * @param log   输出的日志内容
     */
    public static void w(String tag, String log){
        BuglyLog.w(tag, log);
        LogManager.w(tag, log);
    }

    /**
     * 日志输出级别
     * @param tag   输出日志的TAG，一般是程序名称标识
     * @param log   输出的日志内容
     */
    public static void e(String tag, String log){
        BuglyLog.e(tag, log);
        LogManager.e(tag, log);
    }


    /**
     * 生成日志打包文件路径
     * 命名规则：终端名称(或tmp-ANDROID)-用户名-时间.zip
     *
     * @return 生成的文件路径
     */
    public static String generateLogOutputZipFilePath(){
        // Both values are read from SpfUtils under these keys and fall back to empty strings when
        // unset.
        String terminalName = SpfUtils.getString("sp_ecm_terminal_name", "");
        String userName = SpfUtils.getString("ulink_name", "");

        String time = TimeUtil.getCurrentTime("yyyyMMddHHmmss");
        StringBuilder nameBuilder = new StringBuilder();

        // The path is the log directory, a separator, the terminal name or tmp-ANDROID, an
        // optional user name, then the time; e.g. terminal T1 with no user gives DIR/T1-TIME.zip,
        // and with neither set gives DIR/tmp-ANDROID-TIME.zip.
        nameBuilder.append(LogManager.getLogFilePath().getAbsolutePath());
        nameBuilder.append(File.separator);
        if (!TextUtils.isEmpty(terminalName)){
            nameBuilder.append(terminalName).append("-");
        }else {
            nameBuilder.append("tmp-ANDROID-");
        }
        // An empty user name is skipped along with its dash, so no doubled dash appears.
        if (!TextUtils.isEmpty(userName)){
            nameBuilder.append(userName).append("-");
        }
        nameBuilder.append(time)
                .append(".zip");

        return nameBuilder.toString();
    }
}
