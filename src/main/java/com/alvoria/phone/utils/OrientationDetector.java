/*
 * Watches device tilt and, when the snapped orientation changes, hands the activity back to
 * system-controlled rotation. Raw sensor degrees snap to 0, 90, 180 or 270 only inside plus or
 * minus 10 degree windows, and readings between windows keep the previous value. A lock set
 * through setIsLock, or the system auto-rotate setting being off, leaves the activity untouched
 * while the orientation is still tracked. getDisplayRotation reads the screen's actual rotation
 * rather than the sensor value.
 */
package com.alvoria.phone.utils;

import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.alvoria.phone.activity.BaseActivity;

/**
 * 方向探测器，监听手机倾斜角度
 */
public class OrientationDetector extends OrientationEventListener {
    //当前方向0:竖直方向；90：平行右方向
    private int mOrientation = -1;
    //是否切换屏幕方向,true:锁定
    private boolean mIsLock = false;
    //缓存当前activity
    private BaseActivity mActivity;

    public OrientationDetector(BaseActivity context) {
        super(context);
        mActivity = context;
    }

    /**
     * 是否锁住旋转
     * @param isLock : true：禁止自动旋转功能
     */
    public void setIsLock(boolean isLock) {
        mIsLock = isLock;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        // The previous value is saved so a change can be detected after snapping.
        int localOrientation = mOrientation;
        if (orientation == ORIENTATION_UNKNOWN) {
            mOrientation = -1;
            return;
        }
        // E.g. 355 and 5 map to 0, 95 maps to 90, and 45 keeps the old value.
        if ((orientation > 350 || orientation < 10)){
            mOrientation = 0;
        }else if ((orientation > 80 && orientation < 100)){
            mOrientation = 90;
        }else if ((orientation > 170 && orientation < 190)){
            mOrientation = 180;
        }else if ((orientation > 260 && orientation < 280)){
            mOrientation = 270;
        }
        // Checked after mOrientation is updated, so the tracked value stays current while locked.
        if (mIsLock) {
            return;
        }
        //判断应用是否自动跟随旋转
        try {
            int isRotate = android.provider.Settings.System.getInt(mActivity.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION);
            // Zero means auto-rotate is off; when the setting is missing, the exception is only
            // printed and the code goes on.
            if (isRotate == 0) {
                return;
            }
        }catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        if (localOrientation != mOrientation) {
            //换成系统默认的旋转方式，跟随手机设置而旋转
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * 获取当前视频展示的角度
     * @return 返回角度
     */
    public int getDisplayRotation() {
        // Maps the Surface.ROTATION_ constants to degrees; ROTATION_0 and any other value give 0.
        switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }


}
