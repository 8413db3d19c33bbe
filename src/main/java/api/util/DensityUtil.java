package api.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * dp/sp to pixel conversion (rounded to the nearest pixel) and the screen size, for the SDK and
 * the app alike.
 */
public class DensityUtil {

    public static int dp2px(Context context, float dp) {
        return Math.round(dp * metrics(context).density);
    }

    public static int sp2px(Context context, float sp) {
        return Math.round(sp * metrics(context).scaledDensity);
    }

    public static int getScreenWidthPixels(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeightPixels(Context context) {
        return metrics(context).heightPixels;
    }

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
