/*
 * Sends one string as a custom IM message under the tag value "ULINK:SyncHandleConv". obtain sets
 * the string, and encode places it as the only "content" entry of a UTF-8 JSON object. The byte[]
 * constructor extracts that entry from incoming bytes, falling back to the raw text when the bytes
 * are not JSON. writeToParcel and the Parcel constructor pass the same field through a Parcel in
 * the same order.
 */
package com.alvoria.phone.im;

import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SyncHandleConvMessage
 */
@MessageTag(value = "ULINK:SyncHandleConv", flag = MessageTag.NONE)
public class SyncHandleConvMessage extends MessageContent {
    /**
     * Set once by a constructor or by obtain; no method here changes it afterwards.
     */
    private String content;

    /**
     * Private, so instances are created only through obtain or the public constructors.
     */
    private SyncHandleConvMessage() {
    }

    //必须实现带byte[]的构造方法
    public SyncHandleConvMessage(byte[] data) {
        try {
            // Unwraps the "content" key that encode() writes; text that is not JSON stays as is. A
            // null array throws inside the try and leaves content null.
            content = new String(data, StandardCharsets.UTF_8);
            // Successful parsing always overwrites the raw text. For example, {"content":"c1"}
            // gives "c1", and {} gives null.
            content = new JSONObject(content).optString("content", null);
        } catch (Exception e) {

        }
    }

    public String getContent() {
        return content;
    }

    //必须实现该方法
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("content", content);
            // For example, "c1" becomes {"content":"c1"}; a null content gives {}, which decodes
            // back to null.
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returned when a JSONException was caught; callers get no bytes.
        return null;
    }

    //obtain方法,SDK不要求必须有该方法,开发者可自定义
    public static SyncHandleConvMessage obtain(String content) {
        SyncHandleConvMessage msg = new SyncHandleConvMessage();
        msg.content = content;
        return msg;
    }

    public SyncHandleConvMessage(Parcel in) {
        // Reads the single string in the same order that writeToParcel wrote it.
        content = ParcelUtils.readFromParcel(in);
    }

    public static final Creator<SyncHandleConvMessage> CREATOR = new Creator<SyncHandleConvMessage>() {

        @Override
        public SyncHandleConvMessage createFromParcel(Parcel source) {
            return new SyncHandleConvMessage(source);
        }

        @Override
        public SyncHandleConvMessage[] newArray(int size) {
            return new SyncHandleConvMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    //必须实现该方法
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, content);
    }
}
