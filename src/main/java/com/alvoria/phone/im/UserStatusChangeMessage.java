/*
 * Wraps one string as a custom IM message under the tag value "ULINK:UserStatusChangeMsg". obtain
 * sets the string for sending, and encode stores it under "content" in a UTF-8 JSON object. The
 * byte[] constructor reads that key back and keeps plain text whole when it is not JSON.
 * writeToParcel and the Parcel constructor copy the same field, and each must change whenever the
 * other does.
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
 * UserStatusChangeMessage
 */
@MessageTag(value = "ULINK:UserStatusChangeMsg", flag = MessageTag.NONE)
public class UserStatusChangeMessage extends MessageContent {
    /**
     * The single payload read by encode, getContent and writeToParcel.
     */
    private String content;

    /**
     * Private, so creation outside goes through obtain or the public constructors.
     */
    private UserStatusChangeMessage() {
    }

    //必须实现带byte[]的构造方法
    public UserStatusChangeMessage(byte[] data) {
        try {
            // Extracts "content" from the bytes produced by encode(); text that is not JSON is kept whole.
            // A null array is swallowed and leaves content null.
            content = new String(data, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(content);
            // has() decides the result. A missing key gives null, and a present one gives its
            // text, so {"content":"on"} yields "on" and {"s":1} yields null.
            content = json.has("content") ? json.optString("content") : null;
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
            // For example, "on" gives the bytes of {"content":"on"}. A null content leaves no key,
            // so decoding gives null back.
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException is caught and printed; callers then get null.
        return null;
    }

    //obtain方法,SDK不要求必须有该方法,开发者可自定义
    public static UserStatusChangeMessage obtain(String content) {
        UserStatusChangeMessage msg = new UserStatusChangeMessage();
        msg.content = content;
        return msg;
    }

    public UserStatusChangeMessage(Parcel in) {
        // Reads the single string that writeToParcel wrote; both methods must keep the same order.
        content = ParcelUtils.readFromParcel(in);
    }

    public static final Creator<UserStatusChangeMessage> CREATOR = new Creator<UserStatusChangeMessage>() {

        @Override
        public UserStatusChangeMessage createFromParcel(Parcel source) {
            return new UserStatusChangeMessage(source);
        }

        @Override
        public UserStatusChangeMessage[] newArray(int size) {
            return new UserStatusChangeMessage[size];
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
