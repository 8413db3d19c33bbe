/*
 * Callbacks from the lucky wheel view: one before a spin, one while rotating (with its animator),
 * and one when the spin ends with position and description.
 */
package com.alvoria.phone.view.luckyview.listener;

import android.animation.ValueAnimator;
import android.widget.ImageView;

public interface RotateListener {
    public void rotating(ValueAnimator valueAnimator); // 旋转中
    
    public void rotateEnd(int position, String des);  // 旋转结束
    
    public void rotateBefore(ImageView goImg); // 旋转之前
}
