package com.alvoria.phone.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnTouch;

import com.alvoria.phone.R;
import com.alvoria.phone.adapter.LiveChatAdapter;
import com.alvoria.phone.model.AggregateMessage;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.LiveSystemMessage;
import com.alvoria.phone.model.LotterySummary;
import com.alvoria.phone.model.LotteryWinner;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.NumberUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UploadImageHandler;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.LikeView;
import com.alvoria.phone.view.emotionkeyboard.emotionkeyboardview.EmotionKeyboard;
import com.alvoria.phone.view.emotionkeyboard.utils.EmotionUtils;
import com.alvoria.phone.view.recyclerview.MRecyclerView;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.json.JsonUtils;
import com.gyf.immersionbar.ImmersionBar;

import ecm.EcmClient;
import ecm.model.LiveInfo;
import ecm.model.LiveMessage;
import ecm.model.LocalLiveMessagePayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LivingCommentFragment extends BaseFragment implements EmotionKeyboard.OnKeyboardListener {
    private static final String TAG = LivingVideoFragment.class.getSimpleName();
    @BindView(R.id.tv_like_count) TextView tvLikeCount;
    @BindView(R.id.et_message) EditText etMessage;
    @BindView(R.id.iv_like) LikeView likeView;
    @BindView(R.id.rv_msg_list) MRecyclerView rvMsgList;
    @BindView(R.id.fl_like) FrameLayout flLike;
    @BindView(R.id.tv_top_message) TextView tvTopMessage;
    
    private String liveId;

    private String myName;
    private LiveChatAdapter liveMsgAdapter;
    private EmotionKeyboard mEmotionKeyboard;

    private OnLotteryItemClickListener lotteryItemClickListener;

    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private boolean isShow;     // 页面展示标志

    private LiveInfo liveInfo; // 直播信息
    private boolean confTalkEnable = true; // 聊天可否使用
    private int likeCount; // 用户点赞数量
    private PopupWindow unreadPopWindow; // 有消息到达时提示出现

    private Timer timer;
    private Timer refreshLikeCountTimer;// 点赞数量更新
    private long lastClickLikeViewTimestamp; // 上一次点赞按钮被点击的时间

    private int unread;
    
    public interface OnLotteryItemClickListener {
        void onLotteryItemClick(LotterySummary lotterySummary);

        void onQuestionnaireClick(String questionnaireUrl);
        
        void onLotteryWinnerItemClick(LotteryWinner lotteryWinner);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void initView() {
        // Measured height is read after layout, because it is 0 before the first pass.
        view.post(()->{
            height = view.getMeasuredHeight();
            LogUtil.d(TAG, "height=" + height);
        });
        mEmotionKeyboard = EmotionKeyboard.with((AppCompatActivity) mActivity)
                .setEmotionView(view.findViewById(R.id.emotion_layout))       //绑定表情面板
                .bindToContent(view.findViewById(R.id.content_view))               //绑定内容view
                .bindToEditText(etMessage)                                 //输入框
                .bindToEmotionButton(view.findViewById(R.id.iv_emoji))            //表情按钮
                .bindToImageButton(view.findViewById(R.id.iv_image))              //图片按钮
                .registerImageResultCalled(this)
                .addKeyboardListener(this)
                .needCamera(true)
                .build();

        // A missing liveInfo or an empty notice hides the top message view.
        showTopMessage(liveInfo == null ? "" : liveInfo.getTopMessage());

        initChatList();
    }

    @Override
    public void initData() {
        myName = getDisplayName();
        if (getArguments() != null) {
            liveId = getArguments().getString("ulink_confid", "");
            liveInfo = getArguments().getParcelable("live_info");
            confTalkEnable = getArguments().getBoolean("confTalkEnable");
        }
        updateChatPermission(liveInfo);
        LogUtil.d(TAG, "liveId=" + liveId);
        
        startRefreshLikeCountTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // isShow gates both like-count polling and the unread tip.
        isShow = true;
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .keyboardEnable(true)
                .init();
    }

    @Override
    public void onPause() {
        super.onPause();
        isShow = false;
        // Leaving the page hides the tip, which resets unread, and closes the keyboard.
        hideUnreadPopup();
        closeInputMethod();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Polling is stopped here; the batched like timer is not touched.
        stopRefreshLikeCountTimer();
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_living_comment;
    }

    @OnClick(R.id.iv_like)
    public void like(LikeView likeView) {
        // Optimistic update of the shown total; text that does not parse counts as 0. The tap is
        // also counted in likeCount for the batched submit.
        int likeCount = NumberUtil.parseInt(tvLikeCount.getText().toString(), 0) + 1;
        tvLikeCount.setText(String.valueOf(likeCount));
        likeView.addLike();
        this.likeCount++;
        lastClickLikeViewTimestamp = System.currentTimeMillis();
        startLikeCollectTimer();
    }

    @OnEditorAction(R.id.et_message)
    public boolean onMessageEditorAction(EditText editText, int action, KeyEvent event) {
        if (action == EditorInfo.IME_ACTION_SEND) {
            String text = editText.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                sendMessage(EmotionUtils.unicodeToString(text));
                editText.setText("");
                // After a send this returns false. Empty text and other actions return true, which
                // consumes the action.
                return false;
            }
        }
        return true;
    }

    @OnClick(R.id.content_view)
    public void onContentViewClick() {
        mEmotionKeyboard.hideAllSoftInput();
    }

    @SuppressLint("ClickableViewAccessibility")
    @OnTouch(R.id.rv_msg_list)
    public boolean onMessageListTouch(MotionEvent event ) {
        if(event.getAction() == MotionEvent.ACTION_UP){
            mEmotionKeyboard.hideAllSoftInput();
        }
        return false;
    }

    public void cancelImage(List<String> fileNames) {
        liveMsgAdapter.cancelImage(fileNames);
    }

    /**
     * 可否发送聊天消息
     * @param confTalkEnable 是否开启聊天功能
     */
    public void setConfTalkEnable(boolean confTalkEnable) {
        this.confTalkEnable = confTalkEnable;
    }

    /**
     * 将给定的列表滚动到底部
     */
    private void smoothList2End(){
        rvMsgList.post(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "滚动到：" + liveMsgAdapter.getItemCount());
                rvMsgList.smoothScrollToPosition(liveMsgAdapter.getItemCount());
            }
        });
    }

    private String getDisplayName() {
        if (UserUtil.isRegisterUser()){
            return SpfUtils.getString("ulink_name", "");
        } else {
            String tmpName = SpfUtils.getString("live_tmp_user_name", "");
            if (TextUtils.isEmpty(tmpName)) {
                String userName = SpfUtils.getString("phone_number", "");
                // A guest with no saved name gets "游客" plus the last four digits of the stored
                // phone number. With fewer than four digits only the prefix is used. The generated
                // name is not saved.
                tmpName = "游客" + (userName.length() >= 4 ? userName.substring(userName.length() - 4) : "");
                return tmpName;
            }else {
                return tmpName;
            }
        }
    }

    /**
     * 启动从服务器拉取点赞数量定时器
     */
    private void startRefreshLikeCountTimer() {
        if (refreshLikeCountTimer == null) {
            refreshLikeCountTimer = new Timer();
            refreshLikeCountTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isShow) {
                        // A count of 0 adds no likes and serves as a poll for the current total.
                        // Polling happens only while the page is shown; it runs at once and then
                        // every 5000 ms.
                        submitThumbsUp(0);
                    }
                }
            }, 0, 5000);
        }
    }

    /**
     * 停止自动从服务器拉点赞数量
     */
    private void stopRefreshLikeCountTimer() {
        // The field stays non-null after cancel, so a later start call will not restart polling.
        if (refreshLikeCountTimer != null) {
            refreshLikeCountTimer.cancel();
        }
    }

    /**
     * 启动从客户定时汇总点赞数量并向服务器提交的定时器
     */
    private synchronized void startLikeCollectTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs once a second after a one-second delay, and submits only when at least
                    // two seconds have passed since the last tap and taps are pending. For
                    // example, taps at 0 s, 0.5 s and 1.5 s give likeCount 3; the ticks at 1 s, 2
                    // s and 3 s are skipped, and the tick at 4 s submits 3.
                    if (System.currentTimeMillis() - lastClickLikeViewTimestamp < 2000 || likeCount <= 0){
                        return;
                    }
                    // Cancelling and clearing the field inside the task lets the next tap start a
                    // fresh timer. While the field is non-null, further taps only add to
                    // likeCount.
                    timer.cancel();
                    timer = null;
                    LogUtil.d(TAG, "提交点赞：" + likeCount);
                    submitThumbsUp(likeCount);
                    likeCount = 0;
                }
            }, 1000, 1000);
        }
    }
    /**
     * 向服务器提交点赞
     * @param count 点赞数量
     */
    private void submitThumbsUp(int count){
        JSONObject json = new JSONObject();
        try {
            json.put("fkLive", liveId);
            json.put("count", count);
            json.put("userId", SpfUtils.getString("sp_userid", null));
            json.put("token", SpfUtils.getString("live_token_" + liveId, null));
            json.put("loginType", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/thumbsUp")
                .reqObj(json.toString())
                .mainThread(true)
                .build().request(new StringRequestCallable() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject responseObj = new JSONObject(response);
                    if (responseObj.optInt("code", -1) == 0) {
                        JSONObject data = responseObj.optJSONObject("data");
                        String oldCount = tvLikeCount.getText().toString();
                        long oldTotalCount = Long.parseLong(oldCount.isEmpty() ? "0" : oldCount);
                        if (data != null) {
                            // A missing totalCount gives -1, which the check below rejects.
                            long totalCount = data.optInt("totalCount", -1);
                            // The shown count only ever grows. A server total below the locally
                            // incremented value is ignored, so taps not yet submitted are not
                            // rolled back. For example, 120 shown and 119 returned keeps 120.
                            if (totalCount >= 0 && totalCount > oldTotalCount) {
                                tvLikeCount.setText(String.valueOf(totalCount));
                                tvLikeCount.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {

            }
        });
    }

    private void initChatList() {
        // The backing list is wrapped so each access to it is synchronized.
        liveMsgAdapter = new LiveChatAdapter(Collections.synchronizedList(new ArrayList<>()));
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false);
        rvMsgList.setLayoutManager(layoutManager);
        rvMsgList.setAdapter(liveMsgAdapter);
        rvMsgList.setRefresh(false);
        liveMsgAdapter.setOnItemClickListener((v, data, position) -> {
            // 处理问卷、抽奖及中奖消息
            if (data.getType() == AggregateMessage.MessageType.QUESTIONNAIRE) {
                if (lotteryItemClickListener != null) {
                    lotteryItemClickListener.onQuestionnaireClick((String) data.getData());
                }
            } else if (data.getType() == AggregateMessage.MessageType.LOTTERY) {
                if (lotteryItemClickListener != null) {
                    lotteryItemClickListener.onLotteryItemClick((LotterySummary) data.getData());
                }
            } else if(data.getType() == AggregateMessage.MessageType.LOTTERY_LOG){
                if (lotteryItemClickListener != null){
                    lotteryItemClickListener.onLotteryWinnerItemClick((LotteryWinner)data.getData());
                }
            }
            closeInputMethod();
        });
        rvMsgList.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if(!rvMsgList.canScrollVertically(1)){
                    // Reaching the bottom means every message has been seen, so the tip is
                    // removed.
                    hideUnreadPopup();
                }
            }
        });
    }

    public void addSystemMessage(LiveSystemMessage liveSystemMessage) {
        if(liveMsgAdapter != null){
            AggregateMessage data = new AggregateMessage(AggregateMessage.MessageType.SYSTEM, liveSystemMessage);
            liveMsgAdapter.addOne(data);
            if(rvMsgList != null){
                if(isShow && rvMsgList.canScrollVertically(1)){
                    showUnreadPopup(++unread);
                }else{
                    // When the user is already at the bottom or the page is hidden, the list
                    // follows new messages.
                    rvMsgList.smoothScrollToPosition(liveMsgAdapter.getItemCount());
                }
            }
        }
    }

    public AggregateMessage addMessage(LiveMessage liveMessage) {
        return addMessage(liveMessage, true);
    }

    public AggregateMessage addMessage(LiveMessage liveMessage, boolean shouldAdd2Unread) {
        if(liveMsgAdapter != null){
            AggregateMessage data = new AggregateMessage(AggregateMessage.MessageType.CHAT, liveMessage);
            liveMsgAdapter.addOne(data);
            if(rvMsgList != null){
                // Own messages pass false, so sending always scrolls to the end instead of raising
                // the unread tip. The tip only appears while the page is shown and the list is not
                // at the bottom.
                if(isShow && rvMsgList.canScrollVertically(1) && shouldAdd2Unread){
                    showUnreadPopup(++unread);
                }else {
                    rvMsgList.smoothScrollToPosition(liveMsgAdapter.getItemCount());
                }
            }
            return data;
        }

        return null;
    }

    public void addBusinessMessage(AggregateMessage data) {
        if(liveMsgAdapter != null){
            liveMsgAdapter.addOne(data);
            if(rvMsgList != null){
                // Unlike the other add methods, this does not check isShow.
                if(rvMsgList.canScrollVertically(1)){
                    showUnreadPopup(++unread);
                }else {
                    rvMsgList.smoothScrollToPosition(liveMsgAdapter.getItemCount());
                }
            }
        }
    }

    public void removeLottery(AggregateMessage data) {
        if (liveMsgAdapter != null) {
            liveMsgAdapter.removeOne(data);
        }
    }

    private void sendMessage(String msg) {
        // The same check guards image sending in onActivityResult.
        if (!confTalkEnable){
            ToastUtil.toast(mActivity, "主持人已禁用聊天功能");
            return;
        }
        LiveMessage liveMessage = new LiveMessage();
        liveMessage.setFrom(myName);
        liveMessage.setLiveId(liveId);
        liveMessage.setMessageType(LiveMessage.MessageType.TEXT);
        liveMessage.setMsg(msg);
        liveMessage.setTo("");

        // The message goes out through the client first and is then appended locally, so it
        // appears without waiting for an echo.
        EcmClient.instance().sendMessage("live-message", JsonUtils.toJson(liveMessage));
        addMessage(liveMessage, false);
    }

    private AggregateMessage sendImageMessage(String imagePath) {
        LocalLiveMessagePayload localPayload = new LocalLiveMessagePayload();
        localPayload.setLocalUri(imagePath);
        LiveMessage liveMessage = new LiveMessage();
        liveMessage.setFrom(myName);
        liveMessage.setLiveId(liveId);
        liveMessage.setSend(true);
        liveMessage.setMessageType(LiveMessage.MessageType.IMAGE);
        liveMessage.setMsg(localPayload);
        liveMessage.setTo("");

        // Returns null when the chat list is not yet initialised.
        return addMessage(liveMessage, false);
    }

    private void closeInputMethod() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
        }
    }

    public void showTopMessage(String topMessage) {
        if (!TextUtils.isEmpty(topMessage)) {
            tvTopMessage.setText(String.format("公告: %s", topMessage));
            tvTopMessage.setVisibility(View.VISIBLE);
        } else {
            tvTopMessage.setVisibility(View.GONE);
        }
    }

    public void updateChatPermission(LiveInfo liveInfo) {
        // A null liveInfo leaves the current input and like state unchanged.
        if (liveInfo == null) return;
        // Status 2 disables chat input. Any other status re-enables it but does not restore the
        // key listener, hint or alignment.
        if (liveInfo.getStatus() != 2){
            etMessage.setEnabled(true);
        }else{
            etMessage.setEnabled(false);
            // A null key listener blocks typing on top of the disabled state.
            etMessage.setKeyListener(null);
            etMessage.setHint(R.string.chat_prohibited);
            etMessage.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }

        // Status 2 or 10 greys out the heart with zero saturation and makes it unclickable. Other
        // statuses clear the filter and allow taps again.
        if (liveInfo.getStatus() == 2 || liveInfo.getStatus() == 10){
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

            likeView.setColorFilter(filter);

            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_heart_01, mActivity.getTheme());
            likeView.setImageDrawable(drawable);

            likeView.setClickable(false);
        } else {
            likeView.setColorFilter(null);

            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_heart_01, mActivity.getTheme());
            likeView.setImageDrawable(drawable);

            likeView.setClickable(true);
        }
        // Only isThumbsUp == 1 shows the like button and its count.
        if (liveInfo.getIsThumbsUp() == 1) {
            flLike.setVisibility(View.VISIBLE);
            tvLikeCount.setVisibility(View.VISIBLE);
        } else {
            flLike.setVisibility(View.GONE);
            tvLikeCount.setVisibility(View.GONE);
        }
    }

    /**
     * 显示未读消息文本提示
     * @param unread 未读消息数量
     */
    private void showUnreadPopup(int unread) {
        if (unreadPopWindow == null) {
            View contentView = LayoutInflater.from(mActivity).inflate(R.layout.layout_unread_tip, null, false);
            // Measuring here makes the content height available for the offset used when showing.
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            LinearLayout llUnread = contentView.findViewById(R.id.ll_unread);
            llUnread.setOnClickListener(v->{
                rvMsgList.smoothScrollToPosition(liveMsgAdapter.getItemCount());
                hideUnreadPopup();
            });
            unreadPopWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
            // Dismissing the tip by any route resets the unread counter. This includes scrolling
            // to the bottom, tapping the tip and onPause.
            unreadPopWindow.setOnDismissListener(() -> LivingCommentFragment.this.unread = 0);
            unreadPopWindow.setAnimationStyle(R.anim.anim_pop);
            unreadPopWindow.setOutsideTouchable(false);
            // The window is built focusable and then made non-focusable, so the edit text keeps
            // input focus while the tip is up.
            unreadPopWindow.setFocusable(false);
            unreadPopWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView tvUnread = unreadPopWindow.getContentView().findViewById(R.id.tv_unread);
        tvUnread.setText(String.valueOf(unread));
        if (!unreadPopWindow.isShowing()) {
            // A negative y offset of the edit text height plus the tip height places the tip above
            // the input box instead of below it.
            unreadPopWindow.showAsDropDown(etMessage, 0, -etMessage.getMeasuredHeight() - unreadPopWindow.getContentView().getMeasuredHeight(), Gravity.END);
        }
    }

    /**
     * 隐藏未读消息文本提示框
     */
    private void hideUnreadPopup() {
        if (unreadPopWindow != null) {
            unreadPopWindow.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 with a result is handled. Each image is added to the list first, so
        // the upload can update that item in the adapter.
        if (requestCode == 0 && data != null){
            if (!confTalkEnable){
                ToastUtil.toast(mActivity, "主持人已禁用聊天功能");
                return;
            }
            List<String> photos = handleImageChooserResult(data);
            for (String filePath : photos) {
                AggregateMessage msg = sendImageMessage(filePath);
                new UploadImageHandler(msg, liveMsgAdapter).upload();
            }
        }
    }

    /**
     * 处理图片返回结果
     * @param data Intent
     * @return 照片文件路径列表
     */
    private List<String> handleImageChooserResult(Intent data){
        ArrayList<String> photos = data.getStringArrayListExtra("result");
        // A missing "result" extra yields an empty list, so the loop does nothing.
        if (photos == null){
            return new ArrayList<>();
        }
        return photos;
    }

    @Override
    public void onKeyboardShow(int height, boolean softInputShow, boolean emotionShow) {
        // Scrolls to the latest message whenever the keyboard or emotion panel opens.
        smoothList2End();
    }

    @Override
    public void onKeyboardHide(boolean softInputHide, boolean emotionHide) {
    }

    public void setOnLotteryItemClickListener(OnLotteryItemClickListener onLotteryItemClickListener) {
        lotteryItemClickListener = onLotteryItemClickListener;
    }
}
