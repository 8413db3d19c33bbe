/*
 * Lets the user pick meeting rooms by browsing an organization tree or by searching room names,
 * and keeps the picks across levels, searches and pages. initData seeds the selection and time
 * window from the arguments and sends two POST requests, one for organizations and one for rooms.
 * Their callbacks fill the two lists through initOrgList and initRoomList, which create each
 * adapter once and only update it afterward. Each organization response rewrites the navigation
 * state (isRoot, parentId, lastLevelId, childId), which goUpperLevel and the refresh listeners
 * read. roomName, roomNodeId and currentPage remember the last room query so refresh and paging
 * can repeat it. Row taps and select-all edit selectedRooms, and confirm returns that set to the
 * calling activity with result code 2.
 */
package com.alvoria.phone.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import api.model.Organization;
import api.model.Result;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.alvoria.phone.R;
import com.alvoria.phone.activity.BaseActivity;
import com.alvoria.phone.adapter.OrgAdapter;
import com.alvoria.phone.adapter.RoomSelectorAdapter;
import com.alvoria.phone.model.CloudRoomSelector;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.RoomSelectorRes;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @describe 选择会议室
 */
public class RoomSelectorFragment extends BaseFragment implements MAdapter.OnItemEventListener<CloudRoomSelector>, TextWatcher {
    private final static String TAG = "ContactFragment";
    @BindView(R.id.rv_org)
    XRecyclerView rvOrg;
    @BindView(R.id.rv_person)
    XRecyclerView rvPerson;
    @BindView(R.id.rb_select_all)
    RadioButton rbSelectAll;
    @BindView(R.id.tv_count)
    TextView tvCount;
    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.et_search)
    EditText etSearch;

    /**
     * Only organization responses change this; goUpperLevel and the back-key listener read it
     * before the queries they start have answered.
     */
    private boolean isRoot = true;//组织机构列表是否为根目录
    private long startTime=0;
    private long endTime=0;
    private int currentPage = 1;//当前页
    /**
     * Parent id of the first organization in the latest non-empty organization response;
     * goUpperLevel loads that organization's rooms.
     */
    private String lastLevelId = "";//上一次机构的id
    /**
     * The organization whose rooms are currently listed. Pull-to-refresh reuses it.
     */
    private String parentId = "";
    /**
     * Id of that same first organization; goUpperLevel sends it with queryType "pre".
     */
    private String childId = "";
    /**
     * Org id and name filter of the last page-1 room query; refresh and load-more repeat them.
     */
    private String roomNodeId = "";
    private String roomName = null;
    private OrgAdapter orgAdapter;
    private RoomSelectorAdapter roomAdapter;
    /**
     * Holds every loaded page of the current room list; selectAll picks from this list, not from
     * selectedRooms.
     */
    private List<CloudRoomSelector> allRooms; //所有会议室
    /**
     * Kept across navigation and searches; loaded rows are marked against it by id.
     */
    private HashSet<CloudRoomSelector> selectedRooms; //选中的会议室
    @Override
    public void initView() {
        // Starting state: the room list pages but does not pull-refresh, and the organization list
        // pull-refreshes but does not page.
        rvPerson.setPullRefreshEnabled(false);
        rvOrg.setLoadingMoreEnabled(false);
        updateCount();
        etSearch.addTextChangedListener(this);
        etSearch.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // 点击右侧清除图标
                if (etSearch.getCompoundDrawables()[2] != null) {
                    // getCompoundDrawables()[2] is the right-hand drawable, so a release at an x
                    // past the width minus the icon width lands on the clear icon. Example: a 600
                    // px field with a 48 px icon clears when x ≥ 552.
                    if (event.getX() >= (etSearch.getWidth() - etSearch.getCompoundDrawables()[2].getBounds().width())) {
                        // setText("") first fires onTextChanged, which hides the organization
                        // list, shows the cancel icon and runs an empty-name search. The lines
                        // below then undo those view changes and reload the top level.
                        etSearch.setText("");
                        etSearch.clearFocus();
                        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_search, mActivity.getTheme());
                        if (drawable != null) {
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        }
                        etSearch.setCompoundDrawables(drawable, null, null, null);
                        rvOrg.setVisibility(View.VISIBLE);
                        queryOrganization("", 1, "next");
                        queryRoom("", startTime, endTime,1, 50, false);
                        // Returning true keeps this release from reaching the EditText's own touch
                        // handling.
                        return true;
                    }
                }
            }
            return false;
        });
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).addOnKeyDownListener((keyCode, event) -> {
                goUpperLevel();//监听返回键
                // goUpperLevel only starts requests, so the returned !isRoot still describes the
                // level before they answer; at the root the listener returns false.
                return !isRoot;
            });
        }
    }

    @Override
    public void initData() {
        allRooms = new ArrayList<>();
        // A missing time key reads as 0. The start key is "start_time" and the end key is
        // "end_time" (EXTRA_END_TIME, as BaseBookingFragment puts it).
        if (getArguments() != null) {
            ArrayList<CloudRoomSelector> roomSelectedList = getArguments().getParcelableArrayList("room_selected");
            startTime=getArguments().getLong("start_time");
            endTime=getArguments().getLong("end_time");
            if (roomSelectedList != null) {
                // Because the set starts from the rooms passed in, rows from any organization show
                // as selected when their id matches.
                selectedRooms = new HashSet<>(roomSelectedList);
                for (CloudRoomSelector CloudRoom : roomSelectedList) {
                    LogUtil.d(TAG, "选中的会议室：" + CloudRoom.getName());
                }
            } else {
                selectedRooms = new HashSet<>();
            }
        } else {
            selectedRooms = new HashSet<>();
        }
        // An empty node id with "next" requests the top level; the room query uses the same empty
        // node id, page 1 of 50 rows, and no name filter.
        queryOrganization("", 1, "next");
        queryRoom("", startTime, endTime, 1, 50, false);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_room_selector;
    }

    @OnClick(R.id.iv_back)
    public void goUpperLevel() {
        if (!isRoot) {
            if (rvOrg.getVisibility() == View.GONE) {
                rvOrg.setVisibility(View.VISIBLE);
                queryRoom(parentId, startTime, endTime,1, 50, false);
            } else {
                queryRoom(lastLevelId, startTime, endTime,1, 50, false);
                queryOrganization(childId, 1, "pre");
            }
        }
    }

    @OnClick(R.id.btn_confirm)
    public void confirmSelect() {
        // The result is set before finish so that the caller receives it.
        updateResultData();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @OnTouch(R.id.rb_select_all)
    public boolean touchSelectAllRadioButton(MotionEvent event) {
        // One tap is one toggle, on release. The touch is consumed, so the button does not check
        // itself as well; selectAll sets its state.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            selectAll();
        }
        return true;
    }

    @OnClick(R.id.tv_select_all)
    public void selectAll() {
        if (rbSelectAll.isChecked()) {
            rbSelectAll.setChecked(false);
            selectedRooms = new HashSet<>();
            if (roomAdapter != null) {
                roomAdapter.selectAll(false);
            }
        } else {
            rbSelectAll.setChecked(true);
            selectedRooms = new HashSet<>();
            for (CloudRoomSelector item : allRooms) {
                if (!isRoomBusy(item)) {
                    selectedRooms.add(item);
                }
            }
            if (roomAdapter != null) {
                roomAdapter.selectAll(true);
            }
        }
        updateCount();
    }

    /**
     * 判断会议室是否忙碌
     */
    private boolean isRoomBusy(CloudRoomSelector CloudRoom) {
        // A room is busy only when its busy info is present and non-empty; null or an empty list
        // counts as free.
        return CloudRoom.getBusyInfo() != null && CloudRoom.getBusyInfo().size() > 0;
    }

    private void initOrgList(List<Organization> orgBeans) {
        // Responses can arrive after unbind, when the bound view fields are null.
        if (rvOrg == null) {
            return;
        }
        // The adapter and its listeners are built on the first response only; later responses just
        // replace the data.
        if (orgAdapter == null) {
            orgAdapter = new OrgAdapter(orgBeans);
            orgAdapter.setOnItemClickListener((view, orgBean, postion) -> {
                // An organization whose getLeafNode() is true opens as a new level: it becomes
                // parentId, and both its child organizations and its rooms are loaded. Any other
                // organization hides the list and shows only its rooms without changing parentId,
                // so the hidden-list branch of goUpperLevel returns to the level it came from.
                if (orgBean.getLeafNode()) {
                    parentId = orgBean.getId();
                    queryOrganization(parentId, 1, "next");
                    queryRoom(parentId,startTime,endTime, 1, 50, false);
                } else {
                    rvOrg.setVisibility(View.GONE);
                    queryRoom(orgBean.getId(),startTime,endTime, 1, 50, false);
                }
            });
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            rvOrg.setLayoutManager(layoutManager);
            rvOrg.setAdapter(orgAdapter);
            rvOrg.setLoadingListener(new XRecyclerView.LoadingListener() {
                @Override
                public void onRefresh() {
                    queryOrganization(parentId, 1, "next");
                    queryRoom(parentId,startTime,endTime,1, 50, false);
                }

                @Override
                public void onLoadMore() {
                }
            });
        } else {
            orgAdapter.update(orgBeans);
        }
    }

    private void initRoomList(List<CloudRoomSelector> lst) {
        if (rvPerson == null) {
            return;
        }
        if (roomAdapter == null) {
            roomAdapter = new RoomSelectorAdapter(lst);
            roomAdapter.setOnItemClickListener(this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            rvPerson.setLayoutManager(layoutManager);
            rvPerson.setAdapter(roomAdapter);
            rvPerson.setLoadingListener(new XRecyclerView.LoadingListener() {
                @Override
                public void onRefresh() {
                    // Reloads organizations of parentId and repeats the last room query from page
                    // 1, with the same name and org.
                    queryOrganization(parentId, 1, "next");
                    queryRoomByName(roomName, roomNodeId, startTime, endTime, 1, 50, false);
                }

                @Override
                public void onLoadMore() {
                    // Requests the next 50-row page of the last room query.
                    queryRoomByName(roomName, roomNodeId, startTime, endTime, ++currentPage, 50, true);
                }
            });
        } else {
            roomAdapter.update(lst);
        }
    }

    /**
     * Picks which list to show from which adapters hold rows. Both empty shows organizations, only
     * organizations empty shows rooms, and only rooms empty shows organizations. When both have
     * rows, visibility is left unchanged. Pull-refresh is enabled only on the list that is shown.
     */
    private void handleEmptyShow() {
        boolean isEmptyOrg = false;
        boolean isEmptyRoom = false;
        if (orgAdapter == null || orgAdapter.dataList.isEmpty()) {
            isEmptyOrg = true;
        }
        if (roomAdapter == null || roomAdapter.dataList.isEmpty()) {
            isEmptyRoom = true;
        }

        if (isEmptyOrg && isEmptyRoom) {
            rvOrg.setVisibility(View.VISIBLE);
            rvOrg.setPullRefreshEnabled(true);
            rvPerson.setVisibility(View.GONE);
            rvPerson.setPullRefreshEnabled(false);
            return;
        }

        if (isEmptyOrg) {
            //显示会议室列表
            rvOrg.setVisibility(View.GONE);
            rvOrg.setPullRefreshEnabled(false);

            rvPerson.setVisibility(View.VISIBLE);
            rvPerson.setPullRefreshEnabled(true);
        } else if (isEmptyRoom) {
            //显示部门列表
            rvOrg.setVisibility(View.VISIBLE);
            rvOrg.setPullRefreshEnabled(true);

            rvPerson.setVisibility(View.GONE);
            rvPerson.setPullRefreshEnabled(false);
        }
    }

    private void addRoomList(List<CloudRoomSelector> lst) {
        // Appends a page to the adapter; if the adapter does not exist yet, the page never reaches
        // the view, although the caller has already added it to allRooms.
        if (rvPerson == null) {
            return;
        }
        if (roomAdapter != null) {
            roomAdapter.add(lst);
        }
    }

    /**
     * Every call here passes returnLevel 1 and a queryType of "next" or "pre"; isNeedOrgScope
     * comes from the saved preference and defaults to false.
     */
    private void queryOrganization(String nodeId, int returnLevel, String queryType) {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("isNeedOrgScope", SpfUtils.getBoolean("contact:ShowOrgScope", false));
            requestData.put("nodeId", nodeId);
            requestData.put("returnLevel", returnLevel);
            requestData.put("queryType", queryType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Tagged so that onDestroy can cancel the request.
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/getOrganization")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("getOrganization")
                .mainThread(true)
                .reqObj(requestData)
                .responseType(new TypeToken<Result<List<Organization>>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build().request(new JsonRequestCallable<Result<List<Organization>>>() {
            @Override
            public void onFailed(int errorCode, String errorMsg) {
                ToastUtil.toast(getContext(), errorMsg);
            }

            @Override
            public void onSuccess(Result<List<Organization>> baseResponse) {
                if (baseResponse.getCode() == 0) {
                    // A null or empty list hides the back icon and leaves the organization list
                    // showing its previous rows.
                    isRoot = baseResponse.getData() == null || baseResponse.getData().isEmpty();
                    if (isRoot) {
                        ivBack.setVisibility(View.GONE);
                    } else {
                        // Navigation state comes from the first organization alone. Example: a
                        // first row {id A, parentId P} stores lastLevelId P and childId A, and a
                        // "pre" query also sets parentId to P.
                        Organization result = baseResponse.getData().get(0);
                        if ("pre".equals(queryType)) {
                            parentId = result.getParentId();
                        }
                        lastLevelId = result.getParentId();
                        childId = result.getId();
                        // isRoot is replaced by the negated getRoot() flag of that row, so the
                        // back icon is visible exactly when getRoot() is true.
                        isRoot = !result.getRoot();
                        ivBack.setVisibility(isRoot ? View.GONE : View.VISIBLE);
                        initOrgList(baseResponse.getData());
                    }
                } else {
                    ToastUtil.toast(getContext(), baseResponse.getMessage());
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Ends both the refresh and the load-more indicators; the view can be null after
                // unbind.
                if (rvOrg != null) {
                    rvOrg.refreshComplete();
                    rvOrg.loadMoreComplete();
                }
            }
        });
    }

    /**
     * A page-1 query (isloadMore false) resets currentPage and remembers name and nodeId for
     * refresh and load-more; paging calls leave them as they are. The currentPage parameter
     * shadows the field, so the callbacks reach the field through RoomSelectorFragment.this. A
     * failed page steps the field back so the next load-more asks for the same page. Example: page
     * 3 fails, the field goes from 3 to 2, and the next scroll requests page 3 again.
     */
    private void queryRoomByName(String name, String nodeId, long startTime,long endTime,int currentPage,int pageSize,boolean isloadMore) {
        if (!isloadMore) {
            this.currentPage = 1;
            roomNodeId = nodeId;
            roomName = name;
        }
        JSONObject requestData = new JSONObject();
        try {
            // JSONObject.put with a null value leaves the key out, so queries sent through
            // queryRoom carry no name field.
            requestData.put("name", name);
            requestData.put("page", currentPage);
            requestData.put("rows", pageSize);
            requestData.put("orgId", nodeId);
            requestData.put("startTime",startTime);
            requestData.put("endTime",endTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/getRoom")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("getRoom")
                .mainThread(true)
                .reqObj(requestData)
                .responseType(new TypeToken<Result<RoomSelectorRes>>() {}.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result<RoomSelectorRes>>() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(getContext(), errorMsg);
                        if (isloadMore) {
                            RoomSelectorFragment.this.currentPage--;
                        }
                    }

                    @Override
                    public void onSuccess(Result<RoomSelectorRes> baseResponse) {
                        if (baseResponse.getCode() == 0) {
                            List<CloudRoomSelector> CloudRooms=baseResponse.getData().getRows();
                            if (isloadMore){
                                // An empty page adds nothing and only shows a notice.
                                if (CloudRooms.size() != 0) {
                                    // New rows are marked from selectedRooms before they join
                                    // allRooms and the adapter, so existing picks stay visible on
                                    // later pages.
                                    syncSelectorStatus(CloudRooms);
                                    allRooms.addAll(CloudRooms);
                                    addRoomList(CloudRooms);
                                } else {
                                    ToastUtil.toast(getActivity(), getStringSafe(R.string.no_more));
                                }
                            }else {
                                // A first page replaces allRooms, so a later selectAll covers only
                                // this result.
                                allRooms = syncSelectorStatus(CloudRooms);
                                initRoomList(allRooms);
                            }
                        } else {
                            ToastUtil.toast(getContext(), baseResponse.getMessage());
                            if (isloadMore) {
                                RoomSelectorFragment.this.currentPage--;
                            }
                        }
            }
            @Override
            public void onFinish() {
                super.onFinish();
                if (rvPerson != null) {
                    rvPerson.loadMoreComplete();
                }
            }
        });
    }

    private void queryRoom(String nodeId,long startTime,long endTime, int currentPage,int pageSize,boolean isloadMore) {
        queryRoomByName(null, nodeId,startTime,endTime,currentPage,pageSize,isloadMore);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        rvOrg.setVisibility(View.GONE);
        ivBack.setVisibility(View.GONE);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_cancel_search, mActivity.getTheme());
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        // The cancel icon goes on the right, where the touch listener in initView looks for taps.
        etSearch.setCompoundDrawables(null, null, drawable, null);
        queryRoomByName(s.toString(), "",startTime,endTime,1, 50, false);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onItemClick(View view, CloudRoomSelector member, int postion) {
        RadioButton rb = view.findViewById(R.id.rb_select);
        if (rb == null) {
            return;
        }
        boolean isChecked = rb.isChecked();
        rb.setChecked(!isChecked);
        if (!isChecked) {
            LogUtil.d(TAG, "添加：" + member.getName());
            selectedRooms.add(member);
        } else {
            LogUtil.d(TAG, "移除：" + member.getName());
            // Removal compares ids instead of using the set's own lookup, because stored entries
            // can be other instances, such as those from the arguments. Removing through the
            // iterator avoids a ConcurrentModificationException during the loop.
            for (Iterator iterator = selectedRooms.iterator(); iterator.hasNext(); ) {
                CloudRoomSelector selected = (CloudRoomSelector) iterator.next();
                if (selected.getId().equals(member.getId())) {
                    iterator.remove();
                }
            }
        }
        updateCount();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending requests by the tags set in their builders.
        AsyncHttpUtil.cancelTag("getOrganization");
        AsyncHttpUtil.cancelTag("getRoom");
    }

    //同步已选中的会议室
    private List<CloudRoomSelector> syncSelectorStatus(List<CloudRoomSelector> CloudRooms) {
        for (CloudRoomSelector CloudRoom : CloudRooms) {
            CloudRoom.setSelected(false);
            for (CloudRoomSelector selected : selectedRooms) {
                if (TextUtils.equals(selected.getId(), CloudRoom.getId())) {
                    CloudRoom.setSelected(true);
                }
            }
        }
        return CloudRooms;
    }

    @SuppressWarnings("RedundantCast")
    private void updateResultData() {
        if (getActivity() != null) {
            Intent intent = new Intent();
            // Sends a copy of the set under key "result" with result code 2; HashSet leaves the
            // element order unspecified.
            intent.putExtra("result", (ArrayList<CloudRoomSelector>) new ArrayList<>(selectedRooms));
            getActivity().setResult(2, intent);
        }
    }

    private void updateCount() {
        // selectedRooms is null until initData assigns it, so a call made before then shows 0.
        if (selectedRooms != null) {
            tvCount.setText(String.format(getStringSafe(R.string.selected_room_count), selectedRooms.size()));
        } else {
            tvCount.setText(String.format(getStringSafe(R.string.selected_room_count), 0));
        }
    }
}
