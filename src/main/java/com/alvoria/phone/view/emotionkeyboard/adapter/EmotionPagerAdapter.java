/*
 * Shows each emotion page as one GridView that was built in advance and passed to the constructor.
 * onCreateViewHolder inflates an empty page container. onBindViewHolder moves the grid for that
 * position into the container, first detaching it from wherever it is attached now.
 */
package com.alvoria.phone.view.emotionkeyboard.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvoria.phone.R;

import java.util.List;

public class EmotionPagerAdapter extends RecyclerView.Adapter<EmotionPagerAdapter.EmotionPageViewHolder> {

    private List<GridView> gridViews;

    public EmotionPagerAdapter(List<GridView> gridViews) {
        this.gridViews = gridViews;
    }

    @Override
    public EmotionPageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_emotion_pager_item, parent, false);
        return new EmotionPageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(EmotionPageViewHolder holder, int position) {
        ViewGroup itemView = (ViewGroup) holder.itemView;
        View grid = gridViews.get(position);
        // Skip the swap when the container's first child is already this grid, so rebinding the
        // same page keeps it attached.
        if (!grid.equals(itemView.getChildAt(0))) {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            itemView.removeAllViews();
            // A view can have only one parent; addView throws IllegalStateException if another
            // holder still has this grid attached.
            if (grid.getParent() instanceof ViewGroup) {
                ((ViewGroup) grid.getParent()).removeView(grid);
            }
            itemView.addView(grid, layoutParams);
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero pages instead of throwing.
        return gridViews != null ? gridViews.size() : 0;
    }

    static class EmotionPageViewHolder extends RecyclerView.ViewHolder {
        public EmotionPageViewHolder(View itemView) {
            super(itemView);
        }
    }
}
