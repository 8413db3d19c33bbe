/*
 * Uploads the local image file behind one chat message and reflects each stage in that message's
 * status. After every status change, adapter.updateOne(message, "status") redraws that row. On a
 * successful upload, the payload's URI and thumbnail are replaced with the returned values, and a
 * new image message is sent through EcmClient. The handler works on the single message and adapter
 * given at construction.
 */
package com.alvoria.phone.utils;

import com.alvoria.phone.model.AggregateMessage;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.UploadRequestCallable;
import com.mideto.base.json.JsonUtils;

import ecm.EcmClient;
import ecm.model.LiveMessage;
import ecm.model.LiveMessagePayload;
import ecm.model.LocalLiveMessagePayload;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadImageHandler {

    private static final String TAG = "UploadImageHandler";

    /**
     * Its data must be a LiveMessage whose payload is a LocalLiveMessagePayload, or the casts in
     * upload throw ClassCastException.
     */
    private AggregateMessage message;

    private MAdapter adapter;

    public UploadImageHandler(AggregateMessage message, MAdapter adapter) {
        this.message = message;
        this.adapter = adapter;
    }

    /**
     * A missing or non-regular file marks the message FAILED without sending any request.
     */
    public void upload() {
        LocalLiveMessagePayload msg = (LocalLiveMessagePayload) ((LiveMessage) message.getData()).getMsg();
        File file = new File(msg.getLocalUri());
        if (!file.isFile() || !file.exists()) {
            message.getStatus().setDesc("\u6587\u4ef6\u4e0d\u5b58\u5728");
            message.getStatus().setStatus(AggregateMessage.TranslateStatus.Status.FAILED);
            adapter.updateOne(message, "status");
            return;
        }
        LogUtil.d(TAG, "upload file path = " + file.getPath());
        // Sent as a multipart field named "file" to the ECM base URL from Config.
        AsyncHttpUtil.uploadFile().mainThread(true).addFile("file", file).url(Config.getEcmUrl() + "/ecm/msg/fileUpload").build().request(new UploadRequestCallable() {
            @Override
            public void onStart() {
                super.onStart();
                message.getStatus().setDesc("\u4e0a\u4f20\u4e2d");
                message.getStatus().setStatus(AggregateMessage.TranslateStatus.Status.PROGRESS);
                adapter.updateOne(message, "status");
            }

            @Override
            public void onSuccess(String data) {
                // Counts as success only when result is "SUCCESS" and a data object is present.
                // SUCCESS without data still fails, and any other result appends the server's
                // message text.
                try {
                    JSONObject object = new JSONObject(data);
                    JSONObject objectData = object.optJSONObject("data");
                    if ("SUCCESS".equals(object.optString("result"))) {
                        if (objectData == null) {
                            message.getStatus().setDesc("\u4e0a\u4f20\u5931\u8d25");
                            message.getStatus().setStatus(AggregateMessage.TranslateStatus.Status.FAILED);
                            adapter.updateOne(message, "status");
                        } else {
                            // optString returns an empty string when a key is absent, so a missing
                            // urlPath leaves an empty URI.
                            String urlPath = objectData.optString("urlPath");
                            String thumbnail = objectData.optString("thumbnail");
                            message.getStatus().setDesc("");
                            message.getStatus().setStatus(AggregateMessage.TranslateStatus.Status.SUCCESS);
                            LiveMessagePayload data1 = (LiveMessagePayload) ((LiveMessage) message.getData()).getMsg();
                            data1.setUri(urlPath);
                            data1.setThumbnail(thumbnail);
                            // The chat message is sent before the row is refreshed.
                            sendImageChatMessage(urlPath, thumbnail);
                            adapter.updateOne(message, "status");
                        }
                    } else {
                        message.getStatus().setDesc("\u4e0a\u4f20\u5931\u8d25:" + object.optString("message"));
                        message.getStatus().setStatus(AggregateMessage.TranslateStatus.Status.FAILED);
                        adapter.updateOne(message, "status");
                    }
                } catch (JSONException e) {
                    message.getStatus().setDesc("\u4e0a\u4f20\u5931\u8d25:" + e.getLocalizedMessage());
                    message.getStatus().setStatus(AggregateMessage.TranslateStatus.Status.FAILED);
                    adapter.updateOne(message, "status");
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                message.getStatus().setDesc("\u4e0a\u4f20\u5931\u8d25:" + errorMsg);
                message.getStatus().setStatus(AggregateMessage.TranslateStatus.Status.FAILED);
                adapter.updateOne(message, "status");
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Copies the live id and the sender and recipient fields from the original into a new
     * LiveMessage marked as sent. It attaches an "img" payload with both URLs and sends its JSON
     * on the "live-message" channel. The local variable shadows the message field.
     */
    public void sendImageChatMessage(String imageUrl, String thumbUrl) {
        LiveMessage message = (LiveMessage) this.message.getData();
        LiveMessage liveMessage = new LiveMessage();
        liveMessage.setLiveId(message.getLiveId());
        liveMessage.setFromId(message.getFromId());
        liveMessage.setFrom(message.getFrom());
        liveMessage.setMessageType(LiveMessage.MessageType.IMAGE);
        liveMessage.setTo(message.getTo());
        liveMessage.setToName(message.getToName());
        liveMessage.setSend(true);
        LiveMessagePayload payload = new LiveMessagePayload();
        payload.setMsgType("img");
        payload.setUri(imageUrl);
        payload.setThumbnail(thumbUrl);
        liveMessage.setMsg(payload);
        EcmClient.instance().sendMessage("live-message", JsonUtils.toJson(liveMessage));
    }
}
