/*
 * Shows a list of live sessions; each row has a cover image, a subject, a start time, a status
 * badge and, for status 10 only, a watch count. The integer status drives three things in
 * onBindViewHolder: the time color through changeTimeColor, the badge text and fill through
 * fillStatusBg, and whether the watch count is visible. The code's own notes map 0, 1, 2 and 10 to
 * advance notice, live, cancelled and replay. onCreateViewHolder inflates a no-live placeholder
 * layout when the view type is VIEW_TYPE_EMPTY.
 */
package com.alvoria.phone.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.phone.R;
import com.alvoria.phone.utils.TimeUtil;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.MViewHolder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import ecm.model.LiveInfo;

import java.util.List;

public class LiveListAdapter extends MAdapter<LiveInfo, LiveListAdapter.LiveListViewHolder> {

    public LiveListAdapter(List<LiveInfo> dataList) {
        super(dataList);
    }

    @Override
    public LiveListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_EMPTY) {
            return new LiveListViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_no_live, parent, false));
        } else {
            return new LiveListViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_live_list_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(LiveListViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Only a non-empty list is bound, so the placeholder row created for VIEW_TYPE_EMPTY skips
        // all the work below.
        if (dataList != null && dataList.size() > 0) {
            LiveInfo data = dataList.get(position);
            // The same crop and rounded-corner options serve both the default and the real cover,
            // so both look alike; the radius comes from a dimension resource in pixels.
            int cornerRadius = holder.getItemView().getResources().getDimensionPixelSize(R.dimen.live_cover_rounding_radius);
            RequestOptions myOptions  =  RequestOptions
                    .bitmapTransform(new MultiTransformation<Bitmap>(new CenterCrop(), new RoundedCorners(cornerRadius)))
                    .placeholder(R.mipmap.default_live_video_bg)
                    .error(R.mipmap.default_live_video_bg);
            // A missing cover URL, or the default-cover flag set to 1, shows the bundled image
            // with the subject drawn over it. A real cover hides that overlay again, which matters
            // for recycled holders.
            if (TextUtils.isEmpty(data.getCoverUrl()) || data.getIsDefaultCover() ==1) {
                // 使用默认封面图
                Glide.with(holder.ivCover.getContext()).applyDefaultRequestOptions(myOptions)
                        .load(R.mipmap.default_live_video_bg)
                        .into(holder.ivCover);
                holder.tvNameOnCover.setVisibility(View.VISIBLE);
                holder.tvNameOnCover.setText(data.getSubject());
            } else {
                Glide.with(holder.ivCover.getContext()).applyDefaultRequestOptions(myOptions)
                        .load(data.getCoverUrl()).into(holder.ivCover);
                holder.tvNameOnCover.setVisibility(View.GONE);
            }
            holder.tvName.setText(data.getSubject());
            changeTimeColor(holder.tvTime, data.getStatus());
            // The start timestamp is formatted by TimeUtil with the pattern yyyy-MM-dd HH:mm.
            holder.tvTime.setText(TimeUtil.unixTimestamp2BeijingTime(data.getStartTimeStamp(), "yyyy-MM-dd HH:mm"));
            // The count is placed into the count_of_view_live string through String.format; every
            // other status hides the count.
            if (data.getStatus() == 10) {
                holder.tvWatch.setText(String.format(holder.tvWatch.getContext().getString(R.string.count_of_view_live), data.getWatchCount()));
                holder.tvWatch.setVisibility(View.VISIBLE);
            } else {
                holder.tvWatch.setVisibility(View.GONE);
            }
            fillStatusBg(holder.tvStatus, data.getStatus());
        }
    }

    @Override
    public void add(List<LiveInfo> insertedData) {
        if (insertedData == null) return;
        for (LiveInfo data : insertedData) {
            if (data != null) {
                dataList.add(data);
            }
        }
    }

    /**
     * Statuses not listed keep the text color from the view's last binding, since nothing resets
     * it.
     */
    private void changeTimeColor(TextView textView, int status) {
        switch (status) {
            case 0:
                // 提前公告
                textView.setTextColor(0xFF2196F3);
                break;
            case 1:
                // 直播中
                textView.setTextColor(0xFF4CAF50);
                break;
            case 2:
            case 10:
                // 取消直播、回放
                textView.setTextColor(0xFF999999);
                break;
        }
    }

    private void fillStatusBg(TextView textView, int status) {
        // The badge background must be a GradientDrawable or this cast throws; its fill is
        // recolored per status. As in changeTimeColor, an unlisted status keeps the previous text
        // and color.
        GradientDrawable drawable = (GradientDrawable) textView.getBackground();
        switch (status) {
            case 0:
                // 提前公告
                textView.setText(R.string.live_advance_notice);
                drawable.setColor(textView.getResources().getColor(R.color.color_live_advance_notice));
                break;
            case 1:
                // 直播中
                textView.setText(R.string.living);
                drawable.setColor(textView.getResources().getColor(R.color.color_live_living));
                break;
            case 10:
                // 回放
                textView.setText(R.string.live_watch_replay);
                drawable.setColor(textView.getResources().getColor(R.color.color_live_replay));
                break;
            case 2:
                // 取消直播
                textView.setText(R.string.live_cancelled);
                drawable.setColor(textView.getResources().getColor(R.color.color_live_cancelled));
                break;
        }
    }

    static class LiveListViewHolder extends MViewHolder {

        ImageView ivCover;
        TextView tvName;
        TextView tvTime;
        TextView tvWatch; // 观看人数
        TextView tvStatus;
        ImageView ivWatch;
        TextView tvNameOnCover;

        public LiveListViewHolder(View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_live_cover);
            tvName = itemView.findViewById(R.id.tv_live_name);
            tvTime = itemView.findViewById(R.id.tv_live_time);
            tvWatch = itemView.findViewById(R.id.tv_live_watch);
            tvStatus = itemView.findViewById(R.id.tv_live_status);
            ivWatch = itemView.findViewById(R.id.iv_live_watch);
            tvNameOnCover = itemView.findViewById(R.id.tv_live_name_on_cover);
        }
    }

}
