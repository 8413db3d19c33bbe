/*
 * Renders a live-stream chat feed in a RecyclerView, where each AggregateMessage becomes one of
 * six row kinds: text chat, image chat, questionnaire, system message, lottery summary or lottery
 * winner. getItemViewType picks the kind from the message's type and, for chat, from text versus
 * image. onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the message
 * data to the class that kind implies. Image rows track upload state: sent images show a sending,
 * failed or hidden mask, a tap on a failed one hands the message to UploadImageHandler, and any
 * other tap opens a full-screen viewer kept in mBigImageView. cancelImage swaps withdrawn images
 * for a cross image, both in the list and in an open viewer.
 */
package com.alvoria.phone.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.phone.R;
import com.alvoria.phone.model.AggregateMessage;
import com.alvoria.phone.model.LiveSystemMessage;
import com.alvoria.phone.model.LotterySummary;
import com.alvoria.phone.model.LotteryWinner;
import com.alvoria.phone.utils.ImageUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UploadImageHandler;
import com.alvoria.phone.view.imageviewer.CompleteImageView;
import com.alvoria.phone.view.imageviewer.GlideImageDownloader;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.MViewHolder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.mideto.base.ContextManager;

import ecm.model.LiveMessage;
import ecm.model.LiveMessagePayload;
import ecm.model.LocalLiveMessagePayload;

import java.util.List;

public class LiveChatAdapter extends MAdapter<AggregateMessage, MViewHolder> {

    private static final String TAG = LiveChatAdapter.class.getSimpleName();
    /**
     * View type codes returned by getItemViewType and switched on in both onCreateViewHolder and
     * onBindViewHolder, so they must stay distinct from each other.
     */
    private static final int VIEW_IMAGE_CHAT = 3;
    private static final int VIEW_QUESTIONNAIRE = 4;
    private static final int VIEW_SYSTEM_MESSAGE = 5;
    /**
     * The most recently opened full-screen viewer, replaced on every image tap;
     * notifyBigImageDialogCancelImage reads it and acts only while it is still showing.
     */
    private CompleteImageView mBigImageView;
    private static final int VIEW_TEXT_CHAT = 2;
    private static final int VIEW_LOTTERY = 6;
    private static final int VIEW_LOTTERY_LOG = 7;

    public LiveChatAdapter(List<AggregateMessage> dataList) {
        super(dataList);
    }

    @Override
    public MViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_IMAGE_CHAT:
                return new LiveImageChatViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_live_image_chat_item, parent, false));
            case VIEW_QUESTIONNAIRE:
                return new LiveQuestionnaireViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_live_questionnaire_item, parent, false));
            case VIEW_SYSTEM_MESSAGE:
                return new LiveSystemMessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_live_system_message_item, parent, false));
            case VIEW_LOTTERY:
                return new LiveLotteryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_live_lottery_item, parent, false));
            case VIEW_LOTTERY_LOG:
                return new LiveLotteryLogViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_live_lottery_log_item, parent, false));
            case VIEW_TEXT_CHAT:
            // Any code not listed above, such as a value from super.getItemViewType, also gets the
            // text chat layout.
            default:
                return new LiveTextChatViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_live_chat_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(MViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Guards against a null or empty list; position is otherwise assumed to be in range.
        if (dataList != null && dataList.size() > 0) {
            AggregateMessage aggregateMessage = dataList.get(position);
            // Each cast relies on getItemViewType having picked the type from the same data class.
            switch (holder.getItemViewType()) {
                case VIEW_TEXT_CHAT:
                    LiveMessage liveMessage = (LiveMessage) aggregateMessage.getData();
                    LiveTextChatViewHolder liveTextChatViewHolder = (LiveTextChatViewHolder) holder;
                    liveTextChatViewHolder.tvUsername.setText(liveMessage.getFrom());
                    // The message body is shown through its toString, so what appears depends on
                    // that method of the payload class.
                    liveTextChatViewHolder.tvMessage.setText(liveMessage.getMsg().toString());
                    break;
                case VIEW_IMAGE_CHAT:
                    LiveMessage data = (LiveMessage) aggregateMessage.getData();

                    LiveImageChatViewHolder liveImageChatViewHolder = (LiveImageChatViewHolder) holder;
                    liveImageChatViewHolder.tvUsername.setText(data.getFrom());
                    // isSend separates images this user uploaded, whose payload is a
                    // LocalLiveMessagePayload with a local URI and a send status, from received
                    // ones that only carry remote URLs.
                    if (data.isSend()) {
                        LocalLiveMessagePayload msg = (LocalLiveMessagePayload)data.getMsg();
                        liveImageChatViewHolder.load(msg.getLocalUri());
                        liveImageChatViewHolder.updateSendStatusUI(aggregateMessage.getStatus());
                        LogUtil.d(TAG, "加载发送的本地图片：" + msg.getLocalUri());
                        // The status is read when the tap happens, not at bind time, so a failure
                        // reported after binding still leads to a resend on the next tap.
                        liveImageChatViewHolder.ivImage.setOnClickListener(v -> {
                                AggregateMessage.TranslateStatus status = aggregateMessage.getStatus();
                                if (status != null && status.getStatus() == AggregateMessage.TranslateStatus.Status.FAILED) {
                                    ToastUtil.toast(v.getContext(), "重新发送");
                                    UploadImageHandler handler = new UploadImageHandler(aggregateMessage, LiveChatAdapter.this);
                                    handler.upload();
                                } else {
                                    LogUtil.d(TAG, "localUri: " + msg.getLocalUri());
                                    // Each tap builds a new viewer. The local URI is the image
                                    // shown, while the server URI (or the thumbnail when that is
                                    // empty) goes in as the extra URL, so cancelImage can still
                                    // match this viewer by its remote path.
                                    mBigImageView = new CompleteImageView(v.getContext(), new GlideImageDownloader());
                                    mBigImageView.setUrl(msg.getLocalUri());
                                    mBigImageView.setExtraUrl(TextUtils.isEmpty(msg.getUri()) ? msg.getThumbnail() : msg.getUri());
                                    mBigImageView.create();
                                }
                            }
                        );

                    } else {
                        LiveMessagePayload msg = (LiveMessagePayload)data.getMsg();
                        // Hidden explicitly because a recycled holder may still show the mask from
                        // an earlier sent image.
                        liveImageChatViewHolder.flSendStatusMask.setVisibility(View.GONE);
                        // The row prefers the small thumbnail and falls back to the full URI; for
                        // example, with an empty thumbnail and uri "a.jpg", it loads "a.jpg".
                        liveImageChatViewHolder.load(TextUtils.isEmpty(msg.getThumbnail()) ? msg.getUri() : msg.getThumbnail());
                        LogUtil.d(TAG, "加载接收的网络图片：" + msg.getThumbnail());
                        liveImageChatViewHolder.ivImage.setOnClickListener(v -> {
                            mBigImageView = new CompleteImageView(v.getContext(), new GlideImageDownloader());
                            // The viewer does the opposite: it prefers the full URI and falls back
                            // to the thumbnail, and both URL slots get the same value.
                            mBigImageView.setUrl(TextUtils.isEmpty(msg.getUri()) ? msg.getThumbnail() : msg.getUri());
                            mBigImageView.setExtraUrl(TextUtils.isEmpty(msg.getUri()) ? msg.getThumbnail() : msg.getUri());
                            mBigImageView.create();
                        });
                    }
                    break;
                case VIEW_SYSTEM_MESSAGE:
                    LiveSystemMessage systemMessage = (LiveSystemMessage) aggregateMessage.getData();
                    LiveSystemMessageViewHolder systemMessageViewHolder = (LiveSystemMessageViewHolder) holder;
                    systemMessageViewHolder.tvSystemMessage.setText(systemMessage.getContent());
                    break;
                case VIEW_LOTTERY:
                    LotterySummary lotterySummary = (LotterySummary) aggregateMessage.getData();
                    LiveLotteryViewHolder lotteryViewHolder = (LiveLotteryViewHolder) holder;
                    lotteryViewHolder.tvLotteryName.setText(lotterySummary.getName());
                    break;
                case VIEW_LOTTERY_LOG:
                    LotteryWinner lotteryWinner = (LotteryWinner) aggregateMessage.getData();
                    LiveLotteryLogViewHolder lotteryLogViewHolder = (LiveLotteryLogViewHolder) holder;
                    lotteryLogViewHolder.tvLotteryName.setText(lotteryWinner.getName());
                    break;
            }
        }
    }

    @Override
    public void onBindViewHolder(MViewHolder holder, int position, List<Object> payloads) {
        LogUtil.d(TAG, "增量更新: position = " + position + ", payloads = " + payloads);
        if (dataList != null && dataList.size() > 0) {
            AggregateMessage aggregateMessage = dataList.get(position);
            for (Object payload : payloads) {
                switch (String.valueOf(payload)) {
                    case "status":
                        ((LiveImageChatViewHolder)holder).updateSendStatusUI(aggregateMessage.getStatus());
                        break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (dataList != null && dataList.size() > 0) {
            AggregateMessage entity = dataList.get(position);
            if (entity.getType() == AggregateMessage.MessageType.CHAT) {
                LiveMessage liveMessage = (LiveMessage) entity.getData();
                if (liveMessage.getMessageType() == LiveMessage.MessageType.IMAGE) {
                    return VIEW_IMAGE_CHAT;
                } else {
                    // 默认视为文本
                    return VIEW_TEXT_CHAT;
                }
            } else if (entity.getType() == AggregateMessage.MessageType.QUESTIONNAIRE) {
                // 问卷
                return VIEW_QUESTIONNAIRE;
            } else if (entity.getType() == AggregateMessage.MessageType.SYSTEM) {
                // 系统消息
                return VIEW_SYSTEM_MESSAGE;
            } else if (entity.getType() == AggregateMessage.MessageType.LOTTERY) {
                // 抽奖汇总
                return VIEW_LOTTERY;
            } else if (entity.getType() == AggregateMessage.MessageType.LOTTERY_LOG) {
                // 中奖名单
                return VIEW_LOTTERY_LOG;
            }

        }
        // Reached for an empty list or for a type not matched above, including a null type, since
        // every comparison then fails.
        return super.getItemViewType(position);
    }

    /**
     * 取消图片，更新为一张叉叉图片
     */
    public void cancelImage(List<String> imagePathList) {
        // Scans from the top for the first image chat whose URI or thumbnail is in imagePathList
        // and rewrites it to the cross drawable. The break stops at the first match, so one call
        // changes at most one row, and a null or empty list does nothing.
        if (imagePathList != null && !imagePathList.isEmpty()) {
            for (int i = 0; i < dataList.size(); i++) {
                AggregateMessage aggregateMessage = dataList.get(i);
                if (aggregateMessage.getType() == AggregateMessage.MessageType.CHAT) {
                    LiveMessage liveMessage = (LiveMessage) aggregateMessage.getData();
                    if (liveMessage.getMessageType() == LiveMessage.MessageType.IMAGE) {
                        // Both sent and received images are read as LiveMessagePayload here; the
                        // sent case is narrowed to the local subtype below.
                        LiveMessagePayload msg = ((LiveMessagePayload)liveMessage.getMsg());
                        if (imagePathList.contains(msg.getUri()) || imagePathList.contains(msg.getThumbnail())) {
                            String imageUri = ImageUtil.imageTranslateUri(R.drawable.cancel_image);
                            if (liveMessage.isSend()) {
                                // 本地发送到服务器的图片
                                LocalLiveMessagePayload localMsg = (LocalLiveMessagePayload) msg;
                                // For sent images the row loads the local URI, so it has to be
                                // replaced as well or the withdrawn picture would still show.
                                localMsg.setLocalUri(imageUri);
                            }
                            msg.setThumbnail(imageUri);
                            msg.setUri(imageUri);
                            // 更新特定位置的图片
                            notifyItemChanged(i+1);
                            // The viewer is checked only after a row matches; if no row matches,
                            // an open viewer is left unchanged.
                            notifyBigImageDialogCancelImage(imagePathList);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 如果对应的图片正在放大显示，将其更新为叉号图片
     */
    private void notifyBigImageDialogCancelImage(List<String> imagePathList) {
        // Matches either of the viewer's two URLs, which covers a sent image opened by its local
        // path but withdrawn by its server path. Only the main URL is replaced and reloaded; the
        // extra URL keeps the old path.
        if (mBigImageView != null && mBigImageView.isShowing()) {
            // 当前有放大的图片展示
            if (imagePathList.contains(mBigImageView.getUrl()) || imagePathList.contains(mBigImageView.getExtraUrl())) {
                String imageUri  = ImageUtil.imageTranslateUri(R.drawable.cancel_image);
                mBigImageView.setUrl(imageUri);
                mBigImageView.reload();
                ToastUtil.toast(ContextManager.getContext(), "图片已被撤回");
            }
        }

    }

    /**
     * Holder for image chat rows: ivSendStatus shows the upload icon inside flSendStatusMask, an
     * overlay that only sent images use.
     */
    static class LiveImageChatViewHolder extends MViewHolder {

        TextView tvUsername;
        ImageView ivImage;
        ImageView ivSendStatus;
        FrameLayout flSendStatusMask;

        public LiveImageChatViewHolder(View itemView) {
            super(itemView);
            tvUsername = itemView.findViewById(R.id.tv_username);
            ivImage = itemView.findViewById(R.id.iv_image);
            ivSendStatus = itemView.findViewById(R.id.iv_send_status);
            flSendStatusMask = itemView.findViewById(R.id.fl_send_status_mask);
        }

        /**
         * Loads url center-cropped into ivImage, showing a rotating placeholder while loading and
         * the default background on error; dontAnimate skips the transition from placeholder to
         * image.
         */
        public void load(String url) {
            RequestOptions myOptions  =  RequestOptions
                    .bitmapTransform(new MultiTransformation<Bitmap>(new CenterCrop()))
                    .placeholder(R.drawable.anim_rotate_progressbar)
                    .error(R.mipmap.default_live_video_bg);
            Glide.with(getItemView().getContext())
                    .applyDefaultRequestOptions(myOptions)
                    .load(url)
                    .dontAnimate()
                    .into(ivImage);
        }

        /**
         * A null status or null inner status counts as still sending. PROGRESS and FAILED show the
         * mask with a spinner or a red warning icon, SUCCESS hides it, and any other value leaves
         * the previous look in place.
         */
        public void updateSendStatusUI(AggregateMessage.TranslateStatus status) {
            if (status == null || status.getStatus() == null) {
                // 发送中
                this.ivSendStatus.setImageResource(R.drawable.anim_rotate_progressbar);
                flSendStatusMask.setVisibility(View.VISIBLE);
            } else {
                switch (status.getStatus()) {
                    case PROGRESS:
                        // 发送中
                        this.ivSendStatus.setImageResource(R.drawable.anim_rotate_progressbar);
                        flSendStatusMask.setVisibility(View.VISIBLE);
                        break;
                    case FAILED:
                        // 发送失败
                        this.ivSendStatus.setImageResource(R.drawable.ic_warning_red);
                        flSendStatusMask.setVisibility(View.VISIBLE);
                        break;
                    case SUCCESS:
                        // 发送成功
                        flSendStatusMask.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    static class LiveTextChatViewHolder extends MViewHolder {

        TextView tvUsername;
        TextView tvMessage;

        public LiveTextChatViewHolder(View itemView) {
            super(itemView);
            tvUsername = itemView.findViewById(R.id.tv_username);
            tvMessage = itemView.findViewById(R.id.tv_message);
        }
    }

    // 问卷
    static class LiveQuestionnaireViewHolder extends MViewHolder {

        /**
         * Has no views to fill, and onBindViewHolder has no case for this type, so the row stays
         * as inflated.
         */
        public LiveQuestionnaireViewHolder(View itemView) {
            super(itemView);
        }
    }

    // 系统消息
    static class LiveSystemMessageViewHolder extends MViewHolder {

        TextView tvSystemMessage;

        public LiveSystemMessageViewHolder(View itemView) {
            super(itemView);
            tvSystemMessage = itemView.findViewById(R.id.tv_system_message);
        }
    }

    /**
     * Used for lottery summary rows; onBindViewHolder fills tvLotteryName from
     * LotterySummary.getName.
     */
    static class LiveLotteryViewHolder extends MViewHolder {

        TextView tvLotteryName;

        public LiveLotteryViewHolder(View itemView) {
            super(itemView);
            tvLotteryName = itemView.findViewById(R.id.tv_lottery_name);
        }
    }

    /**
     * Same view id as the summary holder, but filled from LotteryWinner.getName for winner rows.
     */
    static class LiveLotteryLogViewHolder extends MViewHolder {

        TextView tvLotteryName;

        public LiveLotteryLogViewHolder(View itemView) {
            super(itemView);
            tvLotteryName = itemView.findViewById(R.id.tv_lottery_name);
        }
    }
}
