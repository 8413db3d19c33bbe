/*
 * Conference chat panel: initData reads the argument bundle into participant lists, chat settings
 * and the stored message history, and initView then builds the message list, the recipient
 * spinner, the send action and the emotion keyboard from that state. initView therefore has to run
 * after initData. fullParticipantList keeps every participant, including waiting-room members,
 * plus a "to all" entry; the spinner shows all of them to a host and only joined members to
 * others. Outgoing text is sent as JSON through EcmClient and appended locally, while chosen
 * images are appended and then uploaded by UploadImageHandler. Changes to the adapters are posted
 * with runOnUiThread.
 */
package com.alvoria.phone.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import api.model.ParticipantInfo;

import butterknife.BindView;
import butterknife.OnTouch;

import com.alvoria.phone.R;
import com.alvoria.phone.adapter.MessageAdapter;
import com.alvoria.phone.model.AggregateMessage;
import com.alvoria.phone.utils.FixSizeLinkedList;
import com.alvoria.phone.utils.ImageUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UploadImageHandler;
import com.alvoria.phone.view.emotionkeyboard.emotionkeyboardview.EmotionKeyboard;
import com.alvoria.phone.view.emotionkeyboard.utils.EmotionUtils;
import com.alvoria.phone.view.imageviewer.CompleteImageView;
import com.alvoria.phone.view.imageviewer.GlideImageDownloader;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.MRecyclerView;
import com.mideto.base.ContextManager;
import com.mideto.base.json.JsonUtils;

import ecm.EcmClient;
import ecm.model.LiveMessage;
import ecm.model.LiveMessagePayload;
import ecm.model.LocalLiveMessagePayload;

import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends BaseFragment implements EmotionKeyboard.OnKeyboardListener,
        MAdapter.OnItemEventListener<AggregateMessage> {
    /**
     * The distance limit is in dp because distance() converts from pixels; the duration is in
     * milliseconds. At density 3.0, 15 dp is 45 px.
     */
    private static final int MAX_CLICK_DISTANCE = 15;
    private static final long MAX_CLICK_DURATION = 200;
    private static final String TAG = ChatFragment.class.getSimpleName();

    @BindView(R.id.sp_to_someone)
    Spinner spToSomeOne;
    @BindView(R.id.rv_message_list)
    MRecyclerView rvMessageList;
    @BindView(R.id.et_message)
    EditText etMessage;

    private List<ParticipantInfo> fullParticipantList;
    /**
     * Holds participants who are not waiting. For a non-host the spinner adapter is built directly
     * on this list, so the adapter's add, remove and clear also change it.
     */
    private List<ParticipantInfo> joinedParticipantList;
    private ArrayAdapter<ParticipantInfo> adapter;

    /**
     * Maximum message length; initView applies a length filter only when this is above 0.
     */
    private int confTalkLength;
    private String confId;
    private String myName;
    private String myParticipantId;

    private boolean confTalkEnable;
    private boolean isHost; //主持人
    private boolean isWaitingRoom;

    /**
     * Touch-down time and position, used to tell a short tap on the message list from a scroll.
     */
    private long pressStartTime;
    private float pressedX;
    private float pressedY;
    private boolean stayedWithinClickDistance;

    private MessageAdapter messageAdapter;

    // 表情键盘管理器
    private EmotionKeyboard mEmotionKeyboard;
    private OnChatFragmentBlankClickListener mBlankClickListener;
    private CompleteImageView mBigImageView;

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_chat;
    }

    @Override
    public void initData() {
        joinedParticipantList = new ArrayList<>();
        fullParticipantList = new ArrayList<>();
        Bundle bundle = getArguments();
        if (bundle != null) {
            isWaitingRoom = bundle.getBoolean("come_from_waiting_room", false);
            // The "to all" entry has an empty id and always sits at index 0 of the full list. It
            // is added to the joined list only outside the waiting room.
            ParticipantInfo toAll = new ParticipantInfo();
            toAll.setId("");
            toAll.setUserName(getString(R.string.to_all));
            toAll.setWaiting(false);
            fullParticipantList.add(0, toAll);
            if (!isWaitingRoom) {
                joinedParticipantList.add(0, toAll);
            }

            // 获取参会者列表
            List<ParticipantInfo> participantInfoList = bundle.getParcelableArrayList("conference_participants");
            if (participantInfoList != null) {
                fullParticipantList.addAll(participantInfoList);
                // Waiting members go only into the full list.
                for (ParticipantInfo participantInfo : participantInfoList) {
                    if (!participantInfo.isWaiting()) {
                        joinedParticipantList.add(participantInfo);
                    }
                }
            }

            confTalkLength = bundle.getInt("conference_talk_length", 0);
            confId = bundle.getString("ulink_confid", "");

            myName = bundle.getString("ulink_name", "");
            myParticipantId = bundle.getString("participant_id", "");

            confTalkEnable = bundle.getBoolean("conference_talk_enable", true);
            isHost = bundle.getBoolean("is_host", false);

            // The new list keeps the stored list's capacity, so the history limit carries over.
            // Each LiveMessage is wrapped as a CHAT aggregate.
            FixSizeLinkedList<LiveMessage> inputData = bundle.getParcelable("conference_messages");
            FixSizeLinkedList<AggregateMessage> outputData = new FixSizeLinkedList<>(inputData.capacity);
            for (LiveMessage message : inputData) {
                outputData.add(new AggregateMessage(AggregateMessage.MessageType.CHAT, message));
            }

            messageAdapter = new MessageAdapter(outputData, myParticipantId);
            messageAdapter.setOnItemClickListener(this);
        }
    }

    @Override
    public void initView() {
        if (confTalkLength > 0) {
            etMessage.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(confTalkLength)});
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvMessageList.setLayoutManager(layoutManager);
        rvMessageList.setAdapter(messageAdapter);
        rvMessageList.setRefresh(false);

        // A host gets a copy of the full list, including waiting members. Everyone else shares
        // joinedParticipantList.
        if (isHost) {
            adapter = new ArrayAdapter<>(mActivity, R.layout.support_simple_spinner_dropdown_item,
                    new ArrayList<>(fullParticipantList));
        } else {
            adapter = new ArrayAdapter<>(mActivity, R.layout.support_simple_spinner_dropdown_item,
                    joinedParticipantList);
        }
        // With this set, each add, remove or clear refreshes the spinner at once.
        adapter.setNotifyOnChange(true);
        spToSomeOne.setAdapter(adapter);
        if (!isWaitingRoom) {
            spToSomeOne.setPrompt(getString(R.string.to_all));
        }

        // On the keyboard's send action the text is converted, checked for emptiness and sent to
        // the selected recipient. The field is cleared only if a recipient was selected. Returning
        // true consumes the action.
        etMessage.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                String sendMsg = v.getText().toString();
                try {
                    // If the conversion throws, the raw text is sent unchanged.
                    sendMsg = EmotionUtils.unicodeToString(sendMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(sendMsg)) {
                    ToastUtil.toast(mActivity, getString(R.string.empty_message));
                } else {
                    // Picking "to all" sends with the empty id of that entry.
                    ParticipantInfo item = (ParticipantInfo) spToSomeOne.getSelectedItem();
                    if (item != null) {
                        sendTextMessage(sendMsg, item.getId(), item.getUserName());
                        etMessage.setText("");
                    }
                }
                return true;
            }
            return false;
        });

        // 表情键盘
        mEmotionKeyboard = EmotionKeyboard
                .with((AppCompatActivity) mActivity)
                .setEmotionView(view.findViewById(R.id.emotion_layout))
                .bindToContent(view.findViewById(R.id.content_view))
                .bindToEditText(etMessage)
                .bindToEmotionButton(view.findViewById(R.id.iv_input_switch))
                .addKeyboardListener(this)
                .bindToImageButton(view.findViewById(R.id.iv_image))
                .registerImageResultCalled(this)
                .build();
    }

    /**
     * Returns the distance in dp. For example, a move of 30 px by 40 px is 50 px, which at density
     * 2.0 is 25 dp; that exceeds 15, so the press no longer counts as a tap.
     */
    private float distance(float x1, float y1, float x2, float y2) {
        float deltaX = x1 - x2;
        float deltaY = y1 - y2;
        return pxToDp((float) Math.sqrt(deltaX * deltaX + deltaY * deltaY));
    }

    private float pxToDp(float pxValue) {
        return pxValue / getResources().getDisplayMetrics().density;
    }

    @OnTouch(R.id.rv_message_list)
    public boolean onMessageListTouch(View v, MotionEvent event) {
        // Always returns false, so the RecyclerView still receives the events and can scroll.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressStartTime = System.currentTimeMillis();
                pressedX = event.getX();
                pressedY = event.getY();
                stayedWithinClickDistance = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the finger moves past the limit, the flag stays false until the next
                // ACTION_DOWN.
                if (stayedWithinClickDistance && distance(pressedX, pressedY, event.getX(), event.getY()) > MAX_CLICK_DISTANCE) {
                    stayedWithinClickDistance = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                long pressDuration = System.currentTimeMillis() - pressStartTime;
                // A tap is shorter than 200 ms and stays within 15 dp. It hides both keyboards and
                // then notifies the blank-click listener, if one is set.
                if (pressDuration < MAX_CLICK_DURATION && stayedWithinClickDistance) {
                    mEmotionKeyboard.hideAllSoftInput();
                    if (mBlankClickListener != null) {
                        mBlankClickListener.onChatFragmentBlankClick(v, event);
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    public void setBlankClickListener(OnChatFragmentBlankClickListener mBlankClickListener) {
        this.mBlankClickListener = mBlankClickListener;
    }

    /**
     * Checked on every later text send and image pick; nothing already sent is affected.
     */
    public void setConfTalkEnable(boolean confTalkEnable) {
        this.confTalkEnable = confTalkEnable;
    }

    public void setMyName(String myName) {
        this.myName = myName;
    }

    public boolean isEmotionKeyboardShown() {
        return mEmotionKeyboard.isEmotionKeyboardShown();
    }

    public void interceptBackPress() {
        mEmotionKeyboard.interceptBackPress();
    }

    /**
     * 发送文本消息
     *
     * @param data   文本内容
     * @param to     消息接收方ID
     * @param toName 消息接收方姓名
     */
    public AggregateMessage sendTextMessage(String data, String to, String toName) {
        // When chat is disabled, a toast is shown, nothing is sent and null is returned.
        if (confTalkEnable) {
            LiveMessage message = new LiveMessage();
            message.setFromId(myParticipantId);
            message.setFrom(myName);
            message.setLiveId(confId);
            message.setMsg(data);
            message.setTo(to);
            message.setToName(toName);
            message.setSend(true);
            message.setMessageType(LiveMessage.MessageType.TEXT);

            // The message is published on the "live-message" topic before the local append, and it
            // is appended no matter what sendMessage does.
            EcmClient.instance().sendMessage("live-message", JsonUtils.toJson(message));

            return addMessageInternal(message);
        } else {
            ToastUtil.toast(mActivity, "主持人已禁用聊天功能");
        }
        return null;
    }

    /**
     * 发送图片信息
     */
    private AggregateMessage sendImageMessage(String imagePath, String to, String toName) {
        // The payload holds only the local path and nothing is published here; the caller passes
        // the returned aggregate to UploadImageHandler.
        LocalLiveMessagePayload payload = new LocalLiveMessagePayload();
        payload.setLocalUri(imagePath);

        LiveMessage message = new LiveMessage();
        message.setFromId(myParticipantId);
        message.setFrom(myName);
        message.setLiveId(confId);
        message.setMsg(payload);
        message.setTo(to);
        message.setToName(toName);
        message.setSend(true);
        message.setMessageType(LiveMessage.MessageType.IMAGE);

        return addMessageInternal(message);
    }

    /**
     * 添加参会者到参会者列表尾部(包括等候室成员)
     */
    public void addParticipantToList(ParticipantInfo participantInfo) {
        LogUtil.d(TAG, "添加participant：" + participantInfo.getUserName());

        // Every participant enters the full list, but the spinner gets a waiting participant only
        // when the user is host.
        fullParticipantList.add(participantInfo);
        // 如果是主持人，不用判断等候室成员
        if (isHost) {
            addParticipantToAdapter(participantInfo);
        } else {
            if (!participantInfo.isWaiting()) {
                addParticipantToAdapter(participantInfo);
            }
        }
    }

    /**
     * 根据id，从参会者列表中删除成员(包括等候室成员)
     */
    public void removeParticipantFromList(String id) {
        // The loop breaks right after removing, so the for-each never steps the iterator after a
        // structural change. Only the first entry with that id is removed.
        for (ParticipantInfo participantInfo : fullParticipantList) {
            if (TextUtils.equals(participantInfo.getId(), id)) {
                fullParticipantList.remove(participantInfo);
                break;
            }
        }

        // The adapter is updated separately because a host's adapter is a copy of the full list.
        removeParticipantFromAdapter(id);
    }

    private void addParticipantToAdapter(ParticipantInfo info) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both checks run on the UI thread. getPosition relies on ParticipantInfo
                // equality, and the -1 check keeps an entry that is already present from being
                // added twice.
                if (adapter != null && adapter.getPosition(info) == -1) {
                    adapter.add(info);
                }
            }
        });
    }

    private void removeParticipantFromAdapter(String id) {
        if (adapter == null) {
            return;
        }
        // The search runs on the calling thread and only the removal is posted. Only the first
        // match is removed.
        int size = adapter.getCount();
        for (int i = 0; i < size; i++) {
            final ParticipantInfo info = adapter.getItem(i);
            if (info != null && TextUtils.equals(info.getId(), id)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null)
                            adapter.remove(info);
                    }
                });
                break;
            }
        }
    }

    /**
     * The name is changed on the shared ParticipantInfo object in place, so any list that holds
     * the same instance sees the new name. The adapter is then told to redraw.
     */
    public void updateParticipantNameInList(final String id, final String newName) {
        if (adapter != null) {
            int size = adapter.getCount();
            for (int i = 0; i < size; i++) {
                ParticipantInfo info = adapter.getItem(i);
                if (info != null && TextUtils.equals(info.getId(), id)) {
                    info.setUserName(newName);
                    runOnUiThread(() -> adapter.notifyDataSetChanged());
                    break;
                }
            }
        }
    }

    /**
     * 添加消息到MessageAdapter尾节点
     */
    public AggregateMessage addMessage(LiveMessage message) {
        return addMessageInternal(message);
    }

    /**
     * 添加消息到MessageAdapter
     */
    private AggregateMessage addMessageInternal(LiveMessage message) {
        // The wrapper is built and returned right away while the append and the scroll are posted.
        // Callers such as UploadImageHandler can therefore hold it before it appears on screen.
        if (messageAdapter != null) {
            AggregateMessage outputData = new AggregateMessage(
                    AggregateMessage.MessageType.CHAT, message);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageAdapter.addMessageToList(outputData);
                    rvMessageList.smoothScrollToPosition(messageAdapter.getItemCount());
                }
            });

            return outputData;
        }

        // Null when initData had no bundle and no message adapter was made.
        return null;
    }

    /**
     * 撤回图片，并通知大图对话框
     */
    public void cancelImage(List<String> imagePathList) {
        // The recall is applied to the message list and to any open full-size image in the same
        // UI-thread task.
        if (messageAdapter != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageAdapter.cancelImage(imagePathList);
                    notifyBigImageDialogCancelImage(imagePathList);
                }
            });
        }
    }

    public void hostChanged(boolean isHost) {
        // On promotion the spinner is refilled from the full list, including "to all" and waiting
        // members. For a former non-host this also rewrites joinedParticipantList, which backs the
        // adapter.
        if (!this.isHost && isHost) {
            adapter.clear();
            adapter.addAll(fullParticipantList);
        } else if (this.isHost && !isHost) {
            // 倒序遍历，删除时不会跳过相邻项
            for (int i = adapter.getCount() - 1; i >= 0; i--) {
                ParticipantInfo info = adapter.getItem(i);
                if (info != null && info.isWaiting()) {
                    adapter.remove(info);
                }
            }
        }
        // The flag is updated last so the branches above compare the old role with the new one.
        // Passing the current role changes nothing.
        this.isHost = isHost;
    }

    @Override
    public void onKeyboardShow(int height, boolean fromSoftInput, boolean fromEmotion) {
        LogUtil.d(TAG, String.format("键盘显示，高度：%d, 键盘：%b, 表情：%b", height, fromSoftInput, fromEmotion));
    }

    @Override
    public void onKeyboardHide(boolean fromSoftInput, boolean fromEmotion) {
        LogUtil.d(TAG, String.format("键盘隐藏，键盘：%b, 表情：%b", fromSoftInput, fromEmotion));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 选择图片
        if (requestCode == 0) {
            if (data != null) {
                if (confTalkEnable) {
                    ParticipantInfo item = (ParticipantInfo) spToSomeOne.getSelectedItem();
                    String to = item.getId();
                    String toName = item.getUserName();
                    // Each chosen path becomes its own image message with its own upload, all sent
                    // to the same recipient.
                    List<String> imagePathList = handleImageChooserResult(data);
                    for (String imagePath : imagePathList) {
                        AggregateMessage message = sendImageMessage(imagePath, to, toName);
                        new UploadImageHandler(message, messageAdapter).upload();
                    }
                } else {
                    ToastUtil.toast(mActivity, "主持人已禁用聊天功能");
                }
            }
        }
    }

    /**
     * 获取选择图片结果
     */
    private List<String> handleImageChooserResult(Intent data) {
        // A missing "result" extra gives an empty list, so no message is sent.
        ArrayList<String> imagePaths = data.getStringArrayListExtra("result");
        if (imagePaths == null)
            return new ArrayList<>();

        return imagePaths;
    }

    @Override
    public void onItemClick(View v, AggregateMessage data, int position) {
        // Only CHAT messages of IMAGE type react to a click: a failed one retries its upload, and
        // any other opens the full-size viewer.
        if (data.getType() == AggregateMessage.MessageType.CHAT) {
            LiveMessage message = (LiveMessage) data.getData();
            if (message.getMessageType() == LiveMessage.MessageType.IMAGE) {
                // 重新发送图片
                if (data.getStatus().getStatus() == AggregateMessage.TranslateStatus.Status.FAILED) {
                    ToastUtil.toast(mActivity, "重新发送");

                    new UploadImageHandler(data, messageAdapter).upload();
                }
                // 下载图片
                else {
                    // The viewer is kept in a field so a later recall can update it while it is
                    // open; the recall button is shown only to a host.
                    mBigImageView = new CompleteImageView(mActivity, new GlideImageDownloader());
                    LiveMessagePayload payload = (LiveMessagePayload) message.getMsg();
                    mBigImageView.setConfId(confId);
                    mBigImageView.setShowCancel(isHost);
                    mBigImageView.setUrl(payload.getUri());
                    // The extra URL falls back to the thumbnail when the full URI is empty.
                    mBigImageView.setExtraUrl(TextUtils.isEmpty(payload.getUri()) ? payload.getThumbnail() : payload.getUri());
                    mBigImageView.setOnImageListener(new CompleteImageView.OnImageListener() {
                        @Override
                        public void onImageCanceled(List<String> imagePathList) {
                            cancelImage(imagePathList);
                        }
                    });
                    mBigImageView.create();
                }
            }
        }
    }

    /**
     * 通知大图对话框撤回图片
     */
    private void notifyBigImageDialogCancelImage(List<String> imagePathList) {
        if (mBigImageView != null && mBigImageView.isShowing()) {
            // The image counts as recalled if either URL is in the list. It is then replaced with
            // the recall drawable and reloaded.
            if (imagePathList.contains(mBigImageView.getUrl()) ||
                    imagePathList.contains(mBigImageView.getExtraUrl())) {
                String cancelUrl = ImageUtil.imageTranslateUri(R.drawable.cancel_image);
                mBigImageView.setUrl(cancelUrl);
                mBigImageView.reload();
                ToastUtil.toast(ContextManager.getContext(), "图片已被撤回");
            }
        }
    }

    public void updateParticipantWaiting(ParticipantInfo participant, boolean waiting) {
        // Changes to the user's own waiting state are ignored.
        if (TextUtils.equals(participant.getId(), myParticipantId)) {
            return;
        }

        // For a non-host, moving into the waiting room removes the entry from the spinner; a host
        // keeps listing waiting members. Leaving the room adds the entry, with duplicates filtered
        // in addParticipantToAdapter. fullParticipantList is not changed here.
        if (waiting) {
            if (!isHost) {
                removeParticipantFromAdapter(participant.getId());
            }
        } else {
            addParticipantToAdapter(participant);
        }
    }

    /**
     * Receives taps on the message list that were not scrolls, after the keyboards have been
     * hidden.
     */
    public interface OnChatFragmentBlankClickListener {
        void onChatFragmentBlankClick(View v, MotionEvent event);
    }
}
