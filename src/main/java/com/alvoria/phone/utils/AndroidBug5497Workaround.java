package com.alvoria.phone.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * In a full-screen or status-bar-translucent window, adjustResize does not shrink the content
 * when the soft keyboard opens (Android issue 5497). This resizes the content's first child to the
 * visible area itself whenever the keyboard covers more than a quarter of the screen.
 */
public class AndroidBug5497Workaround {
    private final View child;
    private final ViewGroup.LayoutParams params;
    private final int originalHeight;
    private int lastUsableHeight;

    public static void assistActivity(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            new AndroidBug5497Workaround(content.getChildAt(0));
        }
    }

    private AndroidBug5497Workaround(View child) {
        this.child = child;
        this.params = child.getLayoutParams();
        this.originalHeight = params.height;
        child.getViewTreeObserver().addOnGlobalLayoutListener(this::resizeChild);
    }

    private void resizeChild() {
        Rect visible = new Rect();
        child.getWindowVisibleDisplayFrame(visible);
        int usableHeight = visible.bottom;
        if (usableHeight == lastUsableHeight) {
            return;
        }
        lastUsableHeight = usableHeight;
        int fullHeight = child.getRootView().getHeight();
        int covered = fullHeight - usableHeight;
        params.height = covered > fullHeight / 4 ? fullHeight - covered : originalHeight;
        child.requestLayout();
    }
}
