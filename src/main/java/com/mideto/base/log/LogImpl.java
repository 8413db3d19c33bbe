package com.mideto.base.log;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * The log sink of LogManager: each message to logcat and/or, formatted by LogHelper, appended to
 * one file (flushed per line, so a crash report reaches the disk before the process dies). Both
 * outputs are on until LogManager switches them.
 */
public class LogImpl implements ILog {
    private final File mFile;
    private boolean mPrintConsole = true;
    private boolean mWriteFile = true;
    private Writer mWriter;

    public LogImpl(String path) {
        this.mFile = new File(path);
    }

    @Override
    public void setPrintConsole(boolean printConsole) {
        this.mPrintConsole = printConsole;
    }

    @Override
    public boolean isPrintConsole() {
        return mPrintConsole;
    }

    @Override
    public void setWriteFile(boolean writeFile) {
        this.mWriteFile = writeFile;
    }

    @Override
    public boolean isWriteFile() {
        return mWriteFile;
    }

    @Override
    public void print(int level, String tag, String msg) {
        if (mPrintConsole) {
            // LogConstant levels (VERBOSE 1 .. ASSERT 6) are one below android.util.Log's.
            Log.println(level + 1, tag, msg);
        }
        if (mWriteFile) {
            write(LogHelper.formatLog(level, tag, msg));
        }
    }

    private synchronized void write(String line) {
        try {
            if (mWriter == null) {
                mWriter = new OutputStreamWriter(new FileOutputStream(mFile, true), StandardCharsets.UTF_8);
            }
            mWriter.write(line);
            mWriter.write('\n');
            mWriter.flush();
        } catch (IOException e) {
            Log.e(LogConstant.TAG, "cannot write " + mFile + ": " + e.getMessage());
            close();
        }
    }

    @Override
    public synchronized void close() {
        if (mWriter != null) {
            try {
                mWriter.close();
            } catch (IOException ignored) {
            }
            mWriter = null;
        }
    }
}
