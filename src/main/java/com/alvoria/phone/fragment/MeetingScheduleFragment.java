/*
 * Lists a user's conferences a page at a time, with the user id and a "type" taken from the
 * fragment arguments. A type of "living" asks for statuses "0" and "1" in ascending order; any
 * other type, or none, asks for "10" in descending order. Refresh reloads page 1 and replaces the
 * list, while load-more asks for the page after currentPage and appends it. Each request shows a
 * loading dialog until its finish callback.
 */
package com.alvoria.phone.fragment;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import api.model.ConferenceRes;
import api.model.Result;

import butterknife.BindView;

import com.alvoria.phone.R;
import com.alvoria.phone.activity.ConfInfoActivity;
import com.alvoria.phone.adapter.ConferenceAdapter;
import com.alvoria.phone.adapter.MeetingScheduleAdapter;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.recyclerview.MRecyclerView;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.google.gson.reflect.TypeToken;

import ecm.model.ConfInfo;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日程\历史记录
 */
public class MeetingScheduleFragment extends BaseFragment implements ConferenceAdapter.OnItemEventListener {

    private static final String TAG = "MeetingScheduleFragment";
    @BindView(R.id.rv_meeting)
    MRecyclerView rvMeeting;
    private MeetingScheduleAdapter adapter;
    /**
     * Stays null when no arguments are given; org.json's put with a null value removes the key, so
     * the request then goes out without "userId".
     */
    private String userId;
    /**
     * Load-more requests the page after it; a successful response replaces it with the page the
     * server reports.
     */
    private int currentPage = 1;
    private String type;

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_meeting_schedule;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initData() {
        // Without arguments, both userId and type stay null and the non-"living" branch is used.
        if(getArguments()!=null){
            userId = getArguments().getString("user_id");
            type = getArguments().getString("type");
            LogUtil.d(TAG, "type = "+type);
        }
        getMeeting();
    }

    /**
     * 初始化信息列表
     *
     * @param confList
     */
    private void initList(List<ConfInfo> confList) {
        if (rvMeeting == null || getContext() == null) {
            return;
        }
        // The adapter is created once per fragment instance; later full loads go through
        // updateConferences instead.
        if (adapter == null) {
            adapter = new MeetingScheduleAdapter(confList);
            adapter.setOnItemClickListener(this);
            LinearLayoutManager manager = new LinearLayoutManager(getContext());
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            rvMeeting.setLayoutManager(manager);
            rvMeeting.setAdapter(adapter);
            rvMeeting.setOnRefreshListener(new MRecyclerView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getMeeting();
                }

                @Override
                public void onLoadMore() {
                    // Asks for the page after the last one the server reported. For example, after
                    // page 1, a pull up requests page 2 with 50 rows.
                    loadMoreMeeting(currentPage + 1, 50);
                }
            });
        } else {
            adapter.updateConferences(confList);
        }
    }

    /**
     * Appends a loaded page. It does nothing before the first full load has built the adapter, or
     * after the view is unbound.
     */
    private void addList(List<ConfInfo> confList) {
        if (rvMeeting == null) {
            return;
        }
        if (adapter != null) {
            adapter.addConferences(confList);
        }
    }

    /**
     * 根据status获取列表
     */
    private void getMeeting() {
        // Refresh always restarts at page 1 with 50 rows, whatever page the list has reached.
        if("living".equals(type)){
            getMeeting(false, userId, 1, 50, "0", "1");
            return;
        }
        getMeeting(false, userId, 1, 50, "10");
    }

    /**
     * 加载更多
     * @param page
     * @param rows
     */
    private void loadMoreMeeting(int page, int rows){
        if("living".equals(type)){
            getMeeting(true, userId, page, rows, "0", "1");
            return;
        }
        getMeeting(true, userId, page, rows,"10");
    }

    /**
     * 获取列表
     *
     * @param isLoadMore
     * @param userId
     * @param page
     * @param rows
     * @param conferenceStatus
     */
    private void getMeeting(boolean isLoadMore, String userId, int page, int rows, String... conferenceStatus) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("page", page);
            jsonObject.put("rows", rows);
            jsonObject.put("userId", userId);
            // The sort order follows the same type test as the status choice.
            jsonObject.put("sort",  ("living".equals(type))?"asc":"desc");
            // The varargs statuses become the JSON array, for example ["0","1"] for "living" and
            // ["10"] otherwise.
            jsonObject.put("statusList", new JSONArray(Arrays.asList(conferenceStatus)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/v2/conference/getConferenceInfo")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("getConferenceInfo")
                .reqObj(jsonObject)
                .mainThread(true)
                .responseType(new TypeToken<Result<ConferenceRes>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<Result<ConferenceRes>>())
                .build().request(new JsonRequestCallable<Result<ConferenceRes>>() {

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                // Failures only toast, so the current list and currentPage are kept.
                ToastUtil.toast(getActivity(), errorMsg);
            }

            @Override
            public void onSuccess(Result<ConferenceRes> responseInfo) {
                if (responseInfo.getCode() == 0) {
                    // Updated on every successful response, refresh included. After a refresh the
                    // server's page, for example 1, makes the next load-more ask for 2.
                    currentPage = responseInfo.getData().getCurrentPage();
                    List<ConfInfo> infos = responseInfo.getData().getConferences();

                    if (isLoadMore) {
                        // An empty extra page only shows the no_more toast and leaves the list
                        // unchanged, although currentPage has already been taken from the
                        // response.
                        if (infos.size() == 0) {
                            ToastUtil.toast(getActivity(), getString(R.string.no_more));
                        } else {
                            addList(infos);
                        }
                    } else {
                        initList(infos);
                    }
                } else {
                    ToastUtil.toast(getActivity(), responseInfo.getMessage());
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                // The dialog is keyed with the same tag as the request.
                LoadingProgressDialog.showLoading(getActivity(), getString(R.string.loading), "getConferenceInfo");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after success or failure, so the dialog and the refresh and load indicators
                // are always closed.
                LoadingProgressDialog.stopLoading();
                if (rvMeeting != null) {
                    rvMeeting.refreshComplete();
                    rvMeeting.loadComplete();
                }
            }
        });
    }

    @Override
    public void onItemClick(View view, ConfInfo conference) {
        Intent intent = new Intent(getActivity(), ConfInfoActivity.class);
        // Unlike MeetingFragment, it adds the name and email saved under "ulink_name" and
        // "ulink_email", with empty strings as fallbacks, and sets no auto-join flag.
        intent.putExtra("ulink_meeting_number", conference.getConfNum());
        intent.putExtra("ulink_name", SpfUtils.getString("ulink_name", ""));
        intent.putExtra("ulink_email", SpfUtils.getString("ulink_email", ""));
        intent.putExtra("ulink_confid", conference.getId());
        intent.putExtra("ulink_meeting_passowrd", conference.getPin());
        intent.putExtra("ConfInfo", conference);
        startActivity(intent);
    }


}
