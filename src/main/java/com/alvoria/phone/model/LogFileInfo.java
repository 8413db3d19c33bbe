/*
 * Holds a log file together with its name, size, last-modified time and a selected flag for the
 * list. All fields are plain mutable values, set without any checks.
 */
package com.alvoria.phone.model;

import java.io.File;
import java.util.Date;

/**
 * A local log file offered for upload, with its selection state in the list.
 */
public class LogFileInfo {
    private File file;
    private String fileName;
    private long fileSize;
    private Date lastModifyTime;
    /**
     * Defaults to false, so new entries start unselected.
     */
    private boolean selected;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public Date getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(Date lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
