/*
 * A leveled message sink whose console and file output are switched separately, and which can be
 * closed.
 */
package com.mideto.base.log;

public interface ILog {
    void setPrintConsole(boolean printConsole);

    boolean isPrintConsole();

    void setWriteFile(boolean writeFile);

    boolean isWriteFile();

    void print(int level, String tag, String msg);

    void close();
}
