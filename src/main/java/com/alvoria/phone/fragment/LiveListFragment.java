/*
 * Shows the live-stream home tab: a search entry, an auto-scrolling banner, a row of status tabs
 * and a paged list filtered by the chosen status. queryLiveList and queryBanner both go through
 * requestLives, which posts one JSON body to the same endpoint and parses data.data into LiveInfo
 * objects; the two differ in status, page size and cancel tag. The selected status and the last
 * loaded page are fields shared by tab clicks, pull-to-refresh and load-more. onResume reloads
 * both lists and restarts the banner timer; onPause stops the timer and cancels both tagged
 * requests.
 */
package com.alvoria.phone.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import cm.listener.FunCallback;
import cm.model.UlinkError;

import com.alvoria.phone.R;
import com.alvoria.phone.activity.LivingAcitivity;
import com.alvoria.phone.activity.SearchLiveActivity;
import com.alvoria.phone.adapter.LiveBannerAdapter;
import com.alvoria.phone.adapter.LiveListAdapter;
import com.alvoria.phone.adapter.LiveTypeAdapter;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.LiveTypeModel;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.view.recyclerview.MRecyclerView;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.json.JsonUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.reflect.TypeToken;

import ecm.model.LiveInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页“直播间”页：顶部搜索入口，正在直播的轮播，按状态（全部/直播中/预告/回放）分类的直播列表，
 * 下拉刷新、上拉加载更多。点击直播进入 LivingAcitivity（由它决定登录、验证码或预登记）。
 */
public class LiveListFragment extends BaseFragment {
    private static final String TAG = "LiveListFragment";
    /**
     * This is the page size for the list. A page shorter than this marks the end, so load-more
     * stops.
     */
    private static final int ROWS = 10;
    private static final int BANNER_ROWS = 5;
    private static final long BANNER_INTERVAL_MS = 5000;

    private ViewPager2 vpBanner;
    private MRecyclerView rvLiveList;
    private LiveTypeAdapter typeAdapter;
    private LiveListAdapter liveListAdapter;
    private LiveBannerAdapter bannerAdapter;
    private final List<LiveInfo> liveList = new ArrayList<>();
    private final List<LiveInfo> bannerList = new ArrayList<>();
    /**
     * This is the status filter sent with each list request. -1 belongs to the first tab, and the
     * other tabs send 1, 0 and 10.
     */
    private int status = -1;
    /**
     * This is the last page that loaded successfully. Load-more asks for page + 1, and only a
     * successful response moves it forward.
     */
    private int page = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Advances the banner one page every BANNER_INTERVAL_MS and always reposts itself, so it keeps
     * running until it is removed from the handler. With zero or one banner it only reschedules.
     */
    private final Runnable bannerScroller = new Runnable() {
        @Override
        public void run() {
            if (vpBanner != null && bannerList.size() > 1) {
                vpBanner.setCurrentItem(vpBanner.getCurrentItem() + 1, true);
            }
            handler.postDelayed(this, BANNER_INTERVAL_MS);
        }
    };

    /**
     * 一个分类标签，对应 getLiveList 的 status 条件。
     */
    private static class StatusType extends LiveTypeModel {
        private final String label;
        private final int status;

        StatusType(String label, int status) {
            this.label = label;
            this.status = status;
        }

        @Override
        public String getName() {
            return label;
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_live_list;
    }

    @Override
    public void initData() {
    }

    @Override
    public void initView() {
        view.findViewById(R.id.ll_live_search).setOnClickListener(v -> startActivity(new Intent(mActivity, SearchLiveActivity.class)));

        vpBanner = view.findViewById(R.id.vp_live_banner);
        bannerAdapter = new LiveBannerAdapter(mActivity, bannerList, this::loadBannerCover);
        vpBanner.setAdapter(bannerAdapter);

        RecyclerView rvType = view.findViewById(R.id.rv_live_type);
        List<LiveTypeModel> types = Arrays.asList(
                new StatusType(getString(R.string.live_type_all), -1),
                new StatusType(getString(R.string.living), 1),
                new StatusType(getString(R.string.live_advance_notice), 0),
                new StatusType(getString(R.string.live_watch_replay), 10));
        typeAdapter = new LiveTypeAdapter(types);
        // Choosing a tab updates status and reloads page one, which replaces the list.
        typeAdapter.setOnItemClickListener((v, type, position) -> {
            typeAdapter.selectItem(position);
            status = ((StatusType) type).status;
            queryLiveList(1, false);
        });
        rvType.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
        // 先选中“全部”再设置 adapter，避免对未绑定的 -1 位置发通知
        typeAdapter.selectItem(0);
        rvType.setAdapter(typeAdapter);

        rvLiveList = view.findViewById(R.id.rv_live_list);
        liveListAdapter = new LiveListAdapter(liveList);
        liveListAdapter.setOnItemClickListener((v, live, position) -> openLive(live.getId()));
        rvLiveList.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
        rvLiveList.setAdapter(liveListAdapter);
        // Pull-to-refresh reloads both the list and the banner; load-more asks for page + 1 and
        // appends the result.
        rvLiveList.setOnRefreshListener(new MRecyclerView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                queryLiveList(1, false);
                queryBanner();
            }

            @Override
            public void onLoadMore() {
                queryLiveList(page + 1, true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        queryLiveList(1, false);
        queryBanner();
        // The callback is removed first, so repeated onResume calls leave one pending scroll
        // instead of stacking timers.
        handler.removeCallbacks(bannerScroller);
        handler.postDelayed(bannerScroller, BANNER_INTERVAL_MS);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(bannerScroller);
        AsyncHttpUtil.cancelTag("getLiveList");
        AsyncHttpUtil.cancelTag("getLiveBanner");
    }

    private void openLive(String liveId) {
        // 直播 ID 以 ulink_confid 传入，与搜索页、会议信息页相同
        Intent intent = new Intent(mActivity, LivingAcitivity.class);
        intent.putExtra("ulink_confid", liveId);
        startActivity(intent);
    }

    private void loadBannerCover(LiveInfo live, int index, ImageView ivCover) {
        int radius = getResources().getDimensionPixelSize(R.dimen.live_cover_rounding_radius);
        // Crops to the center first and then rounds, so the corners are cut on the cropped bitmap
        // with a radius of live_cover_rounding_radius pixels.
        RequestOptions options = RequestOptions
                .bitmapTransform(new MultiTransformation<Bitmap>(new CenterCrop(), new RoundedCorners(radius)))
                .placeholder(R.mipmap.default_live_video_bg)
                .error(R.mipmap.default_live_video_bg);
        // The bundled default image is used when the stream has no cover URL or flags its cover as
        // default (isDefaultCover == 1). Otherwise the URL is loaded, with the default image as
        // placeholder and error image.
        boolean defaultCover = TextUtils.isEmpty(live.getCoverUrl()) || live.getIsDefaultCover() == 1;
        Glide.with(ivCover.getContext()).applyDefaultRequestOptions(options)
                .load(defaultCover ? (Object) R.mipmap.default_live_video_bg : live.getCoverUrl())
                .into(ivCover);
        ivCover.setOnClickListener(v -> openLive(live.getId()));
    }

    private void queryLiveList(int page, boolean isAdd) {
        // A pending list request under the same tag is canceled before the new one is sent, so
        // only the latest tab, refresh or load-more request should answer.
        AsyncHttpUtil.cancelTag("getLiveList");
        requestLives("getLiveList", status, page, ROWS, new FunCallback<List<LiveInfo>>() {
            @Override
            public void onSuccess(List<LiveInfo> lives) {
                // The append path records the requested page only on success. A refresh resets
                // page to 1 and replaces liveList in place, because the adapter was built on that
                // list.
                if (isAdd) {
                    LiveListFragment.this.page = page;
                    liveListAdapter.add(lives);
                } else {
                    LiveListFragment.this.page = 1;
                    liveList.clear();
                    liveList.addAll(lives);
                }
                liveListAdapter.notifyDataSetChanged();
                // A short page, for example 7 of 10, ends paging. A full page of 10 leaves
                // load-more enabled even if nothing follows.
                rvLiveList.setNoMore(lives.size() < ROWS);
                rvLiveList.refreshComplete();
            }

            @Override
            public void onFailure(UlinkError error) {
                // Both the refresh and the load-more indicators are closed, since either one could
                // have started this request.
                LogUtil.e(TAG, "查询直播列表失败：" + error.errorMessage);
                rvLiveList.refreshComplete();
                rvLiveList.loadComplete();
            }
        });
    }

    private void queryBanner() {
        // The banner is fixed to status 1, page 1 and BANNER_ROWS, and unlike the list it is not
        // canceled before sending.
        requestLives("getLiveBanner", 1, 1, BANNER_ROWS, new FunCallback<List<LiveInfo>>() {
            @Override
            public void onSuccess(List<LiveInfo> lives) {
                bannerList.clear();
                bannerList.addAll(lives);
                bannerAdapter.notifyDataSetChanged();
                vpBanner.setVisibility(bannerList.isEmpty() ? View.GONE : View.VISIBLE);
                if (!bannerList.isEmpty()) {
                    // 从中间开始，左右都可无限滑动
                    int middle = bannerAdapter.getItemCount() / 2;
                    vpBanner.setCurrentItem(middle - middle % bannerList.size(), false);
                }
            }

            @Override
            public void onFailure(UlinkError error) {
                LogUtil.e(TAG, "查询直播轮播失败：" + error.errorMessage);
            }
        });
    }

    /**
     * POST getLiveList，返回 data.data 中的直播；其他应答按失败处理。
     */
    private void requestLives(String tag, int status, int page, int rows, FunCallback<List<LiveInfo>> callback) {
        // A JSONException here is only logged, and the request still goes out with whatever fields
        // were already put.
        JSONObject obj = new JSONObject();
        try {
            obj.put("subject", "");
            obj.put("page", page);
            obj.put("rows", rows);
            obj.put("status", status);
        } catch (JSONException e) {
            LogUtil.e(TAG, e.getLocalizedMessage());
        }
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/getLiveList")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag(tag)
                .reqObj(obj.toString())
                .mainThread(true)
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String data) {
                        // Responses that arrive after the fragment is no longer added are dropped,
                        // and onFailed checks the same, so neither callback runs then.
                        if (!isAdded()) return;
                        try {
                            JSONObject res = new JSONObject(data);
                            JSONObject dataObj = res.optJSONObject("data");
                            JSONArray lives = dataObj != null ? dataObj.optJSONArray("data") : null;
                            // Success needs code 0 and an array at data.data. For example
                            // {"code":0,"data":{"data":[]}} yields an empty list, while code 0
                            // with no inner array is reported as a failure with code 0 and the
                            // message field.
                            if (res.optInt("code") == 0 && lives != null) {
                                List<LiveInfo> list = JsonUtils.fromJson(lives.toString(), new TypeToken<List<LiveInfo>>() {
                                }.getType());
                                // A null parse result becomes an empty list, so callers always
                                // receive a non-null list.
                                callback.onSuccess(list != null ? list : new ArrayList<>());
                            } else {
                                callback.onFailure(new UlinkError(res.optInt("code"), res.optString("message")));
                            }
                        } catch (JSONException e) {
                            // Malformed JSON is reported with code 0 and the parser's message.
                            callback.onFailure(new UlinkError(0, e.getLocalizedMessage()));
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        if (isAdded()) {
                            callback.onFailure(new UlinkError(code, msg));
                        }
                    }
                });
    }

    @Override
    public void onDestroyView() {
        // Clears the banner timer and any other posts on the handler, so none of them run after
        // the view is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
