/*
 * Lets the user search the address book and pick participants, then returns the whole selection to
 * the screen that opened it. The selection passed in under "users_selected" seeds selectedUsers.
 * Search runs as the user types: the list's refresh listener requests the first 50 matches for the
 * current text, and replies for outdated text are dropped. Each reply is marked against
 * selectedUsers before display. Taps toggle a row and add the user to selectedUsers or remove
 * them, and leaving puts a copy of the selection in the result.
 */
package com.alvoria.phone.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.model.Result;

import butterknife.BindView;

import com.alvoria.phone.R;
import com.alvoria.phone.adapter.UserSelectorAdapter;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.UserSelector;
import com.alvoria.phone.model.UsersSelectorRes;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.XRecyclerView;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索联系人选择器页面
 */
public class SearchContactSelectorActivity extends BaseHeadActivity implements MAdapter.OnItemEventListener<UserSelector> {

    private static final String TAG = SearchContactSelectorActivity.class.getSimpleName();

    @BindView(R.id.et_search)
    EditText etSearch;
    @BindView(R.id.rv_person)
    XRecyclerView rvPerson;

    private UserSelectorAdapter userSelectorAdapter;

    private String searchCondition;
    /**
     * The selection is kept across searches and must be non-null before results arrive or rows are
     * tapped.
     */
    private List<UserSelector> selectedUsers;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_search_contact;
    }

    @Override
    public void initData() {
        selectedUsers = getIntent().getParcelableArrayListExtra("users_selected");

        // A missing extra gives null, so a caller that passes no selection starts with an empty
        // one.
        if (selectedUsers == null) {
            selectedUsers = new ArrayList<>();
        }
    }

    @Override
    public void initView() {
        super.initView();

        setTitle(getString(R.string.participants));

        initUserList(new ArrayList<>());

        etSearch.requestFocus();
    }

    public void onLiveInputChanged(CharSequence s, int start, int before, int count) {
        searchCondition = s.toString();
        // Empty text sends no request; it stops the refresh state and clears the list.
        if (TextUtils.isEmpty(s)) {
            rvPerson.refreshComplete();
            initUserList(new ArrayList<>());
        } else {
            rvPerson.refresh();
        }
    }

    private void queryUser(String name, String orgId, int page, int rows) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("page", page);
            jsonObject.put("rows", rows);
            jsonObject.put("name", name);
            jsonObject.put("orgId", orgId); //当orgId为空字符串时，以搜索为准。
            jsonObject.put("isactive", 1);
            jsonObject.put("isAddressBook", 1);
            jsonObject.put("isNeedOrgScope", SpfUtils.getBoolean("contact:ShowOrgScope", false));
            jsonObject.put("isShowChildUser", false);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/getUser")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("getUser")
                .mainThread(true)
                .reqObj(jsonObject)
                .responseType(new TypeToken<Result<UsersSelectorRes>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result<UsersSelectorRes>>() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        // A reply for text the user has since changed is ignored, here and in
                        // onSuccess and onFinish.
                        if (!TextUtils.equals(name, searchCondition)) {
                            return;
                        }
                        ToastUtil.toast(SearchContactSelectorActivity.this, errorMsg);
                        initUserList(new ArrayList<>());
                    }

                    @Override
                    public void onSuccess(Result<UsersSelectorRes> responseInfo) {
                        if (!TextUtils.equals(name, searchCondition)) {
                            return;
                        }
                        // Rows replace the list only when the code is 0 and both data and rows are
                        // present; anything else shows the server message and keeps the current
                        // rows.
                        if (responseInfo.getCode() == 0 && responseInfo.getData() != null && responseInfo.getData().getRows() != null) {
                            // Rows are marked from selectedUsers before display, so users chosen
                            // in an earlier search show as selected.
                            initUserList(syncSelectorStatus(responseInfo.getData().getRows()));
                        } else {
                            ToastUtil.toast(SearchContactSelectorActivity.this, responseInfo.getMessage());
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                        // The loading state ends only for the current query, and only while the
                        // list is still bound.
                        if (rvPerson != null && TextUtils.equals(name, searchCondition)) {
                            rvPerson.refreshComplete();//调用refreshComplete，结束下拉刷新状态
                            rvPerson.loadMoreComplete();//调用loadMoreComplete，结束上拉加载更多状态
                        }
                    }
                });
    }

    /**
     * 同步缓存中已选择的用户的选择状态
     *
     * @param users 加入/邀请用户列表
     * @return users
     */
    private List<UserSelector> syncSelectorStatus(List<UserSelector> users) {
        // Each result is first reset to unselected, then copies selected and canUnSelect from
        // every cached entry with the same id, so the last match wins. Example: results A and B,
        // with B cached as selected and canUnSelect false, leave A unselected and B selected with
        // canUnSelect false.
        for (UserSelector user : users) {
            //初始状态为未选择
            user.setSelected(false);

            for (UserSelector selected : selectedUsers) {
                if (selected.getId().equals(user.getId())) {
                    user.setSelected(selected.isSelected());
                    user.setCanUnSelect(selected.isCanUnSelect());
                }
            }
        }
        // The same list is returned, changed in place.
        return users;
    }

    private void initUserList(List<UserSelector> userList) {

        if (rvPerson == null) {
            return;
        }

        if (userSelectorAdapter == null) {
            userSelectorAdapter = new UserSelectorAdapter(userList);
            userSelectorAdapter.setOnItemClickListener(this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            rvPerson.setLayoutManager(layoutManager);
            rvPerson.setAdapter(userSelectorAdapter);

            rvPerson.setLoadingMoreEnabled(false);//非侵入式的上拉加载，永远在列表底部，如果需要一直隐藏，则调用setLoadingMoreEnabled(false)
            rvPerson.setLoadingListener(new XRecyclerView.LoadingListener() {
                @Override
                public void onRefresh() {
                    // Every refresh asks for page 1 with 50 rows and an empty orgId; load-more is
                    // disabled, so later pages are never requested.
                    queryUser(searchCondition, "", 1, 50);
                }

                @Override
                public void onLoadMore() {
                }
            });

        } else {
            userSelectorAdapter.update(userList);
        }

    }


    @Override
    public void onItemClick(View itemView, UserSelector user, int position) {

        // The radio button inside the tapped row decides the toggle; rows without rb_select are
        // ignored.
        RadioButton rbSelect = itemView.findViewById(R.id.rb_select);

        if (rbSelect == null) {
            return;
        }

        boolean isSelected = rbSelect.isChecked();
        rbSelect.setChecked(!isSelected);
        // The button and the model flag are flipped together, so the row's look matches the user's
        // state.
        user.setSelected(!isSelected);

        if (!isSelected) {
            //当前可选择
            LogUtil.d(TAG, "添加：" + user.getName());
            // Selecting appends the tapped user object itself to selectedUsers.
            selectedUsers.add(user);
        } else {
            //当前已选择，取消选择
            LogUtil.d(TAG, "移除：" + user.getName());
            // Deselecting removes every entry with the tapped user's id. It goes through the
            // iterator, because removing from the list directly while looping would throw
            // ConcurrentModificationException.
            Iterator<UserSelector> iterator = selectedUsers.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getId().equals(user.getId())) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    protected void onBackClick() {
        // The result is set before the base back handling runs, so it is already in place when the
        // screen closes.
        updateResultData();
        super.onBackClick();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key sets the same result; the base class still handles the key itself.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            updateResultData();
        }

        return super.onKeyDown(keyCode, event);
    }

    private void updateResultData() {

        Intent intent = new Intent();
        // A new ArrayList copy of selectedUsers goes out under "result" with code 0, the same
        // value as Activity.RESULT_CANCELED.
        ArrayList<UserSelector> result = new ArrayList<>(selectedUsers);
        intent.putExtra("result", result);
        setResult(0, intent);
    }

}
