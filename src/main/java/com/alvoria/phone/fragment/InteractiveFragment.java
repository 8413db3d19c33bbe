/*
 * Runs the interactive panel of a live session: a pager with a meeting-info page and, when the
 * live info allows chat, a chat page, plus a floating icon that opens a popup list of pending
 * questionnaires, lotteries and lottery results. Live events arrive over EventBus on the main
 * thread, are dropped unless their live id matches liveId, and are passed on to the chat fragment,
 * the info page and the popup list. At start, and again after each ECM reconnect, it asks the VMS
 * server for conference settings, initial lottery configs and pending questionnaires. While the
 * popup is closed, pending entries are kept in questionList; while it is open, they go straight
 * into the popup's adapter. Lottery and questionnaire dialogs open on tap, or open by themselves
 * when no other dialog is up and the screen is portrait.
 */
package com.alvoria.phone.fragment;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import api.model.Result;

import butterknife.BindView;
import butterknife.OnClick;

import cm.listener.FunCallback;
import cm.model.UlinkError;

import com.alvoria.phone.R;
import com.alvoria.phone.adapter.MainPagerAdapter;
import com.alvoria.phone.adapter.QuestionAdapter;
import com.alvoria.phone.model.AggregateMessage;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.EcmConnectionState;
import com.alvoria.phone.model.LiveSystemMessage;
import com.alvoria.phone.model.LotteryAward;
import com.alvoria.phone.model.LotteryInitializeConfigRep;
import com.alvoria.phone.model.LotterySummary;
import com.alvoria.phone.model.LotteryWinner;
import com.alvoria.phone.utils.BindEventBus;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.view.luckyview.LotteryManager;
import com.alvoria.phone.view.recyclerview.XRecyclerView;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.json.JsonUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.reflect.TypeToken;

import ecm.model.ConfInfo;
import ecm.model.LiveInfo;
import ecm.model.LiveMessage;
import ecm.model.LiveOperator;
import ecm.model.LotteryLogInfo;
import ecm.model.LotteryOperator;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with EventBus through the BindEventBus annotation, and acts as the questionnaire
 * dialog's lottery listener, so lotteries won inside a questionnaire come back through
 * onQuestionnaireLottery.
 */
@BindEventBus
public class InteractiveFragment extends BaseFragment implements QuestionnaireFragment.OnLotteryListener {
    private static final String TAG = "InteractiveFragment";
    @BindView(R.id.vp_interactive)
    ViewPager2 vpInteractive;
    @BindView(R.id.tl_interactive)
    TabLayout tlInteractive;
    @BindView(R.id.iv_questions)
    ImageView ivQuestions;
    private QuestionnaireFragment questionnaireFragment;

    /**
     * Tab titles by pager position: position 0 is the meeting-info page and position 1 is the chat
     * page, so both the tab mediator and the unread badge logic assume chat is always at index 1.
     */
    private final int[] titles = {R.string.live_introduction, R.string.live_chat};

    private MainPagerAdapter mainPagerAdapter;
    private LivingCommentFragment livingCommentFragment;
    private SimpleMeetingInfoFragment simpleMeetingInfoFragment;
    /**
     * Count of chat messages received while the chat tab was not current; it is shown in the tab
     * badge and reset to 0 when tab 1 is selected.
     */
    private int msgCountUnread;
    private TabLayoutMediator tabLayoutMediator;

    /**
     * The popup holding the pending list; it is created anew on each open, so a non-null value
     * does not mean it is on screen, and every caller also checks isShowing.
     */
    private PopupWindow popWindow;
    /**
     * Pending entries for the popup, collected while the popup is closed; the popup adapter is
     * built from this list each time the popup opens.
     */
    private List<AggregateMessage> questionList;
    /**
     * Holds only the most recently created manager (from showLottery or showLotteryLog), so
     * isLotteryShowing reflects just that latest dialog.
     */
    private LotteryManager mlotteryManager;
    private String liveId;
    private String userRole;

    /**
     * Whether chat talking is allowed; it starts true, is overwritten by the conference query and
     * by CONF_TALK_ENABLE events, and is copied into the chat fragment's arguments when that
     * fragment is created.
     */
    private boolean confTalkEnable = true;

    @Override
    public void initView() {
        initSchedule();
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_interactive;
    }

    @Override
    public void initData() {
        // The list is created here before any query runs, because the query callbacks and the
        // event handlers add to it.
        questionList = new ArrayList<>();
        if (getArguments() != null) {
            liveId = getArguments().getString("ulink_confid");
            userRole = getArguments().getString("ulink_live_user");
        }
        // All three queries read liveId, so the arguments must be read first; without arguments
        // liveId stays null and is still sent.
        queryConfInfo(liveId);
        // autoPopup is true only here, so the first lottery returned opens by itself on first load
        // but not after a reconnect.
        queryAwardInfo(null, true);
        queryTodoQuestionnaires();
    }

    private void initSchedule() {
        // The null check keeps the pages from being added twice if the view is built again while
        // the adapter survives.
        if (mainPagerAdapter == null) {
            mainPagerAdapter = new MainPagerAdapter(getChildFragmentManager(), getLifecycle());
            simpleMeetingInfoFragment = new SimpleMeetingInfoFragment();
            simpleMeetingInfoFragment.setArguments(getArguments());
            mainPagerAdapter.addFragment(simpleMeetingInfoFragment);
            // The chat page is only added when the live_info argument has isLiveChat equal to 1;
            // handleLiveInfo can add or remove it later.
            if (isShowChatView()) {
                mainPagerAdapter.addFragment(createChatFragment());
            }

            // Swiping is turned off, so the only way to change page is by tapping a tab.
            vpInteractive.setUserInputEnabled(false);
            vpInteractive.setAdapter(mainPagerAdapter);
            vpInteractive.setOffscreenPageLimit(1);

            // Each tab gets a custom view inflated from tab_live_interactive; the unread badge
            // tv_msg_count lives inside that view, so tab code that finds no custom view skips the
            // badge.
            tabLayoutMediator = new TabLayoutMediator(tlInteractive, vpInteractive, (tab, position) -> {
                View customView = LayoutInflater.from(mActivity).inflate(R.layout.tab_live_interactive, null);
                TextView tvTitle = customView.findViewById(R.id.tv_title);
                tvTitle.setText(titles[position]);
                tab.setCustomView(customView);
            });

            tlInteractive.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Selecting the chat tab hides its badge and resets the unread count; other
                    // tabs leave the count alone.
                    if (tab.getPosition() == 1) {
                        if (tab.getCustomView() != null) {
                            TextView textView = tab.getCustomView().findViewById(R.id.tv_msg_count);
                            textView.setVisibility(View.GONE);
                            msgCountUnread = 0;
                        }
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
            // attach() creates the tabs from the adapter's current item count, so it runs only
            // after the pages have been added.
            tabLayoutMediator.attach();
        }
    }

    private Fragment createChatFragment() {
        // The chat fragment and its listener are made once and reused; later calls, such as the
        // one from handleLiveInfo when chat is turned back on, only refresh its arguments.
        if (livingCommentFragment == null) {
            livingCommentFragment = new LivingCommentFragment();
            livingCommentFragment.setOnLotteryItemClickListener(new LivingCommentFragment.OnLotteryItemClickListener() {
                @Override
                public void onQuestionnaireClick(String id) {
                    showQuestionnaire(id);
                }

                @Override
                public void onLotteryItemClick(LotterySummary lotterySummary) {
                    showLottery(lotterySummary.getId());
                }

                @Override
                public void onLotteryWinnerItemClick(LotteryWinner lotteryWinner) {
                    showLotteryLog(lotteryWinner.getWinners());
                }
            });
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            // This writes confTalkEnable into this fragment's own argument bundle, and that same
            // bundle is then handed to the chat fragment, so both share the flag's value at this
            // moment.
            bundle.putBoolean("confTalkEnable", confTalkEnable);
        }
        livingCommentFragment.setArguments(getArguments());

        return livingCommentFragment;
    }

    /**
     * Returns false when there are no arguments or no live_info, so the chat page is only shown
     * when isLiveChat is explicitly 1.
     */
    private boolean isShowChatView() {
        boolean isShow = false;
        if (getArguments() != null) {
            LiveInfo liveInfo = getArguments().getParcelable("live_info");
            if (liveInfo != null) {
                isShow = liveInfo.getIsLiveChat() == 1;
            }
        }
        return isShow;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEcmStatus(EcmConnectionState ecmStatus) {
        LogUtil.d(TAG, "onEcmStatus: " + ecmStatus.getCode());
        // A code of 200 is handled as a reconnect: the connected tip is posted and all three
        // queries run again without the automatic lottery popup. A code of 401 only posts the
        // disconnected tip, and any other code is just logged.
        if (200 == ecmStatus.getCode()) {
            if (livingCommentFragment != null) {
                livingCommentFragment.addSystemMessage(new LiveSystemMessage("warning", getStringSafe(R.string.live_tips_ecm_connected)));
            }
            queryConfInfo(liveId);
            queryAwardInfo(null, false);
            queryTodoQuestionnaires();
        } else if (401 == ecmStatus.getCode()) {
            if (livingCommentFragment != null) {
                livingCommentFragment.addSystemMessage(new LiveSystemMessage("warning", getStringSafe(R.string.live_tips_ecm_disconnect)));
            }
        }
    }

    /**
     * Sticky, so the last LiveMessage posted before this fragment registered is delivered right
     * away; onDestroy clears it so a later instance does not get a stale one.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveMessage(LiveMessage liveMessage) {
        LogUtil.d("test", JsonUtils.toJson(liveMessage));
        if (TextUtils.equals(liveMessage.getLiveId(), liveId)) {
            // A message is dropped entirely, and not counted, when the chat fragment is missing or
            // not yet attached.
            if (livingCommentFragment != null && livingCommentFragment.isAdded()) {
                livingCommentFragment.addMessage(liveMessage);

                // The badge counts only while another page is showing. For example, three messages
                // arriving on the info page show "3" on the chat tab until that tab is selected.
                if (vpInteractive.getCurrentItem() != 1) {
                    TabLayout.Tab tab = tlInteractive.getTabAt(1);
                    if (tab != null && tab.getCustomView() != null) {
                        TextView textView = tab.getCustomView().findViewById(R.id.tv_msg_count);
                        textView.setVisibility(View.VISIBLE);
                        msgCountUnread++;
                        textView.setText(String.valueOf(msgCountUnread));
                    }
                }
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveLiveMessage(LiveOperator liveOperator) {
        LogUtil.d(TAG, JsonUtils.toJson(liveOperator));
        // Events for other live ids are ignored; if liveId is null, only events whose live id is
        // also null get through.
        if (!TextUtils.equals(liveId, liveOperator.getLive_id())) {
            return;
        }
        switch (liveOperator.getOperate()) {
            case LIVE_INFO: // 当前直播基本信息
                handleLiveInfo(liveOperator);
                break;
            case SATISFACTION_IFNO:
                // 满意度信息
                handleQuestionnaire(liveOperator.getData().toString());
                break;
            case LOTTERY_INFO:
                handleLottery(liveOperator);
                break;
            case CONF_TALK_ENABLE:
                // Only a Boolean true payload enables talking; null, a string or any other type
                // gives false.
                confTalkEnable = Boolean.TRUE.equals(liveOperator.getData());
                LogUtil.d(TAG, "CONF_TALK_ENABLE: " + confTalkEnable);
                if (livingCommentFragment != null) {
                    livingCommentFragment.setConfTalkEnable(confTalkEnable);
                }
                break;
            case CANCEL_IMAGE:
                // The payload must be a JSONArray; each element's string form is taken as the id
                // of an image to withdraw from the chat.
                if (livingCommentFragment != null && liveOperator.getData() instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) liveOperator.getData();
                    List<String> imgIds = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        imgIds.add(jsonArray.opt(i).toString());
                    }
                    livingCommentFragment.cancelImage(imgIds);
                }
                break;
            default:
        }
    }

    @OnClick(R.id.iv_questions)
    public void openQuestions(View view) {
        // The icon toggles the popup: a tap while it is open closes it, and a tap while it is
        // closed builds a fresh popup over questionList.
        if (popWindow != null && popWindow.isShowing()) {
            popWindow.dismiss();
        } else {
            View contentView = LayoutInflater.from(mActivity).inflate(R.layout.layout_question_list, null, false);
            // The content view is measured with no size limits before it is shown, so it has a
            // size to wrap to.
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            XRecyclerView recyclerView = contentView.findViewById(R.id.rv_question);
            recyclerView.setPullRefreshEnabled(false);
            recyclerView.setLoadingMoreEnabled(false);
            QuestionAdapter questionAdapter = new QuestionAdapter(questionList);
            // Item taps are sent on by entry type: a questionnaire entry's data is its id string,
            // a lottery entry holds a LotterySummary, and a result entry holds a LotteryWinner.
            questionAdapter.setOnItemClickListener((v, dataBean, position) -> {
                if (dataBean.getType() == AggregateMessage.MessageType.QUESTIONNAIRE) {
                    showQuestionnaire((String) dataBean.getData());
                } else if (dataBean.getType() == AggregateMessage.MessageType.LOTTERY) {
                    showLottery((((LotterySummary) dataBean.getData()).getId()));
                } else if (dataBean.getType() == AggregateMessage.MessageType.LOTTERY_LOG) {
                    showLotteryLog(((LotteryWinner) dataBean.getData()).getWinners());
                }
            });
            LinearLayoutManager l = new LinearLayoutManager(getContext());
            l.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(l);
            recyclerView.setAdapter(questionAdapter);

            // The popup is as wide as the screen, wraps its height, and is focusable and
            // outside-touchable, so tapping outside closes it.
            popWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popWindow.setAnimationStyle(R.anim.anim_pop);
            popWindow.setOutsideTouchable(true);
            popWindow.setFocusable(true);
            popWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // It drops down right under the tab bar, with no offset.
            popWindow.showAsDropDown(tlInteractive, 0, 0);
        }
    }

    private void handleLottery(LiveOperator liveOperator) {
        if (liveOperator.getData() != null) {
            // The payload is cast to LotteryOperator with no type check; actions other than
            // launch, end and log are ignored.
            LotteryOperator lotteryOperator = (LotteryOperator) liveOperator.getData();
            if ("launch".equals(lotteryOperator.getAction())) {
                // A launched lottery is always added to the pending list and the chat, whether or
                // not it pops up.
                addLottery(lotteryOperator.getActivityId(), lotteryOperator.getActivityName());
                // 自动弹出
                if (!isQuestionnaireShowing() && !isLotteryShowing() && isPortrait()) {//问卷和抽奖都没有弹出并且不是横屏时可以弹出
                    showLottery(lotteryOperator.getActivityId());
                }
            } else if ("end".equals(lotteryOperator.getAction())) {
                removeLottery(lotteryOperator.getActivityId());
            } else if ("log".equals(lotteryOperator.getAction())) { // 抽奖结果
                addLotteryLog(lotteryOperator);
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The popup is not offered in landscape, so one that is open closes on rotation; the icon
        // stays visible.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // not support
            if (popWindow != null && popWindow.isShowing()) {
                popWindow.dismiss();
            }
        }
    }

    private void handleLiveInfo(LiveOperator liveOperator) {
        if (liveOperator.getData() != null) {
            // The payload is cast to LiveInfo with no type check. An item count above 1 means the
            // chat page already exists at index 1.
            LiveInfo liveInfo = (LiveInfo) liveOperator.getData();
            if (liveInfo.getIsLiveChat() == 1) {
                if (mainPagerAdapter.getItemCount() > 1) {
                    // If chat is on and the page already exists, the chat page only gets the new
                    // top message and permissions; if it does not exist, it is created and
                    // appended.
                    livingCommentFragment.showTopMessage(liveInfo.getTopMessage());
                    livingCommentFragment.updateChatPermission(liveInfo);
                } else {
                    mainPagerAdapter.addFragment(createChatFragment());
                }
            } else {
                if (mainPagerAdapter.getItemCount() > 1) {
                    // If chat is off, the page at index 1 (chat) is removed if present.
                    mainPagerAdapter.removeFragment(1);
                }
            }
            // The info page is updated whatever the chat setting is.
            simpleMeetingInfoFragment.updateLiveDesc(liveInfo);
        }
    }

    private void handleQuestionnaire(String questionnaireId) {
        // The questionnaire id serves both as the entry id and as its data, which is what the
        // popup's click handler reads back as a string.
        AggregateMessage messageDataBean = new AggregateMessage(questionnaireId, AggregateMessage.MessageType.QUESTIONNAIRE, questionnaireId);
        if (livingCommentFragment != null) {
            livingCommentFragment.addBusinessMessage(messageDataBean);
        }

        // While the popup is open, the entry goes straight into its adapter and not into
        // questionList; while it is closed, it is merged into questionList by equality, so a
        // duplicate does not add a second row.
        if (popWindow != null && popWindow.isShowing()) {
            XRecyclerView xRecyclerView = popWindow.getContentView().findViewById(R.id.rv_question);
            QuestionAdapter adapter = (QuestionAdapter) xRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.addOne(messageDataBean);
            }
        } else {
            addMessage2FloatList(messageDataBean);
        }
        handleFloatViewShow(true, R.drawable.ic_questionnaire);
    }

    private void showQuestionnaire(String questionnaireId) {
        // Posting to the view waits until the view has been laid out, so getMeasuredHeight returns
        // the real height that the dialog is sized to.
        view.post(new Runnable() {
            @Override
            public void run() {
                final int height = view.getMeasuredHeight();
                questionnaireFragment = new QuestionnaireFragment(height, InteractiveFragment.this);
                Bundle bundle = new Bundle();
                bundle.putString("satisfaction_id", questionnaireId);
                bundle.putString("ulink_confid", liveId);
                questionnaireFragment.setArguments(bundle);
                // The dialog is only shown while a fragment manager is available, so a
                // questionnaire asked for after the fragment is detached is dropped.
                if (getFragmentManager() != null) {
                    questionnaireFragment.show(getFragmentManager(), "questionnaire");
                }
            }
        });
    }

    private void showLottery(String activityId) {
        String liveUserId;
        String userType; //用户类型，1=临时用户，2=创建者账号，3=三方用户
        String userId = SpfUtils.getString("sp_userid", "");
        String tmpUserId = SpfUtils.getString("live_tmp_user_id_" + liveId, "");
        String ecmUserId = SpfUtils.getString("sp_ecm_terminal_name", "");

        // The user is picked in a fixed order: a stored account id, then the temporary id stored
        // for this live, then the ECM terminal name. For example, with sp_userid empty and a
        // temporary id stored for this live, the temporary id is sent with type "1".
        if (!TextUtils.isEmpty(userId)) {
            liveUserId = userId;
            userType = "2";
        } else if (!TextUtils.isEmpty(tmpUserId)) {
            liveUserId = tmpUserId;
            userType = "1";
        } else {
            liveUserId = ecmUserId;
            userType = "3";
        }

        // A new manager is created on every call and replaces the previous reference.
        mlotteryManager = new LotteryManager(mActivity, liveId, liveUserId, userType, "1", userRole, activityId);
        mlotteryManager.setOnLotteryResultListener(new LotteryManager.OnLotteryResultListener() {
            @Override
            public void onLotteryFinished(String activityId) {
                // A finished lottery is removed from the pending list, the chat, and the icon
                // state.
                removeLottery(activityId);
            }

            @Override
            public void onLotteryNotFinish(String activityId) {
            }
        });
        mlotteryManager.show();
    }


    @Override
    public void onDestroy() {
        // Closing the popup here keeps its window from outliving the fragment.
        if (popWindow != null && popWindow.isShowing()) {
            popWindow.dismiss();
        }
        super.onDestroy();
        // The sticky LiveMessage is cleared so that a new instance of this fragment does not get
        // the last message again as soon as it registers.
        EventBus.getDefault().removeStickyEvent(LiveMessage.class);
    }

    /**
     * 获取会议信息
     */
    private void queryConfInfo(String conferenceId) {
        AsyncHttpUtil.get().url(Config.getVmsUrl() + "/admin/api/v2/conference/getConferenceInfo/" + conferenceId)
                .tag("queryConfInfo")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .responseType(new TypeToken<Result<ConfInfo>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .mainThread(true)
                .build()
                .request(new JsonRequestCallable<Result<ConfInfo>>() {
                    @Override
                    public void onSuccess(Result<ConfInfo> responseInfo) {
                        // Only a result with code 0 and data is used; other results, and failures,
                        // leave confTalkEnable as it was.
                        if (responseInfo.getCode() == 0 && responseInfo.getData() != null) {
                            ConfInfo data = responseInfo.getData();
                            // 转JSONObject格式
                            String parametersConfig = data.getParametersConfig();
                            try {
                                JSONObject jsonObject = new JSONObject(parametersConfig);
                                // A missing key counts as enabled. If the config string cannot be
                                // parsed, the earlier value is kept and still pushed to the chat
                                // fragment.
                                confTalkEnable = jsonObject.optBoolean("confTalkEnable", true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            LogUtil.d(TAG, "query CONF_TALK_ENABLE: " + confTalkEnable);
                            if (livingCommentFragment != null) {
                                livingCommentFragment.setConfTalkEnable(confTalkEnable);
                            }
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                    }
                });
    }

    /**
     * 获取周期摇奖信息
     */
    private void queryAwardInfo(String activityId, boolean autoPopup) {
        FunCallback<Result<LotteryInitializeConfigRep>> funCallback = new FunCallback<Result<LotteryInitializeConfigRep>>() {
            @Override
            public void onSuccess(Result<LotteryInitializeConfigRep> response) {
                // getData() and its list are non-null here, because the request callback only
                // calls onSuccess after checking both.
                List<LotteryAward> lotteryList = response.getData().getInitialLotteryConfigList();
                if (!lotteryList.isEmpty()) {
                    // Every returned lottery is added as a pending entry; only the first one in
                    // the list opens by itself, and only when autoPopup is set.
                    for (LotteryAward simpleLottery : lotteryList) {
                        addLottery(simpleLottery.getLotteryAwardActivity().getId(), simpleLottery.getLotteryAwardActivity().getName());
                    }
                    if (autoPopup) {
                        showLottery(lotteryList.get(0).getLotteryAwardActivity().getId());
                    }
                }
            }

            @Override
            public void onFailure(UlinkError error) {
            }
        };

        String userId = SpfUtils.getString("sp_userid", "");
        String tmpUserId = SpfUtils.getString("live_tmp_user_id_" + liveId, "");
        String ecmUserId = SpfUtils.getString("sp_ecm_terminal_name", "");
        // The same user order as in showLottery decides the id and the user type sent ("2", "1" or
        // "3"); status is always "1" and sorting is always "asc".
        if (!TextUtils.isEmpty(userId)) {
            queryAwardInfo(liveId, userId, "2", "1", "asc", userRole, activityId, funCallback);
        } else if (!TextUtils.isEmpty(tmpUserId)) {
            queryAwardInfo(liveId, tmpUserId, "1", "1", "asc", userRole, activityId, funCallback);
        } else {
            queryAwardInfo(liveId, ecmUserId, "3", "1", "asc", userRole, activityId, funCallback);
        }
    }

    /**
     * The parameter liveId hides the field with the same name; callers pass the field's value in.
     */
    private void queryAwardInfo(String liveId, String liveUserId, String userType, String status, String lotterySortType, String userRole, String activityId, FunCallback<Result<LotteryInitializeConfigRep>> callback) {
        JSONObject reqObj = new JSONObject();
        try {
            reqObj.put("liveId", liveId);
            reqObj.put("liveUserId", liveUserId);
            reqObj.put("userType", userType);
            reqObj.put("status", status);
            reqObj.put("lotterySortType", lotterySortType);
            reqObj.put("supply", userRole);
            // When activityId is null, the key is left out of the request, since JSONObject.put
            // with null removes the mapping; the only caller here passes null.
            reqObj.put("activityId", activityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/lottery/getInitializeConfig")
                .tag("getInitializeConfig")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .reqObj(reqObj.toString())
                .responseType(new TypeToken<Result<LotteryInitializeConfigRep>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .mainThread(true)
                .build()
                .request(new JsonRequestCallable<Result<LotteryInitializeConfigRep>>() {
                    @Override
                    public void onFailed(int code, String msg) {
                        callback.onFailure(new UlinkError(code, msg));
                    }

                    @Override
                    public void onSuccess(Result<LotteryInitializeConfigRep> responseInfo) {
                        // A response missing its data or its lottery list is reported as a failure
                        // with the server's code and message, so onSuccess callers can rely on
                        // both being there.
                        if (responseInfo.getData() != null && responseInfo.getData().getInitialLotteryConfigList() != null) {
                            callback.onSuccess(responseInfo);
                        } else {
                            callback.onFailure(new UlinkError(responseInfo.getCode(), responseInfo.getMessage()));
                        }
                    }
                });
    }

    /**
     * 获取满意度调查列表
     */
    private void queryTodoQuestionnaires() {
        // Missing keys give null here and not an empty string. The temporary id is sent only when
        // no sp_userid is stored, and null values are left out of the request.
        String tmpUserId = SpfUtils.getString("live_tmp_user_id_" + liveId, null);
        String userId = SpfUtils.getString("sp_userid", null);
        String token = SpfUtils.getString("live_token_" + liveId, null);
        String ecmUserId = SpfUtils.getString("sp_ecm_terminal_name", null);

        JSONObject reqObj = new JSONObject();
        try {
            reqObj.put("destId", liveId);
            reqObj.put("createUserId", userId != null ? userId : tmpUserId);
            reqObj.put("token", token);
            reqObj.put("terminalName", ecmUserId); //ecm用户名
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/getTodoLiveSatis")
                .tag("getTodoLiveSatis")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .reqObj(reqObj.toString())
                .mainThread(true)
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String responseBody) {
                        try {
                            JSONObject responseBodyObj = new JSONObject(responseBody);
                            // A body with no code, or a code of 0 with no data array, throws
                            // JSONException and is only logged; entries with an empty id are
                            // skipped.
                            int resultCode = responseBodyObj.getInt("code");
                            if (resultCode == 0) {
                                JSONArray dataArray = responseBodyObj.getJSONArray("data");
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject dataObject = dataArray.getJSONObject(i);
                                    String id = dataObject.optString("id");
                                    if (!TextUtils.isEmpty(id)) {
                                        // Each pending questionnaire goes through the same path as
                                        // a live event, so it also shows in the chat and sets the
                                        // questionnaire icon.
                                        handleQuestionnaire(id);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            LogUtil.e(TAG, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        LogUtil.e(TAG, msg);
                    }
                });
    }

    private void addLottery(String activityId, String activityName) {
        LotterySummary lotterySummary = new LotterySummary(activityId, activityName);
        // The entry id is the activity id, so launching the same activity again is merged with the
        // existing entry in questionList and not added twice.
        AggregateMessage messageDataBean = new AggregateMessage(activityId, AggregateMessage.MessageType.LOTTERY, lotterySummary);
        if (livingCommentFragment != null) {
            livingCommentFragment.addBusinessMessage(messageDataBean);
        }

        if (popWindow != null && popWindow.isShowing()) {
            XRecyclerView xRecyclerView = popWindow.getContentView().findViewById(R.id.rv_question);
            QuestionAdapter adapter = (QuestionAdapter) xRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.addOne(messageDataBean);
            }
        } else {
            addMessage2FloatList(messageDataBean);
        }

        handleFloatViewShow(true, R.drawable.ic_float_red_envelope);
    }

    private void addMessage2FloatList(AggregateMessage messageDataBean) {
        boolean contains = false;
        // This is a linear search by AggregateMessage.equals. On a match the list keeps the entry
        // it already had and the new one is dropped; with no match the new entry is appended at
        // the end.
        for (int i = 0; i < questionList.size(); i++) {
            AggregateMessage message = questionList.get(i);
            if (message.equals(messageDataBean)) {
                contains = true;
                questionList.set(i, message);
                break;
            }
        }
        if (!contains) {
            questionList.add(messageDataBean);
        }
    }

    private void addLotteryLog(LotteryOperator lotteryOperator) {
        List<LotteryWinner.WinnerSummary> winners = new ArrayList<>();
        // Each log record becomes a winner summary of phone and name; the activity id becomes the
        // result entry's id.
        for (LotteryLogInfo info : lotteryOperator.getLotteryLogListInfo()) {
            winners.add(new LotteryWinner.WinnerSummary(info.getPhone(), info.getName()));
        }
        LotteryWinner lotteryWinner = new LotteryWinner(lotteryOperator.getActivityId(), lotteryOperator.getActivityName(), winners);
        AggregateMessage messageDataBean = new AggregateMessage(lotteryWinner.getId(), AggregateMessage.MessageType.LOTTERY_LOG, lotteryWinner);
        if (livingCommentFragment != null) {
            livingCommentFragment.addBusinessMessage(messageDataBean);
        }

        if (popWindow != null && popWindow.isShowing()) {
            XRecyclerView xRecyclerView = popWindow.getContentView().findViewById(R.id.rv_question);
            QuestionAdapter adapter = (QuestionAdapter) xRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.addOne(messageDataBean);
            }
        } else {
            addMessage2FloatList(messageDataBean);
        }
        handleFloatViewShow(true, R.drawable.ic_float_red_envelope);
    }

    private void showLotteryLog(List<LotteryWinner.WinnerSummary> lotteryLists) {
        // A manager built with just the activity is enough for the result dialog, and it replaces
        // the reference that isLotteryShowing checks.
        mlotteryManager = new LotteryManager(mActivity);
        mlotteryManager.showLotteryLogDialog(lotteryLists);
    }

    /**
     * 移除列表弹窗中相应的抽奖
     */
    private void removeLottery(String id) {
        // The lookup key carries only the id and the LOTTERY type with no data, so removal works
        // only if AggregateMessage equality does not compare the data; result entries, which have
        // type LOTTERY_LOG, are not matched by this key.
        AggregateMessage messageDataBean = new AggregateMessage(id, AggregateMessage.MessageType.LOTTERY, null);
        if (popWindow != null && popWindow.isShowing()) {
            XRecyclerView xRecyclerView = popWindow.getContentView().findViewById(R.id.rv_question);
            QuestionAdapter adapter = (QuestionAdapter) xRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.removeOne(messageDataBean);
            }
        } else {
            questionList.remove(messageDataBean);
        }
        // The icon follows whatever is left in questionList. For example, with [questionnaire q1,
        // lottery L2], removing L2 leaves q1 last, so the questionnaire icon is shown; an empty
        // list hides the icon and closes the popup.
        if (questionList.isEmpty()) {
            handleFloatViewShow(false, 0);
            if (popWindow != null) {
                popWindow.dismiss();
            }
        } else {
            AggregateMessage message = questionList.get(questionList.size() - 1);
            if (message.getType() == AggregateMessage.MessageType.QUESTIONNAIRE) {
                handleFloatViewShow(true, R.drawable.ic_questionnaire);
            } else if (message.getType() == AggregateMessage.MessageType.LOTTERY) {
                handleFloatViewShow(true, R.drawable.ic_float_red_envelope);
            } else if (message.getType() == AggregateMessage.MessageType.LOTTERY_LOG) {
                handleFloatViewShow(true, R.drawable.ic_float_red_envelope);
            }
        }

        if (livingCommentFragment != null) {
            livingCommentFragment.removeLottery(messageDataBean);
        }
    }

    private void handleFloatViewShow(boolean isShow, int showRes) {
        // A negative resource keeps the current image and only changes visibility.
        if (showRes >= 0) {
            ivQuestions.setImageResource(showRes);
        }
        ivQuestions.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public boolean isQuestionnaireShowing() {
        // True only while the questionnaire dialog's window exists and is showing; it is public so
        // other code can check it.
        return questionnaireFragment != null && questionnaireFragment.getDialog() != null
                && questionnaireFragment.getDialog().isShowing();
    }

    private boolean isLotteryShowing() {
        return mlotteryManager != null && mlotteryManager.isLotteryShowing();
    }

    private boolean isPortrait() {
        // Returns false when there is no activity, which also stops auto popups then.
        return mActivity != null && mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Called by the questionnaire dialog when a lottery is attached to it: the lottery is always
     * added as pending, and it opens only when auto is set and the same conditions as a launched
     * lottery are met.
     */
    @Override
    public void onQuestionnaireLottery(String lotteryId, String lotteryName, boolean auto) {
        addLottery(lotteryId, lotteryName);
        if (auto) {
            // 自动弹出
            if (!isQuestionnaireShowing() && !isLotteryShowing() && isPortrait()) {//问卷和抽奖都没有弹出并且不是横屏时可以弹出
                showLottery(lotteryId);
            }
        }
    }
}
