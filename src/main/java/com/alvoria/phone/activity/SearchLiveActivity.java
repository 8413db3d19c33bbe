/*
 * Searches live sessions as the user types and lists the results in a pull-to-refresh, load-more
 * list. Each text change posts a JSON query with the text, a page number, a page size of 10 and a
 * fixed status value, and the reply either replaces or extends the list. The current text is kept
 * in subject and compared with the text each reply was requested for, so replies to older input
 * are discarded. The page field counts pages shown, and tapping a row opens LivingAcitivity with
 * that item's id.
 */
package com.alvoria.phone.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.OnTextChanged;

import com.alvoria.phone.R;
import com.alvoria.phone.adapter.LiveListAdapter;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.MRecyclerView;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.json.JsonUtils;
import com.google.gson.reflect.TypeToken;

import ecm.model.LiveInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchLiveActivity extends BaseHeadActivity {
    @BindView(R.id.et_live_search)
    EditText etSearch;
    @BindView(R.id.rv_live_list)
    MRecyclerView rvLiveList;
    /**
     * Latest text from the search field; replies are checked against it and refresh or load-more
     * requests are built from it.
     */
    private String subject;
    private int rows = 10;
    /**
     * Last page loaded into the list; it stays 0 until the first successful reply and returns to 1
     * after any replacing load.
     */
    private int page;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_search_live;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        super.initView();
        setTitle(getString(R.string.search_live));
        etSearch.requestFocus();
    }


    @OnTextChanged(value = R.id.et_live_search, callback = OnTextChanged.Callback.TEXT_CHANGED)
    public void onLiveInputChanged(CharSequence s, int start, int before, int count) {
        // Stored before the empty check, so clearing the field also makes any reply still pending
        // for earlier text fail the match in onSuccess.
        subject = s.toString();
        if (TextUtils.isEmpty(s)) {
            // Empty input gets an adapter over an empty list, which clears old results without
            // sending a request.
            initLiveList(new ArrayList<>());
            return;
        }
        // Every edit starts again from page 1 and replaces the list.
        queryLiveList(s.toString(), 1, rows, false);
    }

    /**
     * Builds the query body and posts it with the configured token. isAdd decides whether a good
     * reply appends and advances page, or replaces the list and resets page to 1.
     */
    private void queryLiveList(String subject, int page, int count, boolean isAdd) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("subject", subject);
            obj.put("page", page);
            obj.put("rows", count);
            obj.put("status", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/getLiveList")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .reqObj(obj.toString())
                .mainThread(true)
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String data) {
                        // A response for text other than the current input is dropped.
                        if (!TextUtils.equals(subject, SearchLiveActivity.this.subject)) {
                            return;
                        }
                        try {
                            JSONObject obj = new JSONObject(data);
                            // Only a code of 0 with an array at data.data changes anything; any
                            // other reply leaves the list and page as they were.
                            if (obj.optInt("code") == 0
                                    && obj.optJSONObject("data") != null
                                    && obj.optJSONObject("data").optJSONArray("data") != null) {
                                JSONArray dataArr = obj.optJSONObject("data").optJSONArray("data");
                                Type type = new TypeToken<List<LiveInfo>>() {
                                }.getType();
                                // Example: with page 1 shown, load-more asks for page 2; on
                                // success page becomes 2, and the next load-more asks for page 3.
                                if (isAdd) {
                                    SearchLiveActivity.this.page++;
                                    addLiveList(JsonUtils.fromJson(dataArr.toString(), type));
                                } else {
                                    SearchLiveActivity.this.page = 1;
                                    initLiveList(JsonUtils.fromJson(dataArr.toString(), type));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Both indicators are ended because the request may have come from either
                        // a pull-to-refresh or a load-more.
                        rvLiveList.refreshComplete();
                        rvLiveList.loadComplete();
                    }
                });
    }

    /**
     * A new adapter is built on every call, so earlier rows are dropped, and the layout manager
     * and refresh listener are attached again. A null list leaves the view unchanged.
     */
    private void initLiveList(List<LiveInfo> liveList) {
        if (liveList != null) {
            LiveListAdapter liveListAdapter = new LiveListAdapter(liveList);
            liveListAdapter.setOnItemClickListener((view, liveInfo, position) -> {
                startLivingActivity(liveInfo.getId());
            });
            rvLiveList.setAdapter(liveListAdapter);
            rvLiveList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            rvLiveList.setOnRefreshListener(new MRecyclerView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh reruns the current text from page 1 in replace mode.
                    queryLiveList(subject, 1, rows, false);
                }

                @Override
                public void onLoadMore() {
                    // page holds the last loaded page, so ask for the one after it
                    queryLiveList(subject, page + 1, rows, true);
                }
            });
        }
    }

    /**
     * Appends a page to the current adapter when it is an MAdapter, or builds the list if no
     * adapter is set yet; a null list changes nothing.
     */
    private void addLiveList(List<LiveInfo> liveList) {
        if (liveList != null) {
            if (rvLiveList.getAdapter() == null) {
                initLiveList(liveList);
            } else if (rvLiveList.getAdapter() instanceof MAdapter) {
                ((MAdapter) rvLiveList.getAdapter()).add(liveList);
            }
        }
    }

    private void startLivingActivity(String roomId) {
        Intent i = new Intent(this, LivingAcitivity.class);
        i.putExtra("ulink_confid", roomId);
        startActivity(i);
    }
}
