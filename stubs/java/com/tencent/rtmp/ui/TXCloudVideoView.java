// Stand-in for the Tencent LiteAV video view (LiteAV is native-only on Central). No video can be
// decoded here: the view is a plain placeholder that fills itself with a solid dark colour.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    private static final int PLACEHOLDER_COLOR = 0xFF1E1E1E;

    public TXCloudVideoView(Context context) {
        this(context, null);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(PLACEHOLDER_COLOR);
    }

    /**
     * Releases the view when its page goes away; the placeholder holds nothing to release.
     */
    public void onDestroy() {
        removeAllViews();
    }
}
