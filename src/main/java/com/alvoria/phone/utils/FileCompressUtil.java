package com.alvoria.phone.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips files on the calling thread; the listener is called on that thread too.
 */
public class FileCompressUtil {
    public static final int ERROR_NO_FILE = -1;
    public static final int ERROR_IO = -2;

    public interface FileExpressListener {
        void onStart();

        void onSucceed();

        void onFailed(int errorCode, String errorMsg);
    }

    /**
     * Each file becomes one entry named after the file (folders are added with their contents).
     * Fails with ERROR_NO_FILE when the list is empty or a file is missing, ERROR_IO on a write error.
     */
    public static void zipFiles(List<File> files, File zipFile, FileExpressListener listener) {
        listener.onStart();
        if (files == null || files.isEmpty()) {
            listener.onFailed(ERROR_NO_FILE, "no file to compress");
            return;
        }
        for (File file : files) {
            if (file == null || !file.exists()) {
                listener.onFailed(ERROR_NO_FILE, "file not found: " + file);
                return;
            }
        }
        File dir = zipFile.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                addEntry(zip, file, file.getName());
            }
        } catch (IOException e) {
            listener.onFailed(ERROR_IO, e.getMessage());
            return;
        }
        listener.onSucceed();
    }

    private static void addEntry(ZipOutputStream zip, File file, String name) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            zip.putNextEntry(new ZipEntry(name + "/"));
            zip.closeEntry();
            if (children != null) {
                for (File child : children) {
                    addEntry(zip, child, name + "/" + child.getName());
                }
            }
            return;
        }
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                zip.write(buffer, 0, n);
            }
        }
        zip.closeEntry();
    }
}
