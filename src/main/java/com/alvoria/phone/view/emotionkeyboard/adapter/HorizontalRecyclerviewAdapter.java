/*
 * Each tab is built in code as a fixed-width ImageView and bound from the caller's models list,
 * which the adapter keeps by reference rather than copying. The selected background is decided
 * from each model's isSelected flag at bind time, so it changes on screen only when that item is
 * bound again. Clicks and long clicks both go to one listener, which can be set or replaced at any
 * time, and receive the holder's current position together with the whole list.
 */
package com.alvoria.phone.view.emotionkeyboard.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alvoria.phone.view.emotionkeyboard.model.ImageModel;

import java.util.List;

/**
 * The emotion panel's tab row: one icon per emotion set, the selected one on a grey background.
 */
public class HorizontalRecyclerviewAdapter extends RecyclerView.Adapter<HorizontalRecyclerviewAdapter.ViewHolder> {
    private final Context context;
    private final List<ImageModel> models;
    private OnClickItemListener onClickItemListener;

    public interface OnClickItemListener {
        void onItemClick(View view, int position, List<ImageModel> models);

        void onItemLongClick(View view, int position, List<ImageModel> models);
    }

    public HorizontalRecyclerviewAdapter(Context context, List<ImageModel> models) {
        this.context = context;
        this.models = models;
    }

    public void setOnClickItemListener(OnClickItemListener listener) {
        this.onClickItemListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Converts dp to pixels for the padding and width below.
        float density = context.getResources().getDisplayMetrics().density;
        ImageView icon = new ImageView(context);
        int padding = (int) (10 * density);
        icon.setPadding(padding, padding, padding, padding);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Each tab is 56 dp wide and as tall as the row; with 10 dp padding on each side, 36 dp is
        // left for the icon.
        icon.setLayoutParams(new RecyclerView.LayoutParams((int) (56 * density), ViewGroup.LayoutParams.MATCH_PARENT));
        return new ViewHolder(icon);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ImageModel model = models.get(position);
        holder.icon.setImageDrawable(model.icon);
        holder.icon.setBackgroundColor(model.isSelected ? Color.parseColor("#E0E0E0") : Color.TRANSPARENT);
        // The listener field is read at click time, so one set after binding still receives the
        // click; getAdapterPosition is used because the holder may have moved since it was bound,
        // and it can be NO_POSITION while a layout is pending.
        holder.icon.setOnClickListener(v -> {
            if (onClickItemListener != null) {
                onClickItemListener.onItemClick(v, holder.getAdapterPosition(), models);
            }
        });
        holder.icon.setOnLongClickListener(v -> {
            if (onClickItemListener != null) {
                onClickItemListener.onItemLongClick(v, holder.getAdapterPosition(), models);
            }
            // Returning true consumes the long press so no ordinary click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no tabs instead of failing.
        return models == null ? 0 : models.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;

        ViewHolder(ImageView icon) {
            super(icon);
            this.icon = icon;
        }
    }
}
