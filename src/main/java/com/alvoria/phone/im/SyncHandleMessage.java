/*
 * Models a custom IM message under the tag value "ULINK:SyncHandleMessage" whose whole payload is
 * one string. Outgoing instances come from obtain and are serialised by encode as {"content":
 * value}. Incoming bytes are unwrapped by the byte[] constructor, which keeps non-JSON text
 * unchanged. The Parcel path, writeToParcel plus the Parcel constructor, copies that one string in
 * matching order.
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
 * SyncHandleMessage
 */
@MessageTag(value = "ULINK:SyncHandleMessage", flag = MessageTag.NONE)
public class SyncHandleMessage extends MessageContent {
    /**
     * Null when the received JSON had no "content" key or the byte array was null.
     */
    private String content;

    /**
     * Private, so obtain and the two public constructors are the only ways to build one.
     */
    private SyncHandleMessage() {
    }

    //必须实现带byte[]的构造方法
    public SyncHandleMessage(byte[] data) {
        try {
            // Unwraps the "content" key that encode() writes; text that is not JSON stays as is. A
            // null array throws inside the try and leaves content null.
            content = new String(data, StandardCharsets.UTF_8);
            // For example, {"content":"s"} gives "s". Any JSON object without the key gives null,
            // dropping the raw text stored just before.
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
            // A null content is dropped from the object, so the bytes are {} and decode back to
            // null.
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only a caught JSONException leads here, and the caller gets null.
        return null;
    }

    //obtain方法,SDK不要求必须有该方法,开发者可自定义
    public static SyncHandleMessage obtain(String content) {
        SyncHandleMessage msg = new SyncHandleMessage();
        msg.content = content;
        return msg;
    }

    public SyncHandleMessage(Parcel in) {
        // Reads exactly the one string that writeToParcel writes, in the same order.
        content = ParcelUtils.readFromParcel(in);
    }

    public static final Creator<SyncHandleMessage> CREATOR = new Creator<SyncHandleMessage>() {

        @Override
        public SyncHandleMessage createFromParcel(Parcel source) {
            return new SyncHandleMessage(source);
        }

        @Override
        public SyncHandleMessage[] newArray(int size) {
            return new SyncHandleMessage[size];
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
