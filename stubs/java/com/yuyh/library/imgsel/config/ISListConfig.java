// Stand-in for the ImageSelector library's picker settings (the library is not served): how many
// images may be picked, whether a photo can be taken or the pick cropped, and the picker's colours.
package com.yuyh.library.imgsel.config;

import android.graphics.Color;

import java.io.Serializable;

public class ISListConfig implements Serializable {
    public final boolean multiSelect;
    public final boolean rememberSelected;
    public final int btnBgColor;
    public final int btnTextColor;
    public final int statusBarColor;
    public final int backResId;
    public final String title;
    public final int titleColor;
    public final int titleBgColor;
    public final boolean needCamera;
    public final int maxNum;
    public final boolean needCrop;
    public final int aspectX;
    public final int aspectY;
    public final int outputX;
    public final int outputY;

    private ISListConfig(Builder b) {
        multiSelect = b.multiSelect;
        rememberSelected = b.rememberSelected;
        btnBgColor = b.btnBgColor;
        btnTextColor = b.btnTextColor;
        statusBarColor = b.statusBarColor;
        backResId = b.backResId;
        title = b.title;
        titleColor = b.titleColor;
        titleBgColor = b.titleBgColor;
        needCamera = b.needCamera;
        maxNum = b.maxNum;
        needCrop = b.needCrop;
        aspectX = b.aspectX;
        aspectY = b.aspectY;
        outputX = b.outputX;
        outputY = b.outputY;
    }

    public static class Builder {
        private boolean multiSelect = true;
        private boolean rememberSelected = true;
        private int btnBgColor = Color.WHITE;
        private int btnTextColor = Color.BLACK;
        private int statusBarColor = Color.DKGRAY;
        private int backResId;
        private String title = "Images";
        private int titleColor = Color.WHITE;
        private int titleBgColor = Color.DKGRAY;
        private boolean needCamera = true;
        private int maxNum = 9;
        private boolean needCrop;
        private int aspectX = 1;
        private int aspectY = 1;
        private int outputX = 400;
        private int outputY = 400;

        public Builder multiSelect(boolean multiSelect) {
            this.multiSelect = multiSelect;
            return this;
        }

        /**
         * Whether the last pick is selected again when the picker opens.
         */
        public Builder rememberSelected(boolean rememberSelected) {
            this.rememberSelected = rememberSelected;
            return this;
        }

        public Builder btnBgColor(int color) {
            this.btnBgColor = color;
            return this;
        }

        public Builder btnTextColor(int color) {
            this.btnTextColor = color;
            return this;
        }

        public Builder statusBarColor(int color) {
            this.statusBarColor = color;
            return this;
        }

        public Builder backResId(int resId) {
            this.backResId = resId;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder titleColor(int color) {
            this.titleColor = color;
            return this;
        }

        public Builder titleBgColor(int color) {
            this.titleBgColor = color;
            return this;
        }

        public Builder needCamera(boolean needCamera) {
            this.needCamera = needCamera;
            return this;
        }

        public Builder maxNum(int maxNum) {
            this.maxNum = Math.max(1, maxNum);
            return this;
        }

        /**
         * Crop ratio aspectX:aspectY, scaled to outputX x outputY pixels.
         */
        public Builder cropSize(int aspectX, int aspectY, int outputX, int outputY) {
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            this.outputX = outputX;
            this.outputY = outputY;
            return this;
        }

        /**
         * Whether a single pick is cropped (multi-select picks are never cropped).
         */
        public Builder needCrop(boolean needCrop) {
            this.needCrop = needCrop;
            return this;
        }

        public ISListConfig build() {
            return new ISListConfig(this);
        }
    }
}
