/*
 * Carries one string as a custom group notice under the tag value "ULink:GrpEndCallNtf". A sender
 * builds it with obtain, and encode wraps the string as the single "content" entry of a JSON
 * object. A receiver rebuilds it with the byte[] constructor, which unwraps that entry. The same
 * field also moves through a Parcel via writeToParcel and the Parcel constructor, which read and
 * write it in matching order.
 */
package com.alvoria.phone.im;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GrpEndCallNtfMessage
 */
@MessageTag(value = "ULink:GrpEndCallNtf", flag = 1)
public class GrpEndCallNtfMessage extends MessageContent {
    /**
     * The single payload shared by every path: obtain sets it, encode and writeToParcel read it,
     * and the two constructors fill it.
     */
    private String content;

    /**
     * Private, so new instances outside this class come only from obtain or the decoding
     * constructors.
     */
    private GrpEndCallNtfMessage() {
    }

    //必须实现带byte[]的构造方法
    public GrpEndCallNtfMessage(byte[] data) {
        try {
            // Unwraps the "content" key that encode() writes; text that is not JSON stays as is. A
            // null array throws inside the try and leaves content null.
            content = new String(data, StandardCharsets.UTF_8);
            // Only the "content" key is kept. Bytes of {"content":"end"} give "end", while valid
            // JSON without that key gives null.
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
            // A null content makes org.json drop the key, so the output is {} and decodes back to
            // null.
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSONException ends here with the stack trace printed and no bytes returned.
        return null;
    }

    //obtain方法,SDK不要求必须有该方法,开发者可自定义
    public static GrpEndCallNtfMessage obtain(String content) {
        GrpEndCallNtfMessage msg = new GrpEndCallNtfMessage();
        msg.content = content;
        return msg;
    }

    public GrpEndCallNtfMessage(Parcel in) {
        // Reads the single string that writeToParcel wrote, in the same order.
        content = ParcelUtils.readFromParcel(in);
    }

    public static final Parcelable.Creator<GrpEndCallNtfMessage> CREATOR = new Parcelable.Creator<GrpEndCallNtfMessage>() {

        @Override
        public GrpEndCallNtfMessage createFromParcel(Parcel source) {
            return new GrpEndCallNtfMessage(source);
        }

        @Override
        public GrpEndCallNtfMessage[] newArray(int size) {
            return new GrpEndCallNtfMessage[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcelled form holds no file descriptors.
        return 0;
    }

    //必须实现该方法
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, content);
    }
}
