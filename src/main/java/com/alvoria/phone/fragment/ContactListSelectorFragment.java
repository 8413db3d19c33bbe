/*
 * Shows one level of an organization tree for picking users, with sub-organizations in rvOrg and
 * that level's users in rvPerson, both fetched over HTTP with the VMS token. initData reads the
 * preselected users and the parent ID from the arguments. The first level instead asks for the
 * root organization and then queries its children. User pages hold 50 rows, and load-more appends
 * the next page. Each fetched user gets its selection copied from selectedUsers by ID. Clicks are
 * forwarded to the host through OnItemClickListener.
 */
package com.alvoria.phone.fragment;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import api.model.Organization;
import api.model.Result;

import butterknife.BindView;

import com.alvoria.phone.R;
import com.alvoria.phone.adapter.OrgAdapter;
import com.alvoria.phone.adapter.UserSelectorAdapter;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.UserSelector;
import com.alvoria.phone.model.UsersSelectorRes;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.XRecyclerView;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactListSelectorFragment extends BaseFragment implements MAdapter.OnItemEventListener<UserSelector> {

    private static final String TAG = "ContactFragment";

    @BindView(R.id.rv_org)
    XRecyclerView rvOrg;
    @BindView(R.id.rv_person)
    XRecyclerView rvPerson;

    private UserSelectorAdapter userAdapter;
    private OrgAdapter orgAdapter;

    private List<UserSelector> allUser;
    /**
     * Page number last reported by the server; load-more asks for the one after it.
     */
    private int currentPage = 1;

    /**
     * ID of the organization this level shows; on the first level it is overwritten with the root
     * ID so that refreshes reuse it.
     */
    private String parentId = "";
    private OnItemClickListener listener;

    /**
     * Users chosen so far, matched against fetched users by ID; syncSelectStatus can replace it
     * with the host's own set.
     */
    private HashSet<UserSelector> selectedUsers;

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_contact_list_selector;
    }

    @Override
    public void initView() {
        // Pull-to-refresh starts on the organization list and paging on the person list;
        // initOrgList moves refresh to rvPerson when there are no organizations.
        rvOrg.setLoadingMoreEnabled(false);
        rvPerson.setPullRefreshEnabled(false);
    }

    @Override
    public void initData() {

        allUser = new ArrayList<>();

        if (getArguments() == null) {
            selectedUsers = new HashSet<>();
        } else {
            ArrayList<UserSelector> result = getArguments().getParcelableArrayList("users_selected");
            if (result != null) {
                selectedUsers = new HashSet<>(result);
            } else {
                selectedUsers = new HashSet<>();
            }
            parentId = getArguments().getString("PARENT_ID");
        }

        // The dialogs are shown only while attached, since getActivity and getString need a host.
        if (this.isAdded()) {
            LoadingProgressDialog.showLoading(getActivity(), getString(R.string.loading), "getOrganization");
            LoadingProgressDialog.showLoading(getActivity(), getString(R.string.loading), "getUser");
        }

        // The first level has no usable parent ID of its own, so it resolves the root first;
        // deeper levels query their parent directly and load both lists at once.
        if (isTopLevel()) {
            queryRootOrg();
        } else {
            queryOrganization(parentId, 1, "next");
            queryUser(parentId, 1, 50, false);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    private void queryRootOrg() {
        AsyncHttpUtil.get()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/getRootOrg")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("getRootOrg")
                .mainThread(true)
                .responseType(new TypeToken<Result<Organization>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result<Organization>>() {

                    @Override
                    public void onSuccess(Result<Organization> responseInfo) {
                        // Code 0 marks success; any other code only shows the server message and
                        // leaves both lists unloaded.
                        if (responseInfo.getCode() == 0) {
                            parentId = responseInfo.getData().getId();
                            queryOrganization(parentId, 1, "next");
                            queryUser(parentId, 1, 50, false);
                        } else {
                            ToastUtil.toast(mActivity, responseInfo.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(mActivity, errorMsg);
                    }
                });
    }

    private void initOrgList(List<Organization> list) {

        // The views are null once unbound, so a response that arrives after the view is gone is
        // dropped.
        if (rvOrg == null) {
            return;
        }

        // With no organizations the org list is hidden and pull-to-refresh moves to the person
        // list, so the level can still be refreshed.
        if (list == null || list.isEmpty()) {
            rvOrg.setVisibility(View.GONE);
            rvPerson.setPullRefreshEnabled(true);
        } else {
            // If users were already loaded and came back empty, the person list is hidden so that
            // only organizations show.
            if (userAdapter != null && userAdapter.dataList.size() == 0) {
                rvPerson.setVisibility(View.GONE);
                rvOrg.setVisibility(View.VISIBLE);
                rvPerson.setPullRefreshEnabled(false);
            } else {
                rvOrg.setVisibility(View.VISIBLE);
                rvPerson.setPullRefreshEnabled(false);
            }
        }

        // The adapter, layout manager and refresh listener are set up once; later responses only
        // swap the data.
        if (orgAdapter == null) {
            orgAdapter = new OrgAdapter(list);
            orgAdapter.setOnItemClickListener((view, value, position) -> {
                if (listener != null) {
                    listener.onOrgItemClick(view, value, position);
                }
            });

            LinearLayoutManager manager = new LinearLayoutManager(getContext());
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            rvOrg.setLayoutManager(manager);
            rvOrg.setAdapter(orgAdapter);
            rvOrg.setLoadingListener(new XRecyclerView.LoadingListener() {
                @Override
                public void onRefresh() {
                    // Refresh reloads both lists, starting users again from page 1.
                    queryOrganization(parentId, 1, "next");
                    queryUser(parentId, 1, 50, false);
                }

                @Override
                public void onLoadMore() {
                }
            });
        } else {
            orgAdapter.update(list);
        }

    }

    private void initUserList(List<UserSelector> list) {

        if (rvPerson == null) {
            return;
        }

        // An empty user page hides the person list only when there are organizations to show
        // instead.
        if (list == null || list.size() == 0) {
            if (orgAdapter != null && orgAdapter.dataList.size() > 0) {
                rvPerson.setVisibility(View.GONE);
            }
        }

        if (userAdapter == null) {
            userAdapter = new UserSelectorAdapter(list);
            userAdapter.setOnItemClickListener(this);

            LinearLayoutManager manager = new LinearLayoutManager(getContext());
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            rvPerson.setLayoutManager(manager);
            rvPerson.setAdapter(userAdapter);
            rvPerson.setLoadingListener(new XRecyclerView.LoadingListener() {
                @Override
                public void onRefresh() {
                    queryOrganization(parentId, 1, "next");
                    queryUser(parentId, 1, 50, false);
                }

                @Override
                public void onLoadMore() {
                    // Asks for the page after the last one the server reported; the true flag
                    // makes the response append rather than replace.
                    queryUser(parentId, currentPage + 1, 50, true);
                }
            });
        } else {
            userAdapter.update(list);
        }
    }

    private void addUserList(List<UserSelector> list) {

        if (rvPerson == null) {
            return;
        }

        if (userAdapter != null) {
            userAdapter.add(list);
        }
    }

    @SuppressWarnings("unchecked")
    private void queryOrganization(String orgId, int returnLevel, String queryType) {

        // Cancelling this tag first keeps only the latest organization request in flight, so an
        // older response cannot overwrite a newer one.
        AsyncHttpUtil.cancelTag("getOrganization");

        JSONObject json = new JSONObject();
        try {
            // The org-scope flag is read from SpfUtils and defaults to false.
            json.put("isNeedOrgScope", SpfUtils.getBoolean("contact:ShowOrgScope", false));
            json.put("nodeId", orgId);
            json.put("returnLevel", returnLevel);
            json.put("queryType", queryType);
            json.put("isactive", 1);
            json.put("isAddressBook", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/getOrganization")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("getOrganization")
                .mainThread(true)
                .reqObj(json)
                .responseType(new TypeToken<Result<List<Organization>>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result<List<Organization>>>() {

                    @Override
                    public void onSuccess(Result<List<Organization>> responseInfo) {
                        if (responseInfo.getCode() == 0) {
                            initOrgList(responseInfo.getData());
                        } else {
                            ToastUtil.toast(getContext(), responseInfo.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        // A failure is treated as an empty level: the org list is hidden and
                        // refresh is enabled on the person list so the user can retry.
                        ToastUtil.toast(getContext(), errorMsg);
                        initOrgList(new ArrayList<>());
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(mActivity, getString(R.string.loading));
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Runs after success or failure, ending the spinner and both the refresh
                        // and load-more indicators.
                        LoadingProgressDialog.stopLoading();
                        if (rvOrg != null) {
                            rvOrg.refreshComplete();
                            rvOrg.loadMoreComplete();
                        }
                    }

                });
    }

    @SuppressWarnings("unchecked")
    private void queryUser(String orgId, int page, int rows, final boolean isLoadMore) {

        // Same cancellation rule as queryOrganization, applied to the getUser tag.
        AsyncHttpUtil.cancelTag("getUser");

        JSONObject json = new JSONObject();
        try {
            json.put("page", page);
            json.put("rows", rows);
            json.put("orgId", orgId);
            json.put("isactive", 1);
            json.put("isAddressBook", 1);
            json.put("isNeedOrgScope", SpfUtils.getBoolean("contact:ShowOrgScope", false));
            json.put("isShowChildUser", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/getUser")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("getUser")
                .mainThread(true)
                .reqObj(json)
                .responseType(new TypeToken<Result<UsersSelectorRes>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result<UsersSelectorRes>>() {

                    @Override
                    public void onSuccess(Result<UsersSelectorRes> responseInfo) {
                        if (responseInfo.getCode() == 0) {

                            // Selection flags are applied before the rows reach the adapter, so
                            // users already picked appear checked on every page.
                            List<UserSelector> list = syncSelectorStatus(responseInfo.getData().getRows());
                            // Paging follows the page number the server returns, not the one
                            // requested.
                            currentPage = responseInfo.getData().getCurrentPage();
                            // Load-more appends to allUser and the adapter; otherwise this page
                            // replaces both, e.g. a refresh after three pages goes back to page 1
                            // only.
                            if (isLoadMore) {
                                allUser.addAll(list);
                                addUserList(list);
                            } else {
                                allUser = list;
                                initUserList(allUser);
                            }
                        } else {
                            ToastUtil.toast(getContext(), responseInfo.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        // A failed user request leaves the current list unchanged.
                        ToastUtil.toast(getContext(), errorMsg);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(mActivity, getString(R.string.loading));
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                        if (rvPerson != null) {
                            rvPerson.refreshComplete();
                            rvPerson.loadMoreComplete();
                        }
                    }
                });
    }

    @Override
    public void onItemClick(View view, UserSelector value, int postion) {
        // Forwards user clicks to the host, which owns the selection set.
        if (listener != null) {
            listener.onUserItemClick(view, value, postion);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels all three tags so that no callback runs against this destroyed fragment.
        super.onDestroy();
        AsyncHttpUtil.cancelTag("getRootOrg");
        AsyncHttpUtil.cancelTag("getOrganization");
        AsyncHttpUtil.cancelTag("getUser");
    }

    private boolean isTopLevel() {
        // The hosting manager gains one back-stack entry per pushed level, so a count of 1 means
        // this is the first level.
        return getParentFragmentManager().getBackStackEntryCount() == 1;
    }

    private List<UserSelector> syncSelectorStatus(List<UserSelector> source) {

        // Each user starts unselected, and only a user whose ID appears in selectedUsers takes
        // that entry's selected and can-unselect flags. For example, a fetched user with ID 7
        // matches a stored entry with ID 7 even if the two are different objects. The list is
        // changed in place and returned.
        for (UserSelector userInfo : source) {

            userInfo.setSelected(false);

            for (UserSelector item : selectedUsers) {
                if (item.getId().equals(userInfo.getId())) {
                    userInfo.setSelected(item.isSelected());
                    userInfo.setCanUnSelect(item.isCanUnSelect());
                    break;
                }
            }
        }

        return source;
    }

    public List<UserSelector> selectAll(boolean select) {

        if (userAdapter != null) {
            // Returns the adapter's result, or an empty list if no users have loaded yet.
            return userAdapter.selectAll(select);
        } else {
            return new ArrayList<>();
        }
    }

    public void syncSelectStatus(HashSet<UserSelector> selectedUsers) {
        // The set is kept by reference, so users the host later adds to that same set are marked
        // on pages fetched afterwards.
        this.selectedUsers = selectedUsers;
        if (userAdapter != null) {
            userAdapter.syncSelectStatus(selectedUsers);
        }
    }

    public interface OnItemClickListener {
        void onOrgItemClick(View view, Organization value, int postion);

        void onUserItemClick(View view, UserSelector value, int postion);
    }
}
