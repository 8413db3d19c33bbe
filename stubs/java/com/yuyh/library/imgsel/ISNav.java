// Stand-in for the ImageSelector library's entry point (the library is not served): opens the picker
// (ui.ImagePickActivity) for a result. The picker answers RESULT_OK with the picked file paths in the
// "result" string list, or RESULT_CANCELED with no intent.
package com.yuyh.library.imgsel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISListConfig;
import com.yuyh.library.imgsel.ui.ImagePickActivity;

import java.util.ArrayList;
import java.util.List;

public class ISNav {
    private static final ISNav INSTANCE = new ISNav();

    private ImageLoader imageLoader;
    private final List<String> lastSelected = new ArrayList<>();

    public static ISNav getInstance() {
        return INSTANCE;
    }

    public void init(ImageLoader loader) {
        this.imageLoader = loader;
    }

    /**
     * Shows a picture with the app's loader; returns false when none was set.
     */
    public boolean displayImage(Context context, String path, ImageView imageView) {
        if (imageLoader == null) {
            return false;
        }
        imageLoader.displayImage(context, path, imageView);
        return true;
    }

    /**
     * Opens the picker from an Activity or an androidx Fragment, which then gets the result.
     */
    public void toListActivity(Object source, ISListConfig config, int requestCode) {
        if (source instanceof Fragment) {
            Fragment fragment = (Fragment) source;
            fragment.startActivityForResult(intent(fragment.requireContext(), config), requestCode);
        } else if (source instanceof Activity) {
            Activity activity = (Activity) source;
            activity.startActivityForResult(intent(activity, config), requestCode);
        } else {
            throw new IllegalArgumentException("source must be an Activity or a Fragment");
        }
    }

    private static Intent intent(Context context, ISListConfig config) {
        Intent intent = new Intent(context, ImagePickActivity.class);
        intent.putExtra(ImagePickActivity.EXTRA_CONFIG, config);
        return intent;
    }

    public synchronized List<String> getLastSelected() {
        return new ArrayList<>(lastSelected);
    }

    public synchronized void setLastSelected(List<String> paths) {
        lastSelected.clear();
        lastSelected.addAll(paths);
    }
}
