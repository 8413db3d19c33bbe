/*
 * Binds a list of video background choices to rows that show a rounded thumbnail loaded through
 * Glide and a caption picked by background type. Selection lives in each VideoBackground item.
 * setSelected rewrites the flag on every item and notifies each row with the "resetSelected"
 * payload. The payload bind then reapplies only the image view's selected state and does not
 * reload the thumbnail.
 */
package com.alvoria.phone.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import api.model.VideoBackground;

import com.alvoria.phone.R;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.MViewHolder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class VideoBackgroundAdapter extends MAdapter<VideoBackground, VideoBackgroundAdapter.VideoBackgroundViewHolder> {
    public VideoBackgroundAdapter(List<VideoBackground> dataList) {
        super(dataList);
    }

    @Override
    public VideoBackgroundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_video_background_item, parent, false);
        return new VideoBackgroundViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VideoBackgroundViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        VideoBackground data = dataList.get(position);
        // The caption depends only on the type, and an image background gets an empty caption. A
        // type outside these three cases leaves whatever text the recycled row already held.
        switch (data.getBackgroundType()) {
            case NO:
                holder.tvDescription.setText("无");
                break;
            case BLUR:
                holder.tvDescription.setText("背景虚化");
                break;
            case IMAGE:
                holder.tvDescription.setText("");
                break;
        }
        // Center-crop runs first so the bitmap fills the view, then the corners are rounded with a
        // 20-pixel radius; in the other order the crop would cut the rounded corners away.
        MultiTransformation<Bitmap> transformation = new MultiTransformation<>(new CenterCrop(), new RoundedCorners(20));
        RequestOptions requestOptions = RequestOptions.bitmapTransform(transformation);
        Glide.with(holder.ivBackground.getContext())
                .applyDefaultRequestOptions(requestOptions)
                .load(data.getImageUrl())
                .into(holder.ivBackground);
        holder.ivBackground.setSelected(data.isSelected());
    }

    @Override
    public void onBindViewHolder(VideoBackgroundViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        // This is the partial rebind that setSelected asks for: only the selected state is
        // refreshed, so the thumbnail is not fetched again.
        if (payloads.contains("resetSelected")) {
            VideoBackground videoBackground = dataList.get(position);
            holder.ivBackground.setSelected(videoBackground.isSelected());
        }
    }

    /**
     * Marks only the item at position as selected and clears all others. For position 2 in a
     * four-item list, items 0, 1 and 3 become unselected and all four rows are notified. A
     * position outside the list leaves nothing selected.
     */
    public void setSelected(int position) {
        for (int i = 0; i < dataList.size(); i++) {
            VideoBackground videoBackground = dataList.get(i);
            videoBackground.setSelected(i == position);
            notifyItemChanged(i, "resetSelected");
        }
    }

    static class VideoBackgroundViewHolder extends MViewHolder {
        ImageView ivBackground;
        TextView tvDescription;

        public VideoBackgroundViewHolder(View itemView) {
            super(itemView);
            ivBackground = itemView.findViewById(R.id.iv_background);
            tvDescription = itemView.findViewById(R.id.tv_description);
        }
    }
}
