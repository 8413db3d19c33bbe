/*
 * Shows one level of an organization tree: child organizations above a paged list of the users of
 * the node in parentId. The root page (parent back stack of one entry) first asks the server for
 * the root node, then loads that node's children and first user page; deeper pages load the node
 * passed in their arguments. Tapping a real organization pushes another instance for that node
 * into the parent's container, while fixed top entries open Flutter pages. Every user load also
 * fetches the star list into ContactFragment.starUsers, which onStart and onBackStackTop reapply
 * to rows. A sticky event supplies the group-application count for the root list's red dot.
 */
package com.alvoria.phone.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import api.model.Organization;
import api.model.Result;
import api.model.User;
import api.model.UsersRes;

import butterknife.BindView;

import com.alvoria.phone.R;
import com.alvoria.phone.activity.MyFlutterBoostActivity;
import com.alvoria.phone.activity.UserInfoActivity;
import com.alvoria.phone.adapter.OrgAdapter;
import com.alvoria.phone.adapter.UserAdapter;
import com.alvoria.phone.im.model.StarUser;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.GroupApplyNotify;
import com.alvoria.phone.utils.BindEventBus;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.SystemConfigUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.XRecyclerView;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.json.JsonUtils;
import com.google.gson.reflect.TypeToken;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import io.flutter.embedding.android.FlutterActivityLaunchConfigs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

@BindEventBus
public class ContactListFragment extends BaseFragment {
    /**
     * Same string as the parent's tag; used both for logging and as the back-stack name of pushed
     * child pages.
     */
    private static final String TAG = "ContactFragment";
    @BindView(R.id.rv_org)
    XRecyclerView rvOrg;
    @BindView(R.id.rv_person)
    XRecyclerView rvPerson;
    @BindView(R.id.nsv_list)
    NestedScrollView nsvList;

    private UserAdapter userAdapter;
    private OrgAdapter orgAdapter;

    /**
     * 1-based page of the user list, overwritten by the server's reply and incremented just before
     * a load-more request.
     */
    private int currentPage = 1;
    private final int limit = 50;
    /**
     * Node whose contents are shown; it stays empty until initData reads the argument or the root
     * lookup answers.
     */
    private String parentId = "";
    /**
     * Latest count from receiveGroupApply, kept so that the red dot can be drawn when orgAdapter
     * is created later or when this page returns to the top.
     */
    private int groupApplyCount;

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_contact_list;
    }

    @Override
    public void initView() {
        // Pull-to-refresh starts on the organization list and moves to the user list only when
        // there are no organizations; load-more exists only on the paged user list.
        rvPerson.setPullRefreshEnabled(false);
        rvOrg.setLoadingMoreEnabled(false);

        // 关闭 rv原有的动画，防止刷新的时候Item动态效果
        if (rvOrg.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) rvOrg.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        if (rvPerson.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) rvPerson.getItemAnimator()).setSupportsChangeAnimations(false);
        }
    }

    @Override
    public void initData() {
        // parentId keeps its empty value when there are no arguments; Bundle.getString gives null
        // if the key is missing.
        if (getArguments() != null) {
            parentId = getArguments().getString("PARENT_ID");
        }
        // Top level is decided by the parent's back-stack size, not by whether PARENT_ID was
        // given.
        if (isTopLevel()) {
            queryRootOrg();
        } else {
            queryOrganization(parentId, 1, "next");
            queryUser(parentId, 1, limit, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the shared star list each time the page starts again, so star changes made on
        // other screens show here; before the first user reply there is no adapter to update.
        if (userAdapter != null) {
            LogUtil.d(TAG,"更新：" + JsonUtils.toJson(ContactFragment.starUsers));
            userAdapter.updateUserStar(ContactFragment.starUsers);
        }
    }

    /**
     * 查询组织机构树的根节点
     */
    private void queryRootOrg() {
        AsyncHttpUtil.get()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/getRootOrg")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("getRootOrg")
                .mainThread(true)
                .responseType(new TypeToken<Result<Organization>>(){}.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result<Organization>>() {
                    @Override
                    public void onSuccess(Result<Organization> responseInfo) {
                        // The root id is stored and the two child queries are issued only on code
                        // 0; any other code just shows the server's message.
                        if (responseInfo.getCode() == 0) {
                            parentId = responseInfo.getData().getId();
                            queryOrganization(parentId, 1, "next");
                            queryUser(parentId, 1, limit, false);
                        } else {
                            ToastUtil.toast(mActivity, responseInfo.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(mActivity, errorMsg);
                        // On failure the list still shows the fixed items, which exist only at top
                        // level with IM enabled; otherwise the empty list hides rvOrg.
                        initOrgList(getTopFixItems());
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        nsvList.scrollTo(0, 0);
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    /**
     * 填充组织机构列表
     */
    private void initOrgList(List<Organization> orgData) {
        // Guards against a reply arriving while the bound view fields are null.
        if (rvOrg == null) {
            return;
        }
        // With no organizations, rvOrg is hidden and pull-to-refresh is handed to the user list so
        // the page can still be refreshed.
        if (orgData == null || orgData.isEmpty()) {
            rvOrg.setVisibility(View.GONE);
            rvPerson.setPullRefreshEnabled(true);
        } else {
            // An already loaded but empty user list is hidden so only organizations show; if the
            // user reply has not come yet (userAdapter null), the user list is left as it is.
            if (userAdapter != null && userAdapter.dataList.size() == 0) {
                rvPerson.setVisibility(View.GONE);
                rvOrg.setVisibility(View.VISIBLE);
                rvPerson.setPullRefreshEnabled(false);
            } else {
                rvOrg.setVisibility(View.VISIBLE);
                rvPerson.setPullRefreshEnabled(false);
            }
        }
        // The adapter, click handling, layout manager and refresh listener are set up only on the
        // first call; later calls just replace the data.
        if (orgAdapter == null) {
            // 初始化
            orgAdapter = new OrgAdapter(orgData);
            orgAdapter.setOnItemClickListener((view, org, position) -> {
                // Types 1, 2 and 3 are the fixed entries built by getTopFixItems; any other type
                // is treated as a real organization.
                if (org.getType() == 1) {
                    // 星标联系人
                    Map<String, Object> pageInfo = new HashMap<>();
                    pageInfo.put("pageFor", "addressBook");
                    // Started from FlutterBoost's current activity with a cached engine that is
                    // kept alive after the page closes.
                    Intent intent = new FlutterBoostActivity.CachedEngineIntentBuilder(MyFlutterBoostActivity.class).backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.opaque)
                            .destroyEngineWithActivity(false).url("page_deptStarContact").urlParams(pageInfo)
                            .build(FlutterBoost.instance().currentActivity());
                    FlutterBoost.instance().currentActivity().startActivity(intent);
                } else if (org.getType() == 2) {
                    // 我的群组
                    Map<String, Object> pageInfo = new HashMap<>();
                    pageInfo.put("pageFor", "addressBook");
                    Intent intent = new FlutterBoostActivity.CachedEngineIntentBuilder(MyFlutterBoostActivity.class).backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.opaque)
                            .destroyEngineWithActivity(false).url("page_deptMyGroup").urlParams(pageInfo)
                            .build(FlutterBoost.instance().currentActivity());
                    FlutterBoost.instance().currentActivity().startActivity(intent);
                } else if (org.getType() == 3) {
                    // 申请加入群组
                    Intent intent = new FlutterBoostActivity.CachedEngineIntentBuilder(MyFlutterBoostActivity.class).backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.opaque)
                            .destroyEngineWithActivity(false).url("page_deptApplyJoin")
                            .build(FlutterBoost.instance().currentActivity());
                    FlutterBoost.instance().currentActivity().startActivity(intent);
                } else {
                    // 进入到子机构的用户列表
                    ContactListFragment contactListFragment = new ContactListFragment();
                    Bundle bundle = new Bundle();
                    // The child page reads this id in initData; because the child sits above this
                    // page on the back stack, isTopLevel is false there.
                    bundle.putString("PARENT_ID", org.getId());
                    contactListFragment.setArguments(bundle);
                    // add rather than replace keeps this page's state, so it shows again unchanged
                    // when the child is popped.
                    getParentFragmentManager().beginTransaction()
                            .add(R.id.fl_contacts_contaner, contactListFragment)
                            .addToBackStack(TAG)
                            .commitAllowingStateLoss();
                }
            });

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            rvOrg.setLayoutManager(layoutManager);
            rvOrg.setAdapter(orgAdapter);

            rvOrg.setLoadingListener(new XRecyclerView.LoadingListener() {
                @Override
                public void onRefresh() {
                    // 刷新同时刷新用户信息
                    LogUtil.d(TAG, "刷新组织架构和用户信息");
                    // A pull on the organization list reloads the first user page as well, so both
                    // lists match the same node.
                    queryOrganization(parentId, 1, "next");
                    queryUser(parentId, 1, limit, false);
                }

                @Override
                public void onLoadMore() { }
            });

            // Draws the red dot from a count that may have arrived before the adapter existed.
            if (isTopLevel()) {
                // 更新申请加入群组红点
                orgAdapter.updateGroupApplyRedDot(groupApplyCount);
            }

        } else {
            orgAdapter.update(orgData);
        }
    }

    /**
     * 填充联系人列表
     */
    private void initUserList(List<User> userData) {
        if (rvPerson == null) {
            return;
        }
        // 用户为空且有子机构时，隐藏用户列表
        if (userData == null || userData.size() == 0) {
            // An empty user list is hidden only when there are organizations to show; with
            // neither, the empty user list stays visible.
            if (orgAdapter != null && orgAdapter.dataList.size() > 0) {
                rvPerson.setVisibility(View.GONE);
            }
        } else {
            rvPerson.setVisibility(View.VISIBLE);
        }

        // As with the organization list, setup happens only on the first call and later calls
        // replace the rows.
        if (userAdapter == null) {
            // 初始化
            userAdapter = new UserAdapter(userData);
            userAdapter.setOnItemClickListener(new MAdapter.OnItemEventListener<User>() {
                @Override
                public void onItemClick(View view, User item, int position) {
                    Intent intent = new Intent(mActivity, UserInfoActivity.class);
                    intent.putExtra("User", item);
                    startActivity(intent);
                }
            });

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            rvPerson.setLayoutManager(layoutManager);
            rvPerson.setAdapter(userAdapter);

            rvPerson.setLoadingListener(new XRecyclerView.LoadingListener() {
                @Override
                public void onRefresh() {
                    // 刷新同时刷新组织机构
                    LogUtil.d(TAG, "刷新组织架构和用户信息");
                    queryOrganization(parentId, 1, "next");
                    queryUser(parentId, 1, limit, false);
                }

                @Override
                public void onLoadMore() {
                    // The page is incremented before the request; the reply then overwrites it
                    // with the server's page, and a failure steps it back.
                    queryUser(parentId, ++currentPage, limit, true);
                }
            });
        } else {
            userAdapter.update(userData);
        }
        // The shared list is emptied first and refilled only if queryStarUsers succeeds with data,
        // so after a failed star query it stays empty.
        ContactFragment.starUsers.clear();
        // 加载我的所有星标联系人
        queryStarUsers();
    }

    /**
     * 填充联系人列表（上拉加载更多用户）
     */
    private void addUserList(List<User> userData) {
        if (rvPerson == null) {
            return;
        }
        // Appends the next page, then fetches stars again so the new rows get their marks.
        if (userAdapter != null) {
            userAdapter.add(userData);
            // 加载我的所有星标联系人
            queryStarUsers();
        }
    }

    /**
     * 查询机构下一级的组织机构
     */
    private void queryOrganization(String nodeId, int returnLevel, String queryType) {
        // Cancels any organization request still running under this tag so that only the latest
        // reply fills the list; user requests are not cancelled this way.
        AsyncHttpUtil.cancelTag("getOrganization");

        JSONObject reqObj = new JSONObject();
        try {
            // Local preference, false when it has never been set.
            reqObj.put("isNeedOrgScope", SpfUtils.getBoolean("contact:ShowOrgScope", false));
            reqObj.put("nodeId", nodeId);
            reqObj.put("returnLevel", returnLevel);
            reqObj.put("queryType", queryType);
            reqObj.put("isactive", 1);
            reqObj.put("isAddressBook", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/getOrganization")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("getOrganization")
                .mainThread(true)
                .reqObj(reqObj)
                .responseType(new TypeToken<Result<List<Organization>>>() {}.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result<List<Organization>>>() {

                    @Override
                    public void onSuccess(Result<List<Organization>> responseInfo) {
                        if (responseInfo.getCode() == 0) {
                            List<Organization> data = responseInfo.getData();
                            // The fixed entries are inserted in front of the server's
                            // organizations, changing the returned list in place.
                            data.addAll(0, getTopFixItems());
                            initOrgList(data);
                        } else {
                            ToastUtil.toast(mActivity, responseInfo.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(mActivity, errorMsg);
                        initOrgList(getTopFixItems());
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        // The loading dialog is keyed with this request's tag.
                        LoadingProgressDialog.showLoading(mActivity, getString(R.string.loading), "getOrganization");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        nsvList.scrollTo(0, 0);
                        LoadingProgressDialog.stopLoading();
                        // 结束下拉刷新
                        if (rvOrg != null) {
                            // Ends both the refresh and load-more indicators of rvOrg whatever the
                            // outcome.
                            rvOrg.refreshComplete();
                            rvOrg.loadMoreComplete();
                        }
                    }
                });
    }

    /**
     * 查询机构下属用户
     */
    private void queryUser(String nodeId, int page, int rows, boolean isLoadMore) {
        JSONObject reqObj = new JSONObject();
        try {
            reqObj.put("page", page);
            reqObj.put("rows", rows);
            reqObj.put("orgId", nodeId);
            reqObj.put("isactive", 1);
            reqObj.put("isAddressBook", 1);
            reqObj.put("isNeedOrgScope", SpfUtils.getBoolean("contact:ShowOrgScope", false));
            reqObj.put("isShowChildUser", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/getUser")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("getUser")
                .mainThread(true)
                .reqObj(reqObj)
                .responseType(new TypeToken<Result<UsersRes>>() {}.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result<UsersRes>>() {

                    @Override
                    public void onSuccess(Result<UsersRes> responseInfo) {
                        if (responseInfo.getCode() == 0) {
                            // Follows the server's page number, so the next load-more continues
                            // from it.
                            currentPage = responseInfo.getData().getCurrentPage();
                            if (isLoadMore) {
                                addUserList(responseInfo.getData().getRows());
                            } else {
                                initUserList(responseInfo.getData().getRows());
                            }
                        } else {
                            ToastUtil.toast(mActivity, responseInfo.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(mActivity, errorMsg);
                        // A failed load-more keeps the loaded users and steps the page back; any
                        // other failed request goes through the empty-list path, so visibility
                        // is updated.
                        if (isLoadMore) {
                            currentPage--;
                        } else {
                            initUserList(new ArrayList<>());
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        // The loading dialog is keyed with this request's tag.
                        LoadingProgressDialog.showLoading(mActivity, getString(R.string.loading), "getUser");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                        // 结束下拉刷新
                        if (rvPerson != null) {
                            // Ends both indicators of the user list whatever the outcome,
                            // including the load-more spinner.
                            rvPerson.refreshComplete();
                            rvPerson.loadMoreComplete();
                        }
                    }
                });
    }

    /**
     * 查询我的所有星标联系人
     */
    private void queryStarUsers() {
        JSONObject reqObj = new JSONObject();
        try {
            // page、rows、srcLoginName
            reqObj.put("page", 1);
            // Asks for up to 10000 stars in a single page so the whole list comes back in one
            // reply.
            reqObj.put("rows", 10000);
            reqObj.put("srcLoginName", UserUtil.getUserLoginName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Authenticates with a vmstoken header read from preferences, unlike the Authorization
        // header used by the other queries.
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/im/api/userRelation/starList")
                .addHeaderParam("vmstoken", SpfUtils.getString("vms_token", ""))
                .tag("getStarUsers")
                .mainThread(true)
                .reqObj(reqObj)
                .responseType(new TypeToken<Result<List<StarUser>>>(){}.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result<List<StarUser>>>() {
                    @Override
                    public void onSuccess(Result<List<StarUser>> responseInfo) {
                        List<StarUser> starUsers = responseInfo.getData();
                        // Null data is treated as a failure and leaves the current row marks
                        // alone.
                        if (starUsers == null) {
                            LogUtil.d(TAG, "加载星标联系人失败：" + responseInfo.getMessage());
                            return;
                        }
                        // Marks the rows first, then refills the same shared list object, so
                        // ContactFragment and every list page see the new contents.
                        userAdapter.updateUserStar(starUsers);
                        ContactFragment.starUsers.clear();
                        ContactFragment.starUsers.addAll(starUsers);
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        LogUtil.d(TAG, "加载星标联系人失败：" + errorMsg);
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Requests are cancelled by the tag strings given to their builders; addStar and
        // cancelStar are not issued anywhere in this class.
        AsyncHttpUtil.cancelTag("getOrganization");
        AsyncHttpUtil.cancelTag("getUser");
        AsyncHttpUtil.cancelTag("getStarUsers");
        AsyncHttpUtil.cancelTag("addStar");
        AsyncHttpUtil.cancelTag("cancelStar");
        super.onDestroy();
    }

    /**
     * Sticky, so a count posted before this page registered is still delivered on registration, on
     * the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void receiveGroupApply(GroupApplyNotify groupApplyNotify) {
        // Only the root page shows the apply entry; while a child page is stacked above it, the
        // root page also reads false and ignores the event.
        if (isTopLevel()) {
            this.groupApplyCount = groupApplyNotify.getCount();
            // The update runs later on the UI thread; if orgAdapter does not exist yet, the stored
            // count is applied when initOrgList creates it.
            rvOrg.post(new Runnable() {
                @Override
                public void run() {
                    if (orgAdapter != null) {
                        orgAdapter.updateGroupApplyRedDot(groupApplyCount);
                    }
                }
            });
        }
    }

    /**
     *  顶部固定的几个item
     * */
    private List<Organization> getTopFixItems() {
        List<Organization> topItems = new ArrayList<>();
        // 添加固定的几个item
        if (SystemConfigUtil.isIMEnable() && isTopLevel()) {
            Organization starItem = new Organization(1);
            Organization myGroupItem = new Organization(2);
            Organization applyJoinItem = new Organization(3);
            // The apply entry starts hidden, with its show value set to the string false.
            applyJoinItem.setShow("false");
            topItems.add(starItem);
            topItems.add(myGroupItem);
            topItems.add(applyJoinItem);
        }
        return topItems;
    }

    /**
     * Called by ContactFragment when a pop leaves this page on top; it redraws the red dot and
     * star marks that may have changed while a child page was showing.
     */
    public void onBackStackTop() {
        LogUtil.d(TAG, "fragment 回到栈顶");
        // 更新申请加入群组红点
        if (isTopLevel()) {
            orgAdapter.updateGroupApplyRedDot(groupApplyCount);
        }
        // 更新星标状态
        userAdapter.updateUserStar(ContactFragment.starUsers);
    }

    private boolean isTopLevel() {
        // Each drill-down adds one entry, for example a count of 3 means two levels below the
        // root; because the current stack is read, the root page itself reads false while a child
        // sits above it.
        return getParentFragmentManager().getBackStackEntryCount() == 1;
    }
}
