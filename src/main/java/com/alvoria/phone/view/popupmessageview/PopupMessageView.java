package com.alvoria.phone.view.popupmessageview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A column of short notices shown under an anchor view (the meeting header) over the screen.
 * Each notice stays SHOW_MS milliseconds; when the column would grow past its maximum height the
 * oldest notices go first.
 */
public class PopupMessageView extends LinearLayout {
    static final long SHOW_MS = 5000;
    private final float density;
    private int maxHeight = Integer.MAX_VALUE;

    public PopupMessageView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);
    }

    /**
     * Places the column marginX pixels in from both sides and marginY pixels below anchor, width
     * wide (a size or a LayoutParams constant) and at most maxHeight pixels high.
     */
    public PopupMessageView setLocation(ViewGroup anchor, int marginX, int marginY, int width, int maxHeight) {
        this.maxHeight = maxHeight;
        Context context = anchor.getContext();
        View content = context instanceof Activity ? ((Activity) context).findViewById(android.R.id.content) : null;
        if (!(content instanceof FrameLayout)) {
            content = anchor.getRootView().findViewById(android.R.id.content);
        }
        if (content instanceof FrameLayout) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = marginX;
            lp.rightMargin = marginX;
            // The meeting screens call from their conference client's thread: the tree changes on the UI thread.
            FrameLayout frame = (FrameLayout) content;
            frame.post(() -> frame.addView(this, lp));
            anchor.post(() -> {
                int[] anchorPos = new int[2];
                int[] contentPos = new int[2];
                anchor.getLocationInWindow(anchorPos);
                getRootView().findViewById(android.R.id.content).getLocationInWindow(contentPos);
                lp.topMargin = anchorPos[1] - contentPos[1] + anchor.getHeight() + marginY;
                setLayoutParams(lp);
            });
        }
        return this;
    }

    public void popupMessage(PopupMessage message) {
        TextView item = new TextView(getContext());
        int pad = Math.round(10 * density);
        item.setPadding(pad, pad / 2, pad, pad / 2);
        item.setTextColor(Color.WHITE);
        item.setText(message.message);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(6 * density);
        bg.setColor(message.type == PopupMessageType.WAITING_ROOM ? Color.parseColor("#CCF57C00") : Color.parseColor("#CC388E3C"));
        item.setBackground(bg);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad / 2;
        int maxItems = Math.max(1, maxHeight / Math.round(40 * density));
        post(() -> {
            while (getChildCount() >= maxItems) {
                removeViewAt(0);
            }
            addView(item, lp);
            bringToFront();
            postDelayed(() -> removeView(item), SHOW_MS);
        });
    }
}
