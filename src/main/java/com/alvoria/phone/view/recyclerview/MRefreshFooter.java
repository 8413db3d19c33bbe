/*
 * Builds the load-more row once in the constructor: a centered small spinner followed by a label,
 * padded 12dp above and below.
 */
package com.alvoria.phone.view.recyclerview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvoria.phone.R;

/**
 * The "loading more" row at the end of an MRecyclerView: a small spinner and a label.
 */
public class MRefreshFooter extends LinearLayout {

    public MRefreshFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
        setPadding(0, pad, 0, pad);
        // RecyclerView.LayoutParams, so the row spans the list's full width when added as an item.
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
        TextView label = new TextView(context);
        label.setText(R.string.loading);
        // The same 12dp gap separates the label from the spinner.
        label.setPadding(pad, 0, 0, 0);
        addView(label);
    }

    /**
     * The footer is its own view, whereas the header's getContainer() returns a wrapping root.
     */
    public View getContainer() {
        return this;
    }
}
