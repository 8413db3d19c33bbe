/*
 * Hosts a FlutterBoost page in a native activity, hides its window from screenshots when the
 * system config forbids them, and draws a watermark of the user name and today's date over it. The
 * watermark is drawn once in onCreate from the config saved in preferences, and again by
 * handleWaterMark, the EventBus subscriber for WaterMarkConfig events. The status bar is styled on
 * every resume.
 */
package com.alvoria.phone.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.alvoria.phone.model.WaterMarkConfig;
import com.alvoria.phone.utils.BindEventBus;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.SystemConfigUtil;
import com.alvoria.phone.utils.TimeUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.WaterMark;
import com.gyf.immersionbar.ImmersionBar;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@BindEventBus
public class MyFlutterBoostActivity extends FlutterBoostActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //【需求】禁止截屏
        if (!SystemConfigUtil.isScreenShotEnable(this)) {
            // FLAG_SECURE keeps the window out of screenshots and screen recordings, and it is
            // applied only after super.onCreate has set up the window.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Null when no config was ever saved, and then no watermark is drawn.
        WaterMarkConfig config = SpfUtils.getObj("watermark_config", WaterMarkConfig.class);
        if (config != null && config.isShow()
                && !TextUtils.isEmpty(UserUtil.getUserName())) {
            // The text is the user name, a space, then the current time formatted yyyy-MM-dd by
            // the Beijing-time converter; Color.parseColor below throws IllegalArgumentException
            // if the saved color string is malformed.
            String text = UserUtil.getUserName() + " " + TimeUtil.unixTimestamp2BeijingTime(System.currentTimeMillis(),"yyyy-MM-dd");
            //内容水印
            WaterMark.getInstance()
                    .setText(text)
                    .setRotation(config.getDegree())
                    .setTextColor(Color.parseColor(config.getColor()))
                    .setTextSize(config.getFont())
                    .show(MyFlutterBoostActivity.this);
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Runs on each resume so that the dark status-bar icons are restored after another screen
        // has changed them.
        ImmersionBar.with(this).statusBarDarkFont(true).init();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleWaterMark(WaterMarkConfig config) {
        // The checks are the same as in onCreate, but the config comes from the event, so a config
        // with isShow false leaves any watermark already shown in place.
        if (config.isShow() && !TextUtils.isEmpty(UserUtil.getUserName())) {
            String text = UserUtil.getUserName() + " " + TimeUtil.unixTimestamp2BeijingTime(System.currentTimeMillis(),"yyyy-MM-dd");
            WaterMark.getInstance()
                    .setText(text)
                    .setRotation(config.getDegree())
                    .setTextColor(Color.parseColor(config.getColor()))
                    .setTextSize(config.getFont())
                    .show(MyFlutterBoostActivity.this);
        }
    }

}
