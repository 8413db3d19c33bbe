/*
 * Plain holder for one emotion-list entry: a string flag, an icon drawable and a selection state.
 */
package com.alvoria.phone.view.emotionkeyboard.model;

import android.graphics.drawable.Drawable;

/**
 * Description: 表情列表实体 <BR>
 */
public class ImageModel {

    public String flag = null;
    public Drawable icon = null;
    public boolean isSelected = false;

    public ImageModel() {

    }
}
