/*
 * Shows the meeting's participants on two pager pages, one for joined users and one for waiting
 * users, and keeps both lists in step with room events. The arguments say who the local user and
 * the host are and which features are on, and these flags decide whether the tab bar and the add
 * button show. The owner calls the event methods, which send each change to the matching child
 * list and then refresh the tab and header counts. The add button fetches the conference's current
 * participants and opens a picker with them locked. Only the users newly picked there are posted
 * back to the server.
 */
package com.alvoria.phone.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import api.model.ParticipantInfo;
import api.model.Result;
import api.model.UserInvite;

import butterknife.BindView;
import butterknife.OnClick;

import cm.listener.FunCallback;
import cm.model.UlinkError;

import com.alvoria.phone.R;
import com.alvoria.phone.activity.ContainerActivity;
import com.alvoria.phone.adapter.MainPagerAdapter;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.UserSelector;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.builder.GetBuilder;
import com.mideto.base.http.builder.PostJsonBuilder;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;

import ecm.model.ConfInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import owt.base.MediaConstraints;

/**
 * 参会人界面
 */
public class ParticipantsFragment extends BaseFragment {
    @BindView(R.id.fl_participants_fragment_header) FrameLayout flHeader;
    @BindView(R.id.tl_room) TabLayout tlRoom;
    @BindView(R.id.vp_room) ViewPager2 vpRoom;
    @BindView(R.id.tv_participant_count) TextView tvParticipantCount;
    @BindView(R.id.iv_add_participants) ImageView ivAddParticipant;

    /**
     * Format strings for the two tab labels, indexed by pager position: 0 is the joined list and 1
     * the waiting list. Each is filled with one count.
     */
    private final int[] titles = new int[]{R.string.participant_number, R.string.waiting_participant_number};

    private MainPagerAdapter mainPagerAdapter;
    private JoinedRoomFragment joinedRoomFragment;
    private WaitingRoomFragment waitingRoomFragment;
    /**
     * The local user's id, compared with host to derive amIHost. It stays fixed after initData,
     * while amIHost is recomputed on each host change.
     */
    private String myUUID;
    private String host;
    private boolean amIHost;
    /**
     * waitingRoomOpened and amIHost together decide whether the tabs show. designatedParticipants
     * and amIHost together decide whether the add button shows.
     */
    private boolean waitingRoomOpened;
    private boolean designatedParticipants;
    /**
     * Conference id used in both server paths. When it is empty, the add flow stops with an error
     * toast.
     */
    private String confId;

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_participants;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Dark status-bar text is asked for only while the fragment is visible, and flHeader is
        // passed as the title bar.
        ImmersionBar.with(this)
                .statusBarDarkFont(!hidden)
                .keyboardEnable(true)
                .titleBar(flHeader)
                .init();
        // Hiding this fragment is passed on to the joined list by hand. The null check covers a
        // call made before initTab has built the child.
        if (joinedRoomFragment != null) {
            joinedRoomFragment.onHiddenChanged(hidden);
        }
    }

    @Override
    public void initData() {
        // With no arguments the fields stay null or false. With arguments, missing keys fall back
        // to empty strings and false.
        if (getArguments() != null) {
            myUUID = getArguments().getString("uuid", "");
            host = getArguments().getString("host", "");
            waitingRoomOpened = getArguments().getBoolean("waitingRoomOpened", false);
            designatedParticipants = getArguments().getBoolean("designatedParticipants", false);
            confId = getArguments().getString("confId", "");
            amIHost = TextUtils.equals(myUUID, host);
        }
    }

    @Override
    public void initView() {
        initTab();
        handleAddParticipantShow();
    }

    @Override
    public void onResume() {
        super.onResume();
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .titleBar(flHeader)
                .keyboardEnable(true)
                .init();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of 0 that comes with an intent is handled. requestCode is not
        // checked, so any result from an activity this fragment started lands here.
        if (resultCode == 0 && data != null) {
            List<UserSelector> currentSelectedUsers = data.getParcelableArrayListExtra("result");
            List<UserSelector> filteredCurrentSelectedUser = new ArrayList<>();
            if (currentSelectedUsers == null) {
                return;
            }
            // Users already in the conference were wrapped with setCanUnSelect(false) before the
            // picker opened, so this loop keeps only the new picks. For example, three returned
            // users of which two are locked leave one user to post.
            for (UserSelector user : currentSelectedUsers) {
                if (user.isCanUnSelect()) {
                    filteredCurrentSelectedUser.add(user);
                }
            }
            // If nothing new was picked, no request is sent.
            if (filteredCurrentSelectedUser.isEmpty()) {
                return;
            }
            addParticipants(confId, filteredCurrentSelectedUser, new FunCallback<Result<Void>>() {
                @Override
                public void onSuccess(Result<Void> data) {
                    ToastUtil.toast(mActivity, "添加成功");
                }

                @Override
                public void onFailure(UlinkError error) {
                    ToastUtil.toast(mActivity, error.errorMessage);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending requests are cancelled by their tags so their callbacks don't run against a
        // destroyed view.
        AsyncHttpUtil.cancelTag("queryConfInfo");
        AsyncHttpUtil.cancelTag("addParticipants");
    }

    @OnClick(R.id.iv_participant_back)
    public void back() {
        // The fragment is hidden, not removed, so its child lists and state survive until it is
        // shown again. The transaction runs at once and is allowed even after state has been
        // saved.
        getParentFragmentManager().beginTransaction()
                .hide(this).commitNowAllowingStateLoss();
    }

    @OnClick(R.id.iv_add_participants)
    public void showAddParticipantsFragment() {
        showParticipantSelectorView();
    }

    private void initTab() {
        // The adapter doubles as a created-once flag: the child fragments, the adapter and the
        // lifecycle callbacks are set up only on the first call. Tab visibility is re-evaluated
        // every time.
        if (mainPagerAdapter == null) {
            joinedRoomFragment = new JoinedRoomFragment();
            // Both children get the same arguments bundle as this fragment.
            joinedRoomFragment.setArguments(getArguments());
            waitingRoomFragment = new WaitingRoomFragment();
            waitingRoomFragment.setArguments(getArguments());
            mainPagerAdapter = new MainPagerAdapter(getChildFragmentManager(), getLifecycle());
            mainPagerAdapter.addFragment(joinedRoomFragment);
            mainPagerAdapter.addFragment(waitingRoomFragment);
            // Swiping is off, so the tabs are the only way to change page. An offscreen limit of 2
            // keeps both pages built.
            vpRoom.setUserInputEnabled(false);
            vpRoom.setAdapter(mainPagerAdapter);
            vpRoom.setOffscreenPageLimit(2);
            // Tabs start with a count of 0, which updateParticipantCount later rewrites with the
            // real counts.
            new TabLayoutMediator(tlRoom, vpRoom, (tab, position) -> tab.setText(String.format(getStringSafe(titles[position]), 0))).attach();
            // Counts are refreshed whenever a direct child resumes, or makes its view (the
            // off-screen waiting room resumes only once its tab is picked). The false flag keeps
            // grandchildren out.
            getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentResumed(FragmentManager fm, Fragment f) {
                    super.onFragmentResumed(fm, f);
                    updateParticipantCount();
                }

                @Override
                public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                    super.onFragmentViewCreated(fm, f, v, savedInstanceState);
                    updateParticipantCount();
                }
            }, false);
        }
        handleWaitingRoomShow();
    }

    public void addParticipant(ParticipantInfo participantInfo) {
        // The participant's waiting flag picks which list receives it, and the counts are
        // refreshed afterwards. This and the other event methods assume initTab has already
        // created both child fragments.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (participantInfo.isWaiting()) {
                    waitingRoomFragment.addParticipant(participantInfo);
                } else {
                    joinedRoomFragment.addParticipant(participantInfo);
                }
                updateParticipantCount();
            }
        });
    }

    public void removeParticipant(String uuid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The caller doesn't say which list holds the uuid, so removal is tried on both.
                // The waiting list is given a ParticipantInfo built from the uuid alone.
                joinedRoomFragment.removeParticipant(uuid);
                ParticipantInfo participantInfo = new ParticipantInfo(uuid);
                waitingRoomFragment.removeParticipant(participantInfo);
                updateParticipantCount();
            }
        });
    }

    public void updateParticipantMediaStatus(ParticipantInfo participantInfo, MediaConstraints.TrackKind trackKind) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                joinedRoomFragment.updateParticipantMediaStatus(participantInfo, trackKind);
            }
        });
    }

    public void hostChanged(String hostUuid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // amIHost is recomputed first, because the tab and add-button visibility checks
                // that follow both depend on it.
                amIHost = TextUtils.equals(hostUuid, myUUID);
                handleWaitingRoomShow();
                handleAddParticipantShow();
                joinedRoomFragment.updateHost(hostUuid);
                updateParticipantCount();
            }
        });
    }

    public void updateSpeaker(String uuid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                joinedRoomFragment.updateSpeaker(uuid);
            }
        });
    }

    public void updateHands(ArrayList<String> handsUpMembers) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                joinedRoomFragment.updateHands(handsUpMembers);
            }
        });
    }

    public void updateSharing(String uuid, boolean start) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                joinedRoomFragment.updateSharing(uuid, start);
            }
        });
    }

    public void updateCallTheRoll(final String uuid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                joinedRoomFragment.updateCallTheRoll(uuid);
            }
        });
    }

    public void updateParticipantName(String uuid, String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Name changes go to both lists because the participant may be in either one.
                joinedRoomFragment.updateParticipantName(uuid, name);
                waitingRoomFragment.updateParticipantName(uuid, name);
            }
        });
    }

    public void updateParticipantWaiting(String uuid, boolean waiting) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Moves an entry between the lists. When a user goes to waiting, the entry is
                // taken from the joined list, flagged as waiting and added to the waiting list;
                // admission does the reverse. If the uuid isn't found in the source list, nothing
                // is added.
                if (waiting) {
                    ParticipantInfo participantInfo = joinedRoomFragment.removeParticipant(uuid);
                    if (participantInfo != null) {
                        participantInfo.setWaiting(true);
                        waitingRoomFragment.addParticipant(participantInfo);
                    }
                } else {
                    ParticipantInfo participantInfo = waitingRoomFragment.removeParticipant(new ParticipantInfo(uuid));
                    if (participantInfo != null) {
                        participantInfo.setWaiting(false);
                        joinedRoomFragment.addParticipant(participantInfo);
                    }
                }
                updateParticipantCount();
            }
        });
    }

    public void updateParticipantConnectionState(String uuid, boolean connected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                joinedRoomFragment.updateParticipantConnectionState(uuid, connected);
                waitingRoomFragment.updateParticipantConnectionState(uuid, connected);
            }
        });
    }

    /**
     * Unlike the other event methods, this runs on the calling thread rather than through
     * runOnUiThread.
     */
    public void openWaitingRoom(boolean open) {
        waitingRoomOpened = open;
        joinedRoomFragment.updateWaitingRoomStatus(open);
        handleWaitingRoomShow();
        updateParticipantCount();
    }

    private void updateParticipantCount() {
        // An update can arrive after the views are unbound; it is then ignored.
        if (tlRoom == null) {
            return;
        }
        // Tab 0 gets the joined count and tab 1 the waiting count. For example, 5 joined and 2
        // waiting give each label its own number.
        TabLayout.Tab joinedRoomTab = tlRoom.getTabAt(0);
        if (joinedRoomTab != null) {
            joinedRoomTab.setText(String.format(getStringSafe(titles[0]), joinedRoomFragment.getParticipantCount()));
        }
        TabLayout.Tab waitingRoomTab = tlRoom.getTabAt(1);
        if (waitingRoomTab != null) {
            waitingRoomTab.setText(String.format(getStringSafe(titles[1]), waitingRoomFragment.getParticipantCount()));
        }
        // When the tabs are gone, the header itself shows the joined count, for example
        // participant_number filled with 5. When the tabs are showing, the counts live on the tabs
        // and the header gets a plain title.
        if (tlRoom.getVisibility() == View.GONE) {
            tvParticipantCount.setText(String.format(getStringSafe(titles[0]), joinedRoomFragment.getParticipantCount()));
        } else {
            tvParticipantCount.setText(getStringSafe(R.string.participant_header_title));
        }
    }

    private void handleWaitingRoomShow() {
        if (tlRoom == null) {
            return;
        }
        // Tabs show only for the host while the waiting room is open. Otherwise the pager is
        // forced back to the joined page, because with swiping off a hidden tab bar would leave
        // the waiting page on screen with no way to leave it.
        if (amIHost && waitingRoomOpened) {
            tlRoom.setVisibility(View.VISIBLE);
        } else {
            tlRoom.setVisibility(View.GONE);
            vpRoom.setCurrentItem(0);
        }
    }

    private void handleAddParticipantShow() {
        // The add button needs both host rights and the designated-participants option.
        if (amIHost && designatedParticipants) {
            ivAddParticipant.setVisibility(View.VISIBLE);
        } else {
            ivAddParticipant.setVisibility(View.GONE);
        }
    }

    private void showParticipantSelectorView() {
        // Without a conference id, no request is made.
        if (TextUtils.isEmpty(confId)) {
            ToastUtil.toast(getActivity(), "数据错误");
            return;
        }
        queryConfInfo(confId, new FunCallback<ConfInfo>() {
            @Override
            public void onSuccess(ConfInfo data) {
                // Current participants are marked as not unselectable, which lets onActivityResult
                // drop them when the picker returns. A null participant list opens the picker with
                // nobody preselected.
                ArrayList<UserSelector> usersSelected = new ArrayList<>();
                if (data.getParticipants() != null) {
                    for (UserInvite userInvite : data.getParticipants()) {
                        usersSelected.add(UserSelector.wrapUserInvite(userInvite).setCanUnSelect(false));
                    }
                }
                Intent intent = new Intent(mActivity, ContainerActivity.class);
                intent.putExtra("users_selected", usersSelected);
                intent.putExtra("content_type", 0);
                // Request code 0 is used, and the result comes back through onActivityResult.
                startActivityForResult(intent, 0);
            }

            @Override
            public void onFailure(UlinkError error) {
                ToastUtil.toast(mActivity, error.errorMessage);
            }
        });
    }

    private void queryConfInfo(String confId, FunCallback<ConfInfo> callback) {
        // GET of the conference info with the VMS token as the Authorization header. The body is
        // parsed by Gson into Result<ConfInfo>, and callbacks are requested on the main thread.
        // The tag lets onDestroyView cancel the request.
        GetBuilder builder = AsyncHttpUtil.get()
                .url(Config.getVmsUrl() + "/admin/api/v2/conference/getConferenceInfo/" + confId)
                .tag("queryConfInfo")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .responseType(new TypeToken<Result<ConfInfo>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .mainThread(true);
        builder.build().request(new JsonRequestCallable<Result<ConfInfo>>() {
            @Override
            public void onFailed(int errorCode, String message) {
                callback.onFailure(new UlinkError(errorCode, message));
            }

            @Override
            public void onSuccess(Result<ConfInfo> r) {
                // A response code of 0 means success, and any other code becomes a UlinkError
                // carrying the server's message. This way the caller sees both transport and
                // server failures through onFailure.
                if (r.getCode() == 0) {
                    callback.onSuccess(r.getData());
                } else {
                    callback.onFailure(new UlinkError(r.getCode(), r.getMessage()));
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                // A loading dialog covers the request from start to finish.
                LoadingProgressDialog.showLoading(mActivity, "加载中", "queryConfInfo");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                LoadingProgressDialog.stopLoading();
            }
        });
    }

    private void addParticipants(String confId, List<UserSelector> users, FunCallback<Result<Void>> callback) {
        // Each picked user becomes one JSON object, so two users give a two-element array. ptType,
        // master and priority are fixed values, and the user's name is used for both name and
        // alias.
        JSONArray jsonArray = new JSONArray();
        for (UserSelector user : users) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ptId", user.getId());
                jsonObject.put("ptType", 1);
                jsonObject.put("master", false);
                jsonObject.put("name", user.getName());
                jsonObject.put("priority", 0);
                jsonObject.put("alias", user.getName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }
        // The array is sent as the JSON body of a POST. The response carries no data, so on
        // success the whole Result is passed to the callback.
        PostJsonBuilder builder = AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/conference/addParticipant/" + confId)
                .tag("addParticipants")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .reqObj(jsonArray.toString())
                .responseType(new TypeToken<Result<Void>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .mainThread(true);
        builder.build().request(new JsonRequestCallable<Result<Void>>() {
            @Override
            public void onFailed(int errorCode, String message) {
                callback.onFailure(new UlinkError(errorCode, message));
            }

            @Override
            public void onSuccess(Result<Void> r) {
                if (r.getCode() == 0) {
                    callback.onSuccess(r);
                } else {
                    callback.onFailure(new UlinkError(r.getCode(), r.getMessage()));
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                LoadingProgressDialog.showLoading(mActivity, "加载中", "addParticipants");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                LoadingProgressDialog.stopLoading();
            }
        });
    }
}
