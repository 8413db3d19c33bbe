/*
 * Holds watermark display settings and lets them travel between Android components inside a
 * Parcel. writeToParcel and the Parcel constructor must handle show, degree, color and font in the
 * same order, and getDefaultConfig supplies the values the field comments list as defaults.
 */
package com.alvoria.phone.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 水印配置
 */
public class WaterMarkConfig implements Parcelable {

    /**
     * 是否显示水印，默认显示
     */
    private boolean show;
    /**
     * 水印文字显示旋转角度，默认-15度
     */
    private int degree;
    /**
     * 水印文字显示的颜色，默认#32666666
     */
    private String color;
    /**
     * 水印文字显示字体大小，默认14
     */
    private int font;

    public WaterMarkConfig(boolean show, int degree, String color, int font) {
        this.show = show;
        this.degree = degree;
        this.color = color;
        this.font = font;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public int getDegree() {
        return degree;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getFont() {
        return font;
    }

    public void setFont(int font) {
        this.font = font;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean goes out as one byte, 1 or 0, because it is read back by testing for
        // non-zero.
        dest.writeByte((byte) (show ? 1 : 0));
        dest.writeInt(degree);
        // writeString and readString carry null through, so a null color survives the round trip.
        dest.writeString(color);
        dest.writeInt(font);
    }

    protected WaterMarkConfig(Parcel in) {
        // Must read in exactly the write order; a new field has to be added at the same position
        // in both methods.
        this.show = in.readByte() != 0;
        this.degree = in.readInt();
        this.color = in.readString();
        this.font = in.readInt();
    }

    public static final Creator<WaterMarkConfig> CREATOR = new Creator<WaterMarkConfig>() {
        @Override
        public WaterMarkConfig createFromParcel(Parcel source) {
            return new WaterMarkConfig(source);
        }

        @Override
        public WaterMarkConfig[] newArray(int size) {
            return new WaterMarkConfig[size];
        }
    };

    /**
     * 获取默认水印配置
     */
    public static WaterMarkConfig getDefaultConfig() {
        // Only here are the documented defaults applied; the public constructor takes every value
        // as given.
        return new WaterMarkConfig(true, -15, "#32666666", 14);
    }
}
