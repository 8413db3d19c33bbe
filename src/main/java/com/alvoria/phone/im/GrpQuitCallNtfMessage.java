/*
 * Holds one string as a custom group notice under the tag value "ULink:GrpQuitCallNtf". On the way
 * out, obtain sets the string and encode serialises it as {"content": value} in UTF-8. On the way
 * in, the byte[] constructor parses that JSON and keeps the "content" value, or the raw text when
 * parsing fails. The Parcel constructor and writeToParcel carry the one field in matching order.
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
 * GrpQuitCallNtfMessage
 */
@MessageTag(value = "ULink:GrpQuitCallNtf", flag = MessageTag.NONE)
public class GrpQuitCallNtfMessage extends MessageContent {
    /**
     * The whole payload; the class adds no other state.
     */
    private String content;

    /**
     * Private, which leaves obtain and the decoding constructors as the ways to create an
     * instance.
     */
    private GrpQuitCallNtfMessage() {
    }

    //必须实现带byte[]的构造方法
    public GrpQuitCallNtfMessage(byte[] data) {
        try {
            // Unwraps the "content" key that encode() writes; text that is not JSON stays as is. A
            // null array throws inside the try and leaves content null.
            content = new String(data, StandardCharsets.UTF_8);
            // A JSON object without the key yields null here, discarding the raw text set just
            // before. For example, {"x":"q"} gives null.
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
            // Example: content "bye" gives the bytes of {"content":"bye"}. A null content leaves
            // the object empty, giving {}.
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returned only after a JSONException has been caught and printed.
        return null;
    }

    //obtain方法,SDK不要求必须有该方法,开发者可自定义
    public static GrpQuitCallNtfMessage obtain(String content) {
        GrpQuitCallNtfMessage msg = new GrpQuitCallNtfMessage();
        msg.content = content;
        return msg;
    }

    public GrpQuitCallNtfMessage(Parcel in) {
        // Reads back the one string that writeToParcel writes; the two must stay in step.
        content = ParcelUtils.readFromParcel(in);
    }

    public static final Creator<GrpQuitCallNtfMessage> CREATOR = new Creator<GrpQuitCallNtfMessage>() {

        @Override
        public GrpQuitCallNtfMessage createFromParcel(Parcel source) {
            return new GrpQuitCallNtfMessage(source);
        }

        @Override
        public GrpQuitCallNtfMessage[] newArray(int size) {
            return new GrpQuitCallNtfMessage[size];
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
