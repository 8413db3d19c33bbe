/*
 * Builds a static list of video backgrounds from a fixed table of drawable ids and tracks which
 * one is selected, its bitmap and a human segmentation flag. loadBackground must run first: it
 * resets the flag and the active bitmap, clears the list and refills it. setActiveBackground then
 * indexes into that list, marks one entry selected and copies its bitmap and flag. getBackground
 * and isEnableHumanSeg read that result. All of this state is static and shared by every caller.
 */
package api.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import androidx.core.content.res.ResourcesCompat;

import api.model.VideoBackground;

import com.alvoria.android.sdk.R;
import com.mideto.base.ContextManager;

import java.util.ArrayList;
import java.util.List;

public class BackgroundUtil {

    /**
     * Order follows localResources, except that an image whose drawable loads as null is skipped,
     * which shifts the indexes of the entries after it.
     */
    private final static List<VideoBackground> backgrounds = new ArrayList<>();

    /**
     * The 0 entry is a sentinel for "no background", ic_blur becomes the blur entry, and every
     * other id becomes an image entry.
     */
    private static final int[] localResources = new int[]{
            0,
            R.drawable.ic_blur,
            R.drawable.background,
            R.drawable.background2,
            R.drawable.background3,
            R.drawable.background4,
    };

    private static boolean enableHumanSeg = false;

    public static boolean isEnableHumanSeg() {
        return enableHumanSeg;
    }

    public static void setEnableHumanSeg(boolean enableHumanSeg) {
        BackgroundUtil.enableHumanSeg = enableHumanSeg;
    }

    private static Bitmap activeBackground;

    public static void loadBackground(Context context) {
        // Resetting here means a reload always starts with no active bitmap and segmentation off,
        // whatever was selected before.
        enableHumanSeg = false;
        activeBackground = null;
        backgrounds.clear();

        for (int resourceId : localResources) {
            if (resourceId == 0) {
                // This entry gets true as its fourth constructor argument; the blur and image
                // entries get false.
                backgrounds.add(new VideoBackground(null, VideoBackground.BackgroundType.NO, null, true));
            } else if (resourceId == R.drawable.ic_blur) {
                String uriStr = imageTranslateUri(R.drawable.ic_blur);
                backgrounds.add(new VideoBackground(uriStr, VideoBackground.BackgroundType.BLUR, null, false));
            } else {
                String uriStr = imageTranslateUri(resourceId);
                // The cast assumes each image id is a bitmap resource; a drawable of any other
                // type throws ClassCastException here.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(), resourceId, context.getTheme());
                if (bitmapDrawable != null) {
                    backgrounds.add(new VideoBackground(uriStr, VideoBackground.BackgroundType.IMAGE, bitmapDrawable.getBitmap(), false));
                }
            }
        }

    }

    /**
     * An out-of-range index deselects every entry but leaves the flag and activeBackground as they
     * were. For example, index 1 picks BLUR: the flag becomes true and activeBackground becomes
     * null, because the blur entry was built without a bitmap.
     */
    public static void setActiveBackground(int activeIndex) {
        for (int i = 0; i < backgrounds.size(); i++) {
            VideoBackground background = backgrounds.get(i);
            if (activeIndex == i) {
                background.setSelected(true);
                if (background.getBackgroundType() == VideoBackground.BackgroundType.NO) {
                    enableHumanSeg = false;
                } else if (background.getBackgroundType() == VideoBackground.BackgroundType.BLUR) {
                    enableHumanSeg = true;
                } else {
                    enableHumanSeg = true;
                }
                activeBackground = background.getBackgroundBitmap();
            } else {
                background.setSelected(false);
            }
        }
    }

    public static Bitmap getBackground() {
        return activeBackground;
    }

    /**
     * Returns the live list, so changes made by a caller alter the shared state and the indexes
     * that setActiveBackground uses.
     */
    public static List<VideoBackground> getBackgrounds() {
        return backgrounds;
    }

    public static String imageTranslateUri(int rId) {
        Resources resources = ContextManager.getContext().getResources();
        return Uri.parse("android.resource://" + resources.getResourcePackageName(rId) + "/" + resources.getResourceTypeName(rId) + "/" + resources.getResourceEntryName(rId)).toString();
    }

}
