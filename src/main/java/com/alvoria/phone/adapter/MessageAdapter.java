/*
 * Renders a live chat feed from AggregateMessage entries, choosing a text or image row layout by
 * message type. Each row labels its sender as the local user or another participant, and marks the
 * message as public or private. It decides this by comparing the sender id with the participant id
 * given at construction. addMessageToList appends to a fixed-capacity list that drops the oldest
 * entry when it is full. A "status" payload refreshes only the send-status icon. cancelImage swaps
 * a matching message's image for a cancel placeholder.
 */
package com.alvoria.phone.adapter;

import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alvoria.phone.R;
import com.alvoria.phone.model.AggregateMessage;
import com.alvoria.phone.utils.FixSizeLinkedList;
import com.alvoria.phone.utils.ImageUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.view.emotionkeyboard.utils.SpanStringUtils;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.MViewHolder;
import com.mideto.base.ContextManager;
import com.mideto.base.json.JsonUtils;

import ecm.model.LiveMessage;
import ecm.model.LiveMessagePayload;
import ecm.model.LocalLiveMessagePayload;

import java.util.List;

public class MessageAdapter extends MAdapter<AggregateMessage, MessageAdapter.MessageViewHolder> {
    private static final int VIEW_TEXT = 0;
    private static final int VIEW_IMAGE = 1;
    /**
     * Compared with each message's sender id to decide whether a row is the user's own message.
     */
    private String myParticipantId;
    private static final String TAG = "MessageAdapter";

    public MessageAdapter(List<AggregateMessage> dataList, String myParticipantId) {
        super(dataList);
        this.myParticipantId = myParticipantId;
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TEXT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_message_item, parent, false);
            return new MessageViewHolder(view);
        } else {
            View view =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_image_message_item, parent, false);
            return new MessageViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        if (position > dataList.size()) {
            return;
        }
        AggregateMessage aggregateMessage = dataList.get(position);
        // Only CHAT messages are bound here; other aggregate types keep whatever their inflated
        // layout shows.
        if (AggregateMessage.MessageType.CHAT != aggregateMessage.getType()) {
            return;
        }
        LiveMessage message = (LiveMessage) aggregateMessage.getData();

        // Covers four label cases. The user's own public message shows the "me" string. The user's
        // own private message puts the recipient's shortened name into me_talk_privately, in red.
        // Another participant's public message shows their shortened name plus a colon. Another
        // participant's private message appends the talk_privately string in a different color.
        if (TextUtils.equals(myParticipantId, message.getFromId())) {
            if (TextUtils.isEmpty(message.getTo())) {
                holder.tvFrom.setText(R.string.me);
                holder.tvFrom.setTextColor(Color.parseColor("#84F106"));
            } else {
                String str = ContextManager.getContext().getString(R.string.me_talk_privately);
                holder.tvFrom.setText(String.format(str, shortString(message.getToName())));
                holder.tvFrom.setTextColor(Color.RED);
            }
        } else {
            if (TextUtils.isEmpty(message.getTo())) {
                holder.tvFrom.setText(shortString(message.getFrom()) + ":");
                holder.tvFrom.setTextColor(Color.parseColor("#84F106"));
            } else {
                holder.tvFrom.setText(shortString(message.getFrom())
                                      + ContextManager.getContext().getString(R.string.talk_privately));
                holder.tvFrom.setTextColor(Color.parseColor("#2981EB"));
            }
        }
        // Serializes the whole message to JSON for the debug log on every bind.
        LogUtil.d(TAG,
                "onBindViewHolder: " + holder.tvFrom.getText().toString() + ", aggregateMessage: "
                + JsonUtils.toJson(aggregateMessage));

        if (message.getMessageType() == LiveMessage.MessageType.TEXT) {
            // Text messages get emoji spans from SpanStringUtils, and any click listener left on
            // this reused view by an earlier bind is cleared.
            holder.tvMessage.setText(SpanStringUtils.getEmotionContent(1,
                    ContextManager.getContext(),
                    holder.tvMessage,
                    message.getMsg().toString()));
            holder.tvMessage.setOnClickListener(null);
        } else if (message.getMessageType() == LiveMessage.MessageType.IMAGE) {
            // Image rows show a fixed HTML prompt with a colored phrase instead of the picture.
            // Only messages sent from this device show the send-status icon; received ones hide
            // it.
            holder.tvMessage.setText(
                    Html.fromHtml("发送了一张图片，<font color='#3E90F1'>点击查看</font>"));
            if (message.isSend()) {
                holder.updateSendStatusUI(aggregateMessage.getStatus());
            } else {
                holder.ivSendStatus.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position, @NonNull List<Object> payloads) {
        LogUtil.d(TAG, "增量更新: position = " + position + ", payloads = " + payloads);
        // An empty list has no row to update.
        if (dataList == null || dataList.size() <= 0) {
            return;
        }
        AggregateMessage aggregateMessage = dataList.get(position);
        for (Object payload : payloads) {
            String flag = String.valueOf(payload);
            // The "status" payload refreshes the send-status icon from the message's current
            // status without rebinding the sender or the text.
            switch (flag) {
                case "status":
                    holder.updateSendStatusUI(aggregateMessage.getStatus());
                    break;
            }
        }
    }

    /**
     * Cuts the string to its first 10 characters and adds "..." when it is longer. For example,
     * "Participant-123" (15 characters) becomes "Participan...", while a 10-character name is
     * returned unchanged. str must be non-null.
     */
    private String shortString(String str) {
        boolean omit = str.length() > 10;
        String shortStr = str.substring(0, omit ? 10 : str.length());
        if (omit) {
            shortStr += "...";
        }
        return shortStr;
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null or empty list, so no placeholder row is counted here.
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Image chat messages map to VIEW_IMAGE and other chat messages map to VIEW_TEXT. Non-chat
        // entries fall back to the base type, which onCreateViewHolder inflates with the image
        // layout unless it equals VIEW_TEXT.
        if (dataList != null && dataList.size() > 0) {
            AggregateMessage msg = dataList.get(position);
            if (msg.getType() == AggregateMessage.MessageType.CHAT) {
                if (((LiveMessage) msg.getData()).getMessageType() == LiveMessage.MessageType.IMAGE) {
                    return VIEW_IMAGE;
                } else {
                    return VIEW_TEXT;
                }
            }
        }
        return super.getItemViewType(position);
    }

    public void addMessageToList(AggregateMessage msg) {
        // The list passed to the constructor must be a FixSizeLinkedList, or this cast throws.
        // When the list is full, the oldest message is dropped and reported at position 1, the
        // first row after the header.
        if (((FixSizeLinkedList) dataList).isFull()) {
            ((FixSizeLinkedList) dataList).removeFirst();
            notifyItemRemoved(1);
        }
        dataList.add(msg);
        // After the add, size() equals the new item's index plus one, which is its position behind
        // the header. For example, with 5 messages already present, the new one gets index 5 and
        // position 6.
        notifyItemInserted(dataList.size());
        LogUtil.d(TAG, "addMessageToList: 插入第" + dataList.size() + "个");
    }

    /**
     * Finds the first image chat message whose uri or thumbnail appears in uriList and points its
     * images at the cancel_image drawable. It then refreshes that row; any later matches are left
     * untouched. A null or empty uriList does nothing.
     */
    public void cancelImage(List<String> uriList) {
        if (uriList == null || uriList.isEmpty()) {
            return;
        }
        for (int i = 0; i < dataList.size(); i++) {
            AggregateMessage am = dataList.get(i);
            if (am.getType() != AggregateMessage.MessageType.CHAT) {
                continue;
            }
            LiveMessage message = (LiveMessage) am.getData();
            if (message.getMessageType() != LiveMessage.MessageType.IMAGE) {
                continue;
            }
            LiveMessagePayload payload = (LiveMessagePayload) message.getMsg();
            String uri = payload.getUri();
            String thumbnail = payload.getThumbnail();
            if (!uriList.contains(uri) && !uriList.contains(thumbnail)) {
                continue;
            }
            String cancelPicUri = ImageUtil.imageTranslateUri(R.drawable.cancel_image);
            // Sent image messages must carry a LocalLiveMessagePayload, whose local uri is
            // replaced as well.
            if (message.isSend()) {
                ((LocalLiveMessagePayload)payload).setLocalUri(cancelPicUri);
            }
            payload.setThumbnail(cancelPicUri);
            payload.setUri(cancelPicUri);
            // i + 1 skips the header row at position 0.
            notifyItemChanged(i + 1);
            break;
        }
    }

    static class MessageViewHolder extends MViewHolder {
        TextView tvFrom;
        TextView tvMessage;
        ImageView ivSendStatus;

        public MessageViewHolder(@NonNull View itemView) {
            super(itemView);
            tvFrom = itemView.findViewById(R.id.tv_message_from);
            tvMessage = itemView.findViewById(R.id.tv_message);
            ivSendStatus = itemView.findViewById(R.id.iv_send_status);
        }

        /**
         * A null status, a null inner status or PROGRESS shows the spinner. FAILED shows a red
         * warning icon, and SUCCESS hides the indicator.
         */
        public void updateSendStatusUI(AggregateMessage.TranslateStatus translateStatus) {
            LogUtil.d(TAG, "updateSendStatusUI: " + JsonUtils.toJson(translateStatus));
            if (translateStatus == null || translateStatus.getStatus() == null) {
                ivSendStatus.setImageResource(R.drawable.anim_rotate_progressbar);
                ivSendStatus.setVisibility(View.VISIBLE);
                return;
            }
            switch (translateStatus.getStatus()) {
                case PROGRESS:
                    ivSendStatus.setImageResource(R.drawable.anim_rotate_progressbar);
                    ivSendStatus.setVisibility(View.VISIBLE);
                    break;
                case FAILED:
                    ivSendStatus.setImageResource(R.drawable.ic_warning_red);
                    ivSendStatus.setVisibility(View.VISIBLE);
                    break;
                case SUCCESS:
                    ivSendStatus.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
