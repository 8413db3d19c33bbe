// Stand-in for AndroidFilePicker's entry point (the library is not served): starts a pick request and
// keeps the paths of the files last picked.
package me.rosuh.filepicker.config;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public enum FilePickerManager {
    INSTANCE;

    private FilePickerConfig config;
    private final List<String> picked = new ArrayList<>();

    public FilePickerConfig from(Activity activity) {
        return new FilePickerConfig(activity);
    }

    synchronized void start(FilePickerConfig request) {
        config = request;
        picked.clear();
    }

    /**
     * The request being picked for, or null.
     */
    public synchronized FilePickerConfig getConfig() {
        return config;
    }

    public synchronized void setPicked(List<String> paths) {
        picked.clear();
        picked.addAll(paths);
    }

    /**
     * The absolute paths of the files last picked.
     */
    public synchronized List<String> obtainData() {
        return new ArrayList<>(picked);
    }
}
