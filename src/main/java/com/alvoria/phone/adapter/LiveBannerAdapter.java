/*
 * Feeds a looping banner of live streams: the item count is the list size times 100000, and each
 * position maps back to a list entry by modulo, so scrolling seems endless. Cover size is worked
 * out once, at construction, as the screen width minus two dp_13 margins, in 16:9. Image loading
 * is handed to the OnLoadImageListener the caller supplies, and without it rows get only the
 * base-class binding.
 */
package com.alvoria.phone.adapter;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.phone.R;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.MViewHolder;

import ecm.model.LiveInfo;

import java.util.List;

public class LiveBannerAdapter extends MAdapter<LiveInfo, LiveBannerAdapter.LivePagerViewHolder> {

    private final OnLoadImageListener loadImageListener;
    private int coverWidth;
    private int coverHeight;

    public LiveBannerAdapter(Context context, List<LiveInfo> liveList, OnLoadImageListener loadImageListener) {
        super(liveList);
        this.dataList = liveList;
        this.loadImageListener = loadImageListener;
        caculatCoverSize(context);
    }

    /**
     * Reads the display size once, so later rotation or window changes do not resize covers.
     * Example: a 1080 px screen with dp_13 at 39 px gives a width of 1002 and a height of 1002 * 9
     * / 16 = 563, as integer division drops the fraction.
     */
    private void caculatCoverSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point screenPoint = new Point();
        wm.getDefaultDisplay().getSize(screenPoint);
        int screenWidth = screenPoint.x;
        // 根据16:9的比例计算出显示的宽高
        coverWidth = screenWidth - context.getResources().getDimensionPixelSize(R.dimen.dp_13) * 2;
        coverHeight = coverWidth * 9 / 16;
    }

    @Override
    public LivePagerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_banner_item, parent, false);
        return new LivePagerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LivePagerViewHolder livePagerViewHolder, int position) {
        super.onBindViewHolder(livePagerViewHolder, position);
        // Modulo maps the large virtual position to a real entry; with three lives, position
        // 100004 binds entry 2. A null or empty list reports zero items, so binding never runs
        // with a size of zero.
        final int listIdx = position % dataList.size();
        if (loadImageListener != null) {
            // 重新设置封面宽高
            ViewGroup.LayoutParams layoutParams = livePagerViewHolder.ivCover.getLayoutParams();
            layoutParams.width = coverWidth;
            layoutParams.height = coverHeight;
            livePagerViewHolder.ivCover.setLayoutParams(layoutParams);

            LiveInfo live = dataList.get(listIdx);
            // 是否显示直播名
            if (TextUtils.isEmpty(live.getCoverUrl())||live.getIsDefaultCover()==1) {
                livePagerViewHolder.tvLiveName.setText(live.getSubject());
                livePagerViewHolder.tvLiveName.setVisibility(View.VISIBLE);
            } else {
                livePagerViewHolder.tvLiveName.setVisibility(View.GONE);
            }

            // Passes the list index rather than the adapter position, so the loader sees the same
            // index for every repeat of an entry.
            loadImageListener.loadImage(live, listIdx, livePagerViewHolder.ivCover);
        }
    }

    @Override
    public int getItemCount() {
        return dataList != null ? dataList.size() * 100000 : 0;
    }

    public interface OnLoadImageListener {
        void loadImage(LiveInfo live, int i, ImageView ivCover);
    }

    static class LivePagerViewHolder extends MViewHolder {
        ImageView ivCover;
        TextView tvLiveName;

        public LivePagerViewHolder(View itemView) {
            super(itemView);
            ivCover = (ImageView) itemView.findViewById(R.id.iv_cover);
            tvLiveName = (TextView) itemView.findViewById(R.id.tv_live_name);
        }
    }
}
