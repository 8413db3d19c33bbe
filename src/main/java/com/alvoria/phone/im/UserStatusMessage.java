/*
 * Carries one string as a custom IM message under the tag value "MIDETO:ServiceUserStatusChange".
 * obtain and encode build the outgoing form, a UTF-8 JSON object with the string under "content".
 * The byte[] constructor parses incoming bytes and keeps that value, falling back to the raw text
 * when parsing fails. The Parcel constructor and writeToParcel move the one field through a Parcel
 * in the same order.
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
 * UserStatusMessage
 */
@MessageTag(value = "MIDETO:ServiceUserStatusChange", flag = MessageTag.NONE)
public class UserStatusMessage extends MessageContent {
    /**
     * Raw text, the unwrapped value or null, depending on which decoding step ran last.
     */
    private String content;

    /**
     * Private, so other code uses obtain or the public constructors instead.
     */
    private UserStatusMessage() {
    }

    //必须实现带byte[]的构造方法
    public UserStatusMessage(byte[] data) {
        try {
            // Unwraps the "content" key that encode() adds; text that is not JSON stays as is. A null
            // array throws inside the try and leaves content null.
            content = new String(data, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(content);
            // Parsed JSON always overwrites the raw text. For example, {"content":"busy"} gives
            // "busy", and {} gives null.
            content = json.optString("content", null);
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
            // For example, "busy" becomes {"content":"busy"}; a null content produces {}, which
            // decodes to null.
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only reached when put throws a JSONException, which is printed first.
        return null;
    }

    //obtain方法,SDK不要求必须有该方法,开发者可自定义
    public static UserStatusMessage obtain(String content) {
        UserStatusMessage msg = new UserStatusMessage();
        msg.content = content;
        return msg;
    }

    public UserStatusMessage(Parcel in) {
        // Reads back the one string written by writeToParcel, in the same position.
        content = ParcelUtils.readFromParcel(in);
    }

    public static final Creator<UserStatusMessage> CREATOR = new Creator<UserStatusMessage>() {

        @Override
        public UserStatusMessage createFromParcel(Parcel source) {
            return new UserStatusMessage(source);
        }

        @Override
        public UserStatusMessage[] newArray(int size) {
            return new UserStatusMessage[size];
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
