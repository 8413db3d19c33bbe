/*
 * Wraps one string as a custom call message for the IM SDK, under the tag value "ULINK:CallMsg".
 * obtain builds an outgoing message. encode nests the string under a "content" JSON key, and the
 * byte[] constructor takes it back out on receipt. writeToParcel and the Parcel constructor carry
 * the same single field through a Parcel, so the two must read and write in the same order.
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
 * CallMessage
 */
@MessageTag(value = "ULINK:CallMsg", flag = 3)
public class CallMessage extends MessageContent {
    /**
     * The only payload. It stays null when decoding throws or the received JSON has no "content"
     * key.
     */
    private String content;

    /**
     * Private, so other code creates instances only through obtain, the byte[] constructor or the
     * Parcel constructor.
     */
    private CallMessage() {
    }

    //必须实现带byte[]的构造方法
    public CallMessage(byte[] data) {
        try {
            // Unwraps the "content" field from the JSON payload. A null array or malformed
            // JSON throws here, and the empty catch leaves content null.
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // The raw text is never stored first, so JSON without a "content" key also yields
            // null. For example, {"content":"hi"} gives "hi" and {"a":1} gives null.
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
            // A null content removes the key, so encode emits {} and decoding that gives null
            // back.
            json.put("content", content);
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    //obtain方法,SDK不要求必须有该方法,开发者可自定义
    public static CallMessage obtain(String content) {
        CallMessage msg = new CallMessage();
        msg.content = content;
        return msg;
    }

    public CallMessage(Parcel in) {
        // Reads the one string that writeToParcel wrote; adding a field means changing both
        // methods in the same order.
        content = ParcelUtils.readFromParcel(in);
    }

    public static final Creator<CallMessage> CREATOR = new Creator<CallMessage>() {

        @Override
        public CallMessage createFromParcel(Parcel source) {
            return new CallMessage(source);
        }

        @Override
        public CallMessage[] newArray(int size) {
            return new CallMessage[size];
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
