/*
 * Shows the current user's conferences for today and keeps that list current. The list is fetched
 * on initData, on every onResume and on pull-to-refresh, with one page of up to 50 rows covering
 * the local day. Sticky EventBus messages then patch it in place. A "conf" message inserts a
 * conference that starts today and includes the user. A "live" message looks the conference up by
 * id, then removes or inserts it. The adapter is the shared state: it is built lazily by initList,
 * reused after that, and dropped in onDestroyView and onDestroy.
 */
package com.alvoria.phone.fragment;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import api.model.ConferenceRes;
import api.model.Result;
import api.model.UserInvite;

import butterknife.BindView;
import butterknife.OnClick;

import cm.listener.FunCallback;
import cm.model.UlinkError;

import com.alvoria.phone.R;
import com.alvoria.phone.activity.BookingAcitivity;
import com.alvoria.phone.activity.ConfInfoActivity;
import com.alvoria.phone.activity.ContainerActivity;
import com.alvoria.phone.activity.ManualJoinActivity;
import com.alvoria.phone.adapter.ConferenceAdapter;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.utils.BindEventBus;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.recyclerview.MRecyclerView;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.builder.GetBuilder;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.google.gson.reflect.TypeToken;

import ecm.model.ConfInfo;
import ecm.model.LiveInfo;
import ecm.model.SubscribeMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会议界面
 */
@BindEventBus
public class MeetingFragment extends BaseFragment implements ConferenceAdapter.OnItemEventListener {

    private static final String TAG = "MeetingFragment";

    @BindView(R.id.rv_today_meeting)
    MRecyclerView rvTodayMeeting;
    private ConferenceAdapter adapter;
    /**
     * Starts as an empty string, not null, so the participant check in receiveSubscribeMessage can
     * call equals on it even before initData has run.
     */
    private String userId = "";


    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_meeting;
    }


    @Override
    public void initView() {

    }

    @Override
    public void initData() {
        // Read from SpfUtils under "sp_userid", with an empty string as the fallback; later calls
        // and the ContainerActivity extra use this cached value.
        userId = SpfUtils.getString("sp_userid", "");
        getTodayMeeting(userId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the fragment, so conferences booked in other screens show up
        // without a manual refresh.
        getTodayMeeting(userId);
    }

    @OnClick(R.id.iv_entrance_booking)
    public void startBookingActivity() {
        startActivity(new Intent(getContext(), BookingAcitivity.class));
    }

    @OnClick(R.id.iv_entrance_join)
    public void startJoinActivity() {
        Intent intent = new Intent(getContext(), ManualJoinActivity.class);
        // Passes "register_user" as true to ManualJoinActivity; the schedule entry below passes
        // the user id and content_type 3 instead.
        intent.putExtra("register_user", true);
        startActivity(intent);
    }

    @OnClick(R.id.iv_entrance_schedule)
    public void startScheduleActivity() {
        Intent intent = new Intent(getContext(), ContainerActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("content_type", 3);
        startActivity(intent);
    }

    /**
     * 初始化会议列表
     *
     * @param confList
     */
    private void initList(List<ConfInfo> confList) {
        // Responses and bus messages can arrive after the view is gone, when the binding has
        // nulled rvTodayMeeting, or after the fragment is detached; both cases are ignored.
        if (rvTodayMeeting == null || getContext() == null) {
            return;
        }
        // The adapter and layout manager are set up once; later calls only replace the data.
        // onDestroyView clears the adapter so a new view gets a fresh one.
        if (adapter == null) {
            adapter = new ConferenceAdapter(confList);
            adapter.setOnItemClickListener(this);
            LinearLayoutManager manager = new LinearLayoutManager(getContext());
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            rvTodayMeeting.setLayoutManager(manager);
            rvTodayMeeting.setAdapter(adapter);
            // Paging is switched off here, and onLoadMore below does nothing, so the list only
            // ever holds the single page requested by getTodayMeeting(String).
            rvTodayMeeting.setNoMore(true);
            rvTodayMeeting.setOnRefreshListener(new MRecyclerView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getTodayMeeting(userId);
                }

                @Override
                public void onLoadMore() {
                }
            });
        } else {
            LogUtil.d(TAG, "updateConferences");
            // Failure paths also call this with null, so an existing adapter is re-initialised
            // with null rather than left as it was.
            adapter.initConferences(confList);
        }
    }

    /**
     * 获取会议列表
     *
     * @param userId
     * @param page
     * @param rows
     */
    private void getTodayMeeting(String userId, int page, int rows) {
        // Builds the POST body: paging, the user id, ascending sort, the fixed statusList and the
        // bounds of the current local day as epoch milliseconds in strings.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("page", page);
            jsonObject.put("rows", rows);
            jsonObject.put("userId", userId);
            jsonObject.put("sort", "asc");
            List<String> list = new ArrayList<>();
            list.add("0");
            list.add("1");
            list.add("10");
            jsonObject.put("statusList", new JSONArray(list));
            Calendar calendar = Calendar.getInstance();
            // Moves the calendar to 00:00:00 today; set(...) leaves the millisecond field at its
            // current value. The same calendar is then moved to 23:59:59, so both bounds share one
            // date.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            jsonObject.put("startTime", calendar.getTimeInMillis() + "");
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
            jsonObject.put("endTime", calendar.getTimeInMillis() + "");
        } catch (JSONException e) {
            // A JSON error is only printed; the request is still sent with whatever fields were
            // added before it.
            e.printStackTrace();
        }
        // The "getConferenceInfo" tag is shared with queryConfInfo and with
        // MeetingScheduleFragment, so the cancelTag call in onDestroy targets all of them
        // together.
        AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/v2/conference/getConferenceInfo")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("getConferenceInfo")
                .reqObj(jsonObject.toString())
                .mainThread(true)
                .responseType(new TypeToken<Result<ConferenceRes>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<Result<ConferenceRes>>())
                .build().request(new JsonRequestCallable<Result<ConferenceRes>>() {
            @Override
            public void onFailed(int errorCode, String errorMsg) {
                // Shows the error and still calls initList(null), so a first failed load builds
                // the adapter with no data and the pull-to-refresh listener is attached.
                if (getContext() != null) {
                    ToastUtil.toast(mActivity, errorMsg);
                    initList(null);
                }
            }

            @Override
            public void onSuccess(Result<ConferenceRes> responseInfo) {
                // Only code 0 counts as success. Any other code is treated like a failure: the
                // list is reset with null and the server message is toasted.
                if (responseInfo.getCode() == 0) {
                    List<ConfInfo> infos = responseInfo.getData().getConferences();
                    initList(infos);
                } else {
                    initList(null);
                    ToastUtil.toast(mActivity, responseInfo.getMessage());
                }
            }

            // Runs after success or failure and ends both the refresh and the load indicators; it
            // is guarded because the view may already be unbound.
            @Override
            public void onFinish() {
                super.onFinish();
                if (rvTodayMeeting != null) {
                    rvTodayMeeting.refreshComplete();
                    rvTodayMeeting.loadComplete();
                }
            }
        });
    }

    /**
     * 查询会议详情
     *
     * @param id       会议ID
     * @param callback
     */
    private void queryConfInfo(String id, final FunCallback<Result<ConfInfo>> callback) {
        // Builds a GET for one conference, with the id appended to the path; it carries the same
        // token header and tag as the list request.
        GetBuilder builder = AsyncHttpUtil.get().url(Config.getVmsUrl() + "/admin/api/v2/conference/getConferenceInfo/" + id)
                .tag("getConferenceInfo")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .responseType(new TypeToken<Result<ConfInfo>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<Result<ConfInfo>>())
                .mainThread(true);
        // Turns transport failures into UlinkError. Server results, including ones with non-zero
        // codes, are passed through unchanged for the caller to check.
        builder.build().request(new JsonRequestCallable<Result<ConfInfo>>() {
            @Override
            public void onFailed(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onFailure(new UlinkError(errorCode, errorMsg));
                }
            }

            @Override
            public void onSuccess(Result<ConfInfo> responseInfo) {
                if (callback != null) {
                    callback.onSuccess(responseInfo);
                }
            }
        });
    }

    /**
     * 获取会议列表，默认页数1 rows50
     *
     * @param userId
     */
    private void getTodayMeeting(String userId) {
        // Always page 1 with 50 rows, because this list never loads further pages.
        getTodayMeeting(userId, 1, 50);
    }


    @Override
    public void onItemClick(View view, ConfInfo conference) {
        // Opens the conference details without auto-joining. It passes the number, id and PIN as
        // separate extras as well as the whole ConfInfo.
        Intent intent = new Intent(getContext(), ConfInfoActivity.class);
        intent.putExtra("auto_join_meeting", false);
        intent.putExtra("ulink_meeting_number", conference.getConfNum());
        intent.putExtra("ulink_confid", conference.getId());
        intent.putExtra("ulink_meeting_passowrd", conference.getPin());
        intent.putExtra("ConfInfo", conference);
        startActivity(intent);
    }

    /**
     * Sticky delivery means the most recent SubscribeMessage posted before registration is also
     * handled when the fragment subscribes; delivery is on the main thread, so the adapter can be
     * changed directly.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveSubscribeMessage(SubscribeMessage subscribeMessage) {
        LogUtil.d(TAG, "receiveSubscribeMessage:" + subscribeMessage);
        if ("conf".equals(subscribeMessage.getType()) && (subscribeMessage.getInfo() instanceof ConfInfo)) {
            ConfInfo conferenceInfo = (ConfInfo) subscribeMessage.getInfo();
            Calendar startTime = Calendar.getInstance();
            startTime.set(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            Calendar endTime = Calendar.getInstance();
            endTime.set(endTime.get(Calendar.YEAR), endTime.get(Calendar.MONTH), endTime.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
            // Both comparisons are strict, so the start time must fall after today 00:00:00 and
            // before 23:59:59. For example, 14:00 today is accepted, while 23:00 yesterday and any
            // time tomorrow are dropped.
            boolean isConfFromToday = new Date(conferenceInfo.getStartTime()).after(startTime.getTime())
                    && new Date(conferenceInfo.getStartTime()).before(endTime.getTime());
            if (isConfFromToday) {
                // The conference is added only if one participant's ptId equals the cached user
                // id; break stops at the first match, so it is inserted once.
                for (UserInvite userInvite : conferenceInfo.getParticipants()) {
                    if (userId.equals(userInvite.getPtId())) {
                        addOrUpdateConfList(conferenceInfo);
                        break;
                    }
                }
            }
        } else if("live".equals(subscribeMessage.getType()) && (subscribeMessage.getInfo() instanceof LiveInfo)){
            LiveInfo liveInfo = (LiveInfo)subscribeMessage.getInfo();
            // A live message carries only an id and a status, so the full conference is fetched
            // before the list is changed. Failed lookups are ignored.
            queryConfInfo(liveInfo.getId(), new FunCallback<Result<ConfInfo>>() {
                @Override
                public void onSuccess(Result<ConfInfo> confInfoResult) {
                    if(confInfoResult.getCode()==0 && confInfoResult.getData()!=null){
                        ConfInfo confInfo = confInfoResult.getData();
                        if(confInfo.getJoinConfAuthType() == 0 && liveInfo.getStatus() == 2){
                            //按入会鉴权类型和直播状态从列表移除会议
                            removeConf(confInfo.getId());
                        } else {
                            // Any other combination, including a non-zero code, goes through the
                            // same insert path as a "conf" message.
                            addOrUpdateConfList(confInfo);
                        }
                    }
                }

                @Override
                public void onFailure(UlinkError ulinkError) {

                }
            });
        }
    }

    /**
     * 有新会议，添加会议
     *
     * @param confInfo
     */
    private void addOrUpdateConfList(ConfInfo confInfo) {
        // Before the first list load has built an adapter, the conference becomes a one-item list
        // through initList, which also wires up the recycler view.
        if (adapter != null) {
            adapter.insertConference(confInfo);
        } else {
            List<ConfInfo> list = new ArrayList<>();
            list.add(confInfo);
            initList(list);
        }
    }

    private void removeConf(String confId){
        // Without an adapter there is no list yet, so the removal is dropped.
        if(adapter!=null){
            adapter.removeConference(confId);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter = null;
        LogUtil.d(TAG, "onDestroy");
        // Cancels outstanding requests under the shared tag so no callback runs on a destroyed
        // fragment.
        AsyncHttpUtil.cancelTag("getConferenceInfo");
    }
}
