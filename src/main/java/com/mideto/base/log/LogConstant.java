/*
 * Shared file names, numeric levels with their one-letter labels, and the number of log files
 * kept.
 */
package com.mideto.base.log;

public class LogConstant {
    public static final String FILE_SUFFIX = ".log";

    public static final String DEF_NAME = "log";

    /**
     * Levels run from 1 to 6; formatLog maps each to its letter, and any other value gets V.
     */
    public static final int VERBOSE = 0x0001;

    public static final int DEBUG = 0x0002;

    public static final int INFO = 0x0003;

    public static final int WARN = 0x0004;

    public static final int ERROR = 0x0005;

    public static final int ASSERT = 0x0006;

    public static final String TAG = "LOG";

    public static final String V = "V";

    public static final String D = "D";

    public static final String I = "I";

    public static final String W = "W";

    public static final String E = "E";

    public static final String A = "A";

    public static final int MAX_HISTORY = 5;

    public static final String SUFFIX = "log";
}
