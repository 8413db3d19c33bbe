/*
 * Shows a paged, searchable list of cloud rooms fetched from the VMS server, lets the user pick
 * one, and hands the pick back to the hosting activity. initData reads the fragment arguments and
 * requests the first page; initView wires the search box so typing re-queries by name and tapping
 * the clear icon resets to the unfiltered list. Every request goes through queryCloudRoomByName,
 * whose callback either replaces the list (first page, refresh, search) or appends to it (load
 * more), after syncSelectorStatus marks the row matching cloudRoomSelected. Tapping a busy room
 * shows its occupancy instead of selecting it, and the confirm button stores the selection as the
 * activity result and finishes.
 */
package com.alvoria.phone.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import api.model.CloudRoom;
import api.model.Result;

import butterknife.BindView;
import butterknife.OnClick;

import com.alvoria.phone.R;
import com.alvoria.phone.adapter.AccountSelectorAdapter;
import com.alvoria.phone.model.CloudRoomSelector;
import com.alvoria.phone.model.CloudRoomSelectorRes;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.TimeUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.NormalDialog;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.MRecyclerView;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSelectorFragment extends BaseFragment implements MAdapter.OnItemEventListener<CloudRoomSelector>, TextWatcher {

    /**
     * Built on the first successful or failed first-page response; later responses reuse it.
     */
    private AccountSelectorAdapter accountAdapter;
    /**
     * When 0, userId stays null and the queries carry no user filter.
     */
    private int accountType;
    /**
     * startTime and endTime are passed unchanged into every query.
     */
    private long startTime;
    private long endTime;
    /**
     * The room shown as checked; it survives list reloads through syncSelectorStatus and is what
     * confirm returns, possibly null.
     */
    private CloudRoomSelector cloudRoomSelected;
    private String userId;
    /**
     * Last loaded page: onLoadMore increments it before requesting, a failed load-more takes it
     * back, and a success overwrites it with the server's page number.
     */
    private int currentPage = 1;
    /**
     * When false, the confirm controls are hidden and the adapter is told to disable choosing.
     */
    private boolean enableChoose;

    @BindView(R.id.rv_accounts)
    MRecyclerView rvAccounts;
    @BindView(R.id.et_search)
    EditText etSearch;
    @BindView(R.id.group_confirm)
    Group confirmViews;

    @Override
    public void initView() {
        confirmViews.setVisibility(enableChoose ? View.VISIBLE : View.GONE);
        etSearch.addTextChangedListener(this);
        etSearch.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Index 2 is the right-hand compound drawable, which holds the clear icon only
                // after onTextChanged has put it there.
                if (etSearch.getCompoundDrawables()[2] != null) {
                    // The tap counts when the view-relative x falls within the drawable's width from
                    // the right edge, e.g. view width 1000 and drawable width 48 means x >= 952.
                    if (event.getX() >= (etSearch.getWidth()
                            - etSearch.getCompoundDrawables()[2].getBounds().width())) {
                        // Clearing the text fires onTextChanged, which puts the clear icon back on
                        // the right and searches for the empty name; the steps below then replace
                        // it with the left-hand search icon.
                        etSearch.setText("");
                        etSearch.clearFocus();
                        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_search, mActivity.getTheme());
                        if (drawable != null) {
                            // setCompoundDrawables draws with the drawable's own bounds, so they
                            // must be set first.
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        }
                        etSearch.setCompoundDrawables(drawable, null, null, null);
                        // 清空搜索后重新拉取房间列表
                        queryCloudRoom(accountType, startTime, endTime, 1, 50, false);
                        // Consuming the event keeps the EditText from also handling this tap.
                        return true;
                    }
                }
            }
            // Every other touch falls through to normal EditText handling.
            return false;
        });
    }

    @Override
    public void initData() {
        // Without arguments every field keeps its default, so type and times are 0 and
        // enableChoose is false, not the true used by getBoolean below.
        if (getArguments() != null) {
            cloudRoomSelected = getArguments().getParcelable("account_selected");
            accountType = getArguments().getInt("account_type", 0);
            startTime = getArguments().getLong("start_time", 0);
            endTime = getArguments().getLong("end_time", 0);
            enableChoose = getArguments().getBoolean("choose_enable", true);
            userId = accountType == 0 ? null : SpfUtils.getString("sp_userid", "");
        }

        // First page of 50 rows, with no name filter.
        queryCloudRoom(accountType, startTime, endTime, 1, 50, false);
    }

    private void initRoomList(List<CloudRoomSelector> cloudRooms) {
        // A response can arrive after the views were unbound, which leaves rvAccounts null.
        if (rvAccounts == null) {
            return;
        }
        // The first call builds the adapter, layout manager and refresh listener; later calls only
        // replace the adapter's data.
        if (accountAdapter == null) {
            accountAdapter = new AccountSelectorAdapter(cloudRooms);
            accountAdapter.enableChoose(enableChoose);
            accountAdapter.setOnItemClickListener(this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

            rvAccounts.setLayoutManager(layoutManager);
            rvAccounts.setAdapter(accountAdapter);
            rvAccounts.setOnRefreshListener(new MRecyclerView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Refresh keeps the current search text; an empty box is sent as a null name.
                    queryCloudRoomByName(etSearch.length() > 0 ? etSearch.getText().toString() : null,
                            accountType, startTime, endTime, 1, 50, false);
                }

                @Override
                public void onLoadMore() {
                    // Pre-increment asks for the next page, e.g. currentPage 2 requests page 3; a
                    // failure later decrements it back.
                    queryCloudRoomByName(etSearch.length() > 0 ? etSearch.getText().toString() : null,
                            accountType, startTime, endTime, ++currentPage, 50, true);
                }
            });
        } else {
            accountAdapter.update(cloudRooms);
        }
    }

    /**
     * Appends to the existing list; does nothing before the adapter has been built.
     */
    private void addRoomList(List<CloudRoomSelector> cloudRooms) {
        if (rvAccounts == null) {
            return;
        }
        if (accountAdapter != null) {
            accountAdapter.add(cloudRooms);
        }
    }

    private void queryCloudRoomByName(String title, int type, long startTime, long endTime, int page, int rows, boolean isLoadMore) {
        // org.json's put removes the key when the value is null, so a null name or userid is left
        // out of the request body.
        JSONObject criteria = new JSONObject();
        try {
            criteria.put("name", title);
            criteria.put("type", type);
            criteria.put("startTime", startTime);
            criteria.put("endTime", endTime);
            criteria.put("page", page);
            criteria.put("rows", rows);
            criteria.put("userid", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncHttpUtil
                .postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/cloudRoom/getCloudRoom")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("queryCloudRoom")
                .mainThread(true)
                .reqObj(criteria)
                .responseType(new TypeToken<Result<CloudRoomSelectorRes>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<Result<CloudRoomSelectorRes>>())
                .build()
                .request(new JsonRequestCallable<Result<CloudRoomSelectorRes>>() {

                    @Override
                    public void onFailed(int httpStatusCode, String error) {
                        ToastUtil.toast(mActivity, error);
                        // A failure outside load-more replaces the whole list with an empty one;
                        // a load-more failure keeps the rows already loaded and takes back its page.
                        if (!isLoadMore) {
                            initRoomList(new ArrayList<>());
                        } else {
                            currentPage--;
                        }
                    }

                    @Override
                    public void onSuccess(Result<CloudRoomSelectorRes> result) {
                        // Only code 0 is treated as success; any other code shows the server
                        // message.
                        if (result.getCode() == 0) {
                            List<CloudRoomSelector> cloudRooms = result.getData().getCloudRooms();
                            if (isLoadMore) {
                                // An empty load-more page shows a "no more" toast and leaves the
                                // list as it is.
                                if (cloudRooms.size() == 0) {
                                    ToastUtil.toast(mActivity, getStringSafe(R.string.no_more));
                                } else {
                                    addRoomList(syncSelectorStatus(cloudRooms));
                                }
                            } else {
                                initRoomList(syncSelectorStatus(cloudRooms));
                            }

                            // The server's page number replaces the local counter, so the next
                            // load-more follows from what the server reports.
                            currentPage = result.getData().getCurrentPage();
                        } else {
                            ToastUtil.toast(mActivity, result.getMessage());
                            // For a first-page request the old list stays on screen; only
                            // load-more undoes its page increment.
                            if (isLoadMore) {
                                currentPage--;
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Closes the loading dialog and ends both the refresh and the load-more
                        // indicators; the null check covers a response arriving after unbind.
                        LoadingProgressDialog.stopLoading();
                        if (rvAccounts != null) {
                            rvAccounts.refreshComplete();
                            rvAccounts.loadComplete();
                        }
                    }
                });
    }

    /**
     * 拉取云房间列表
     *
     * @param type          账号类型
     * @param startTime     开始时间
     * @param endTime       结束时间
     * @param page          页码
     * @param rows          行数
     * @param isLoadMore    是否加载更多
     */
    private void queryCloudRoom(int type, long startTime, long endTime, int page, int rows, boolean isLoadMore) {
        // Same query with no name filter.
        queryCloudRoomByName(null, type, startTime, endTime, page, rows, isLoadMore);
    }

    @Override
    public void onItemClick(View view, CloudRoomSelector item, int postion) {
        // A room with busy entries opens a details dialog for its first entry and is not selected.
        if (item.getBusyInfo() != null && item.getBusyInfo().size() > 0) {
            CloudRoom.BusyInfo busyInfo = item.getBusyInfo().get(0);
            new NormalDialog(mActivity)
                    .setTitle(getStringSafe(R.string.meeting_occupancy_details))
                    .setContent(R.layout.dialog_account_occupancy_detail)
                    .noButtonHide(true)
                    .setLimitWidth(false)
                    .setOnCreateListener((v, dialog) -> {
                        TextView tvMeetingTitle = dialog.findViewById(R.id.tv_meeting_title);
                        TextView tvMeetingStartTime = dialog.findViewById(R.id.tv_meeting_start_time);
                        TextView tvMeetingEndTime = dialog.findViewById(R.id.tv_meeting_end_time);
                        TextView tvBookingUser = dialog.findViewById(R.id.tv_booking_user);
                        TextView tvBookingUserEmail = dialog.findViewById(R.id.tv_booking_user_email);
                        TextView tvBookingUserPhone = dialog.findViewById(R.id.tv_booking_user_phone);

                        tvMeetingTitle.setText(busyInfo.getDescription());
                        // Start and end times are strings parsed with Long.valueOf, so a
                        // non-numeric value throws NumberFormatException here.
                        tvMeetingStartTime.setText(TimeUtil.unixTimestamp2BeijingTime(Long.valueOf(busyInfo.getStartTime()), "yyyy-MM-dd HH:mm"));
                        tvMeetingEndTime.setText(TimeUtil.unixTimestamp2BeijingTime(Long.valueOf(busyInfo.getEndTime()), "yyyy-MM-dd HH:mm"));
                        tvBookingUser.setText(busyInfo.getUserName());
                        tvBookingUserEmail.setText(busyInfo.getUserEmail());
                        tvBookingUserPhone.setText(busyInfo.getUserMobilephone());

                    })
                    .setYesOnclickListener(getStringSafe(R.string.dialog_confirm), (view1, dialog) -> dialog.dismiss())
                    .show();
        } else {
            // 选中该房间
            cloudRoomSelected = item;
            // Checks the tapped row's radio button at once; checkItem then updates the adapter's
            // own selection state.
            RadioButton rbSelect = view.findViewById(R.id.rb_select);
            if (rbSelect != null) {
                rbSelect.setChecked(true);
            }
            accountAdapter.checkItem(item);
        }
    }

    @OnClick(R.id.btn_confirm)
    public void confirmSelect() {
        // The result is set before the activity finishes so the caller receives it.
        updateResultData();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_enterprice_selector;
    }

    /**
     * 维护列表中房间的选中状态
     */
    private List<CloudRoomSelector> syncSelectorStatus(List<CloudRoomSelector> cloudRooms) {
        // The row whose id equals the selected one is marked and every other row is cleared, so
        // flags left from earlier lists are reset; with no selection all rows end up unselected.
        for (CloudRoomSelector cloudRoomSelector : cloudRooms) {
            if (cloudRoomSelected != null && cloudRoomSelected.getId().equals(cloudRoomSelector.getId())) {
                cloudRoomSelector.setSelected(true);
            } else {
                cloudRoomSelector.setSelected(false);
            }
        }
        return cloudRooms;
    }

    /**
     * 设置返回给上个页面的结果数据
     */
    private void updateResultData() {
        // Result code 1 with the selection under "result", which is null if nothing was chosen.
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.putExtra("result", cloudRoomSelected);
            getActivity().setResult(1, intent);
        }
    }

    /**
     * Left empty; TextWatcher requires it.
     */
    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Left empty; TextWatcher requires it.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every change, including clearing the box, shows the clear icon on the right.
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_cancel_search, mActivity.getTheme());
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        etSearch.setCompoundDrawables(null, null, drawable, null);
        // Re-runs the first-page search with the current text; empty text is sent as "" rather
        // than null.
        queryCloudRoomByName(s.toString(), accountType, startTime, endTime, 1, 50, false);
    }
}
