/*
 * Searches the address book by name as the user types, lists the matching users, and opens a
 * user's detail screen on tap. Each change to the search text is stored in searchCondition. Empty
 * text clears the list. Other text asks the list to refresh, and the list's refresh listener sends
 * one request for the first 50 matches. Each reply is checked against the current searchCondition,
 * so a slow reply to an older query never replaces newer results.
 */
package com.alvoria.phone.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.model.Result;
import api.model.User;
import api.model.UsersRes;

import butterknife.BindView;

import com.alvoria.phone.R;
import com.alvoria.phone.adapter.UserAdapter;
import com.alvoria.phone.fragment.ContactFragment;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.XRecyclerView;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索联系人页面
 */
public class SearchContactActivity extends BaseHeadActivity implements MAdapter.OnItemEventListener<User> {

    private static final String TAG = SearchContactActivity.class.getSimpleName();

    @BindView(R.id.et_search)
    EditText etSearch;
    @BindView(R.id.rv_person)
    XRecyclerView rvPerson;

    private UserAdapter userAdapter;

    /**
     * Latest text from the search box. The refresh listener sends it, and the request callbacks
     * compare it with the name each request was sent with.
     */
    private String searchCondition;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_search_contact;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        super.initView();

        setTitle(getString(R.string.contacts));

        initUserList(new ArrayList<>());

        etSearch.requestFocus();
    }


    public void onLiveInputChanged(CharSequence s, int start, int before, int count) {
        searchCondition = s.toString();
        // Empty text sends no request: the refresh state is stopped and the list is emptied
        // locally.
        if (TextUtils.isEmpty(s)) {
            rvPerson.refreshComplete();
            initUserList(new ArrayList<>());
        } else {
            rvPerson.refresh();
        }
    }

    /**
     * orgId, page and row count come from the caller; the only call here passes an empty orgId,
     * page 1 and 50 rows.
     */
    private void queryUser(String name, String orgId, int page, int rows) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("page", page);
            jsonObject.put("rows", rows);
            jsonObject.put("name", name);
            jsonObject.put("orgId", orgId); //当orgId为空字符串时，以搜索为准。
            jsonObject.put("isactive", 1);
            jsonObject.put("isAddressBook", 1);
            // Whether to limit results to the organisation scope is read from preferences on every
            // request, defaulting to false.
            jsonObject.put("isNeedOrgScope", SpfUtils.getBoolean("contact:ShowOrgScope", false));
            jsonObject.put("isShowChildUser", false);

        } catch (JSONException e) {
            // If a put fails, the error is only printed and the request is still sent with the
            // fields set so far.
            e.printStackTrace();
        }

        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/getUser")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("getUser")
                .mainThread(true)
                .reqObj(jsonObject)
                .responseType(new TypeToken<Result<UsersRes>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result<UsersRes>>() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        // If the user typed "li" and then "lin", a late failure for "li" no longer
                        // equals searchCondition and is dropped without a toast.
                        if (!TextUtils.equals(name, searchCondition)) {
                            return;
                        }
                        ToastUtil.toast(SearchContactActivity.this, errorMsg);
                        initUserList(new ArrayList<>());
                    }

                    @Override
                    public void onSuccess(Result<UsersRes> responseInfo) {
                        if (!TextUtils.equals(name, searchCondition)) {
                            return;
                        }
                        // Only code 0 replaces the list; any other code shows the server message
                        // and keeps the current rows.
                        if (responseInfo.getCode() == 0) {
                            // The adapter is filled first, so that updateUserStar can then mark
                            // starred entries from ContactFragment's static starUsers.
                            initUserList(responseInfo.getData().getRows());

                            //更新用户星标信息
                            userAdapter.updateUserStar(ContactFragment.starUsers);
                        } else {
                            ToastUtil.toast(SearchContactActivity.this, responseInfo.getMessage());
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                        // rvPerson is null once the views are unbound, and a stale request must
                        // not end the loading state that a newer request still owns.
                        if (rvPerson != null && TextUtils.equals(name, searchCondition)) {
                            rvPerson.refreshComplete();//调用refreshComplete，结束下拉刷新状态
                            rvPerson.loadMoreComplete();//调用loadMoreComplete，结束上拉加载更多状态
                        }
                    }
                });
    }

    private void initUserList(List<User> userList) {

        if (rvPerson == null) {
            return;
        }

        // The first call, from initView with an empty list, builds the adapter, layout manager and
        // loading listener; every later call only swaps the adapter's data.
        if (userAdapter == null) {
            userAdapter = new UserAdapter(userList);
            userAdapter.setOnItemClickListener(this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            rvPerson.setLayoutManager(layoutManager);
            rvPerson.setAdapter(userAdapter);

            rvPerson.setLoadingMoreEnabled(false);//非侵入式的上拉加载，永远在列表底部，如果需要一直隐藏，则调用setLoadingMoreEnabled(false)
            rvPerson.setLoadingListener(new XRecyclerView.LoadingListener() {
                @Override
                public void onRefresh() {
                    // Every refresh restarts at page 1 with 50 rows, and load-more is disabled, so
                    // matches past the first 50 are never fetched.
                    queryUser(searchCondition, "", 1, 50);
                }

                @Override
                public void onLoadMore() {
                }
            });

        } else {
            userAdapter.update(userList);
        }

    }


    @Override
    public void onItemClick(View itemView, User user, int position) {
        // The tapped user is passed to UserInfoActivity under the "User" extra key.
        Intent intent = new Intent(this, UserInfoActivity.class);

        intent.putExtra("User", user);
        startActivity(intent);
    }

}
