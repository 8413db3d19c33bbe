/*
 * Shows a slide-to-verify dialog in which a SeekBar drives a SwipeCaptchaView whose background is
 * picked at random from three images. Dragging forwards the bar's progress to the view, and
 * releasing asks the view to match. The view's match callback either dismisses the dialog or
 * resets the bar and image. An optional outer callback gets either outcome afterwards, and the
 * reset icon does the same reset without notifying it.
 */
package com.alvoria.phone.view.captcha;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.alvoria.phone.R;

import java.util.Random;

public class CaptchaDialog extends DialogFragment {
    private SwipeCaptchaView captchaView;
    private SeekBar seekBar;
    private ImageView ivResetCaptcha;
    private final SwipeCaptchaView.OnCaptchaMatchCallback callback;
    // 验证码图片
    private final int[] captchaBgList = {R.mipmap.captcha_bg, R.mipmap.captcha_bg2, R.mipmap.captcha_bg3};
    /**
     * The callback may be null: the no-arg constructor, which the framework uses when it recreates
     * a fragment, passes null, and both forwarding sites check for it.
     */
    public CaptchaDialog(SwipeCaptchaView.OnCaptchaMatchCallback callback){
        this.callback = callback;
    }
    public CaptchaDialog(){
        this(null);
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_captcha, container,false);
        captchaView = root.findViewById(R.id.captcha_view);
        seekBar = root.findViewById(R.id.seekbar);
        ivResetCaptcha = root.findViewById(R.id.iv_reset_captcha);
        // nextInt(length) returns an index from 0 to 2, so any of the three backgrounds can be
        // shown.
        captchaView.setImageResource(captchaBgList[new Random().nextInt(captchaBgList.length)]);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                // SwipeCaptchaView设置当前滑动的进度值
                captchaView.setCurrentSwipeValue(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // SwipeCaptchaView设置最大的滑动进度值
                seekBar.setMax(captchaView.getMaxSwipeValue());
                captchaView.setCurrentSwipeValue(50);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 匹配验证码
                captchaView.matchCaptcha();
            }
        });

        captchaView.setOnCaptchaMatchCallback(new SwipeCaptchaView.OnCaptchaMatchCallback() {

            @Override
            public void matchSuccess(SwipeCaptchaView swipeCaptchaView) {
                // The dialog is dismissed before the outer callback runs, so that listener sees it
                // already closing.
                dismiss();
                if (callback != null) {
                    callback.matchSuccess(swipeCaptchaView);
                }
            }

            @Override
            public void matchFailed(SwipeCaptchaView swipeCaptchaView) {
                // Resetting progress to 0 fires onProgressChanged when the value changes, which
                // also sends 0 to the view before a new image is picked.
                seekBar.setProgress(0);
                captchaView.setImageResource(captchaBgList[new Random().nextInt(captchaBgList.length)]);
                captchaView.resetCaptcha();
                if (callback != null) {
                    callback.matchFailed(swipeCaptchaView);
                }
            }
        });

        ivResetCaptcha.setOnClickListener((view) -> {
            seekBar.setProgress(0);
            captchaView.setImageResource(captchaBgList[new Random().nextInt(captchaBgList.length)]);
            captchaView.resetCaptcha();
        });
        return root;
    }
}
