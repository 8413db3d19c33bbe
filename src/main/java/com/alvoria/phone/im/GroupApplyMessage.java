/*
 * Turns one string into a custom IM message under the tag value "MIDETO:GrpApplyNft". Outgoing
 * messages come from obtain, and encode nests the string under a "content" JSON key. Incoming
 * bytes go through the byte[] constructor, which unwraps that key. The Parcel constructor and
 * writeToParcel move the same field through a Parcel and must stay in step.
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
 * GroupApplyMessage
 */
@MessageTag(value = "MIDETO:GrpApplyNft", flag = MessageTag.NONE)
public class GroupApplyMessage extends MessageContent {
    /**
     * Holds the raw text, the unwrapped value or null, depending on how far the byte[] constructor
     * got.
     */
    private String content;

    /**
     * Private, so instances come only from obtain or the two public constructors.
     */
    private GroupApplyMessage() {
    }

    //必须实现带byte[]的构造方法
    public GroupApplyMessage(byte[] data) {
        try {
            // Unwraps the "content" key that encode() writes; text that is not JSON stays as is. A
            // null array throws inside the try and leaves content null.
            content = new String(data, StandardCharsets.UTF_8);
            // JSON that parses but lacks the key replaces the stored raw text with null. For
            // example, {"a":1} gives null, while plain hi throws here and stays "hi".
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
            // For example, content "x" gives the UTF-8 bytes of {"content":"x"}, and a null
            // content gives {}.
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException, so the caller receives null instead of bytes.
        return null;
    }

    //obtain方法,SDK不要求必须有该方法,开发者可自定义
    public static GroupApplyMessage obtain(String content) {
        GroupApplyMessage msg = new GroupApplyMessage();
        msg.content = content;
        return msg;
    }

    public GroupApplyMessage(Parcel in) {
        // Must read exactly what writeToParcel writes: one string, in the same position.
        content = ParcelUtils.readFromParcel(in);
    }

    public static final Creator<GroupApplyMessage> CREATOR = new Creator<GroupApplyMessage>() {

        @Override
        public GroupApplyMessage createFromParcel(Parcel source) {
            return new GroupApplyMessage(source);
        }

        @Override
        public GroupApplyMessage[] newArray(int size) {
            return new GroupApplyMessage[size];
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
