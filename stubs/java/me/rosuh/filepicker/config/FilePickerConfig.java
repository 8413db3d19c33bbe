// Stand-in for AndroidFilePicker's pick request (the library is not served): the file types shown and
// how many files may be picked; forResult opens the picker (FilePickActivity).
package me.rosuh.filepicker.config;

import android.app.Activity;
import android.content.Intent;

import me.rosuh.filepicker.FilePickActivity;
import me.rosuh.filepicker.filetype.FileType;

import java.util.ArrayList;
import java.util.List;

public class FilePickerConfig {
    private final Activity activity;
    private final List<FileType> fileTypes = new ArrayList<>();
    private boolean onlyRegisteredTypes;
    private int maxSelectable = Integer.MAX_VALUE;

    FilePickerConfig(Activity activity) {
        this.activity = activity;
    }

    /**
     * Sets the types files are matched against; with onlyThese, files matching none of them are not
     * listed.
     */
    public FilePickerConfig registerFileType(List<FileType> types, boolean onlyThese) {
        fileTypes.clear();
        if (types != null) {
            fileTypes.addAll(types);
        }
        this.onlyRegisteredTypes = onlyThese;
        return this;
    }

    public FilePickerConfig maxSelectable(int max) {
        this.maxSelectable = Math.max(1, max);
        return this;
    }

    /**
     * Opens the picker; the activity gets RESULT_OK (and an empty intent) when files were picked,
     * and then reads them from FilePickerManager.INSTANCE.obtainData().
     */
    public void forResult(int requestCode) {
        FilePickerManager.INSTANCE.start(this);
        activity.startActivityForResult(new Intent(activity, FilePickActivity.class), requestCode);
    }

    public int getMaxSelectable() {
        return maxSelectable;
    }

    /**
     * The registered type that accepts a file name, or null.
     */
    public FileType typeOf(String fileName) {
        for (FileType type : fileTypes) {
            if (type.verify(fileName)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Whether a file is listed.
     */
    public boolean shows(String fileName) {
        return !onlyRegisteredTypes || fileTypes.isEmpty() || typeOf(fileName) != null;
    }
}
