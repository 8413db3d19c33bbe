/*
 * Represents a custom group notice under the tag value "ULink:GrpJoinCallNtf", carrying one
 * string. obtain creates it for sending, and encode turns it into UTF-8 JSON with the string under
 * "content". The byte[] constructor reverses that for incoming data, keeping non-JSON text whole.
 * For passing between components, writeToParcel and the Parcel constructor handle the same field
 * and must change together.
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
 * GrpJoinCallNtfMessage
 */
@MessageTag(value = "ULink:GrpJoinCallNtf", flag = MessageTag.NONE)
public class GrpJoinCallNtfMessage extends MessageContent {
    /**
     * Stays null if decoding finds no "content" key or the byte array is null.
     */
    private String content;

    /**
     * Private, so instances come only from obtain or from the byte[] or Parcel constructors.
     */
    private GrpJoinCallNtfMessage() {
    }

    //必须实现带byte[]的构造方法
    public GrpJoinCallNtfMessage(byte[] data) {
        try {
            // Unwraps the "content" key that encode() writes; text that is not JSON stays as is. A
            // null array throws inside the try and leaves content null.
            content = new String(data, StandardCharsets.UTF_8);
            // This replaces the raw text only when parsing succeeds. Plain join stays "join", and
            // {"content":"join"} becomes "join".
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
            // Round trip: obtain("a") encodes to {"content":"a"}, which the byte[] constructor
            // turns back into "a".
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The only non-array outcome, taken after a JSONException is caught and printed.
        return null;
    }

    //obtain方法,SDK不要求必须有该方法,开发者可自定义
    public static GrpJoinCallNtfMessage obtain(String content) {
        GrpJoinCallNtfMessage msg = new GrpJoinCallNtfMessage();
        msg.content = content;
        return msg;
    }

    public GrpJoinCallNtfMessage(Parcel in) {
        // Mirrors writeToParcel, which writes exactly one string; both must keep the same field
        // order.
        content = ParcelUtils.readFromParcel(in);
    }

    public static final Parcelable.Creator<GrpJoinCallNtfMessage> CREATOR = new Parcelable.Creator<GrpJoinCallNtfMessage>() {

        @Override
        public GrpJoinCallNtfMessage createFromParcel(Parcel source) {
            return new GrpJoinCallNtfMessage(source);
        }

        @Override
        public GrpJoinCallNtfMessage[] newArray(int size) {
            return new GrpJoinCallNtfMessage[size];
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
