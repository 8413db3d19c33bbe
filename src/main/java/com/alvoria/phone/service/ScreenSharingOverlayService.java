/*
 * Shows a small draggable overlay window above other apps while a call or meeting runs in the
 * background, and shows a label and an elapsed-time counter taken from the sticky
 * MeetingBackgroundModel event. The window is added in onCreate and removed in onDestroy. Dragging
 * moves the window so it stays centred under the finger, and releasing it snaps it to the nearer
 * side of the display. A tap that never passed the touch slop opens the activity that matches the
 * model's chat type. A model that is neither a meeting nor a sharing background stops the service.
 */
package com.alvoria.phone.service;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvoria.phone.R;
import com.alvoria.phone.activity.ConferenceActivity;
import com.alvoria.phone.activity.SFUMeetingActivity;
import com.alvoria.phone.activity.SipCallActivity;
import com.alvoria.phone.activity.SipConferenceActivity;
import com.alvoria.phone.activity.UlinkCallActivity;
import com.alvoria.phone.model.MeetingBackgroundModel;
import com.alvoria.phone.utils.LogUtil;
import com.mideto.base.json.JsonUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScreenSharingOverlayService extends Service {
    private WindowManager wManager;
    private WindowManager.LayoutParams mParams;

    private View windowView;

    /**
     * Stays 0 if the system does not define the status_bar_height dimension, and then no vertical
     * correction is made while dragging.
     */
    private int mStatusBarHeight;

    /**
     * Scaled distance in pixels that a finger may travel before a move counts as a drag rather
     * than a tap.
     */
    private float mTouchSlop;
    private long touchTime;
    private static final long LONG_CLICK_LIMIT = 20;
    /**
     * Set to MODE_NONE on ACTION_DOWN and to MODE_MOVE on the first move past the slop, and read
     * on ACTION_UP to tell a tap from a drag.
     */
    private int mCurrentMode;
    private static final int MODE_NONE = 0;
    private static final int MODE_MOVE = 1;
    private float mLastDownX, mLastDownY;
    private long mLastDownTime;

    private boolean mIsTouching;
    private boolean mIsLongTouch;
    private int mOffsetToParent;
    private int mOffsetToParentY;

    /**
     * Full physical display size, including system bars. Its x is the width used to pick which
     * edge to snap to, and it is refreshed on rotation.
     */
    private Point point;


    private TextView tvLabel;
    private ProgressBar pbBackgroundProgress;
    private Chronometer chroChatTime;
    /**
     * Last model received from EventBus. It stays null until the first event, and while it is null
     * a tap does nothing.
     */
    private MeetingBackgroundModel meetingBackgroundModel;

    private static final int TIME_COUNT = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        initView();
        // Registers after initView because a sticky MeetingBackgroundModel is delivered as soon as
        // registration happens, and the label and chronometer views must already exist to show it.
        EventBus.getDefault().register(this);
    }


    private void initView() {
        //获取状态条高度
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            mStatusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

        point = new Point();
        wManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        wManager.getDefaultDisplay().getRealSize(point);

        // [4]设置WindowManger.LayoutParams的参数
        mParams = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
                : new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // NOT_FOCUSABLE leaves key and input-method focus with the app underneath, and
        // NOT_TOUCH_MODAL passes touches outside the overlay to the windows behind it.
        mParams.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        mParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // With START|TOP gravity, mParams.x and mParams.y are pixel offsets from the top-left
        // corner, which both the drag and the snap code rely on.
        mParams.gravity = Gravity.START | Gravity.TOP;// 调整悬浮窗口至左上角
        mParams.windowAnimations = android.R.style.Animation_Toast;

        // [5]赋值WindowManager&LayoutParam.
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        // Inflated without a parent because the window manager supplies the layout through mParams
        // when the view is added.
        windowView = inflater.inflate(R.layout.layout_float_screen_sharing, null);
        tvLabel = windowView.findViewById(R.id.tv_label);
        pbBackgroundProgress = windowView.findViewById(R.id.pb_meeting_background_progress);
        chroChatTime = windowView.findViewById(R.id.chro_chat_time);
        windowView.setOnTouchListener(touchListener);
        // From here the overlay is visible, and it stays until onDestroy removes it.
        wManager.addView(windowView, mParams);
    }



    /**
     * Drives dragging, edge snapping and tap detection. It returns true for every event so the
     * overlay consumes the whole gesture.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, final MotionEvent event) {
            LogUtil.d("test", "mIsLongTouch: " + mIsLongTouch);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mLastDownX = event.getX();
                    mLastDownY = event.getY();
                    touchTime = System.currentTimeMillis();
                    // Each new gesture starts out as a possible tap until a move goes past the
                    // slop.
                    mCurrentMode = MODE_NONE;
                    windowView.setBackgroundResource(R.drawable.chat_overlay_bg_full);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // isTouchSlop returns true while the finger is still within the slop of the
                    // down point, so small jitter neither moves the window nor turns a tap into a
                    // drag.
                    if (isTouchSlop(event)) {
                        return true;
                    } else {
                        mCurrentMode = MODE_MOVE;
                        // Centres the window on the finger. For example, rawX 500 with a view
                        // width of 200 gives x = 400. The y value also subtracts the status bar
                        // height.
                        mParams.x = (int) (event.getRawX() - windowView.getWidth() / 2);
                        mParams.y = (int) (event.getRawY() - windowView.getHeight() / 2 - mStatusBarHeight);
                        wManager.updateViewLayout(windowView, mParams);
                        return true;
                    }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // Snap to the nearest screen edge
                    if (mParams.x < point.x / 2) {
                        mParams.x = 0;
                        wManager.updateViewLayout(windowView, mParams);
                        windowView.setBackgroundResource(R.drawable.chat_overlay_bg_left);
                    } else {
                        mParams.x = point.x;
                        wManager.updateViewLayout(windowView, mParams);
                        windowView.setBackgroundResource(R.drawable.chat_overlay_bg_right);
                    }

                    // A tap that did not drag the window returns to the call screen
                    if (mCurrentMode == MODE_NONE) {
                        back2ChatView();
                    }
                }

            }
            return true;
        }


    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        // Clears the sticky model so a later instance of this overlay does not start from stale
        // call state.
        EventBus.getDefault().removeStickyEvent(MeetingBackgroundModel.class);
        EventBus.getDefault().unregister(this);
        // Null checks guard against initView having failed before the view was added.
        if (wManager != null && windowView != null) {
            wManager.removeView(windowView);
        }
        super.onDestroy();
    }

    private boolean isLongTouch() {
        long pressTime = System.currentTimeMillis();
        if (mIsTouching && mCurrentMode == MODE_NONE) {
            long during = pressTime - mLastDownTime;
            return during >= LONG_CLICK_LIMIT;
        } else {
            return false;
        }
    }

    /**
     * Compares view-relative coordinates with those recorded on ACTION_DOWN. Both axes must be
     * under the slop for the result to be true.
     */
    private boolean isTouchSlop(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();

        if (Math.abs(touchX - mLastDownX) < mTouchSlop
                && Math.abs(touchY - mLastDownY) < mTouchSlop) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-reads the display size after rotation so snapping uses the new width.
        wManager.getDefaultDisplay().getRealSize(point);
        // Broadcasts the new orientation as a "land" flag, along with this package name so
        // receivers can filter on it.
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("land", newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        intent.putExtra("packageName", getPackageName());
        sendBroadcast(intent);
        LogUtil.d("test", "onConfigurationChanged");
    }

    /**
     * Sticky delivery on the main thread, so the view updates below run on the UI thread and the
     * latest model arrives even if it was posted before registration.
     */
    @Subscribe(sticky = true,threadMode = ThreadMode.MAIN)
    public void onMeetingBackgroundStatusChanged(final MeetingBackgroundModel meetingBackgroundModel){
        LogUtil.d("onMeetingBackgroundStatusChanged",JsonUtils.toJson(meetingBackgroundModel));
        this.meetingBackgroundModel = meetingBackgroundModel;
        // Meeting and sharing backgrounds are handled the same way: both show the label and the
        // time.
        if(meetingBackgroundModel.isMeetingBackground()){
            updateLabel(meetingBackgroundModel.getLabel());
            updateTime(meetingBackgroundModel.getTime());
        }else if (meetingBackgroundModel.isSharingBackground()){
            updateLabel(meetingBackgroundModel.getLabel());
            updateTime(meetingBackgroundModel.getTime());
        }else{
            // Any other state ends the overlay, and onDestroy then removes the window and
            // unregisters.
            stopSelf();
        }
    }

    private void updateLabel(String label){
        if(tvLabel != null){
            tvLabel.setVisibility(View.VISIBLE);
            tvLabel.setText(label);
        }
        if(pbBackgroundProgress != null){
            pbBackgroundProgress.setVisibility(View.GONE);
        }
    }

    private void updateTime(final long time) {
        if(chroChatTime != null){
            // A time of 0 shows a stopped counter at zero, because the base is set to the current
            // elapsedRealtime.
            if(time == 0){
                chroChatTime.stop();
                chroChatTime.setBase(SystemClock.elapsedRealtime());
                chroChatTime.setVisibility(View.VISIBLE);
            } else {
                chroChatTime.setVisibility(View.VISIBLE);
                // Chronometer measures from an elapsedRealtime base, so a non-zero time must be a
                // timestamp on that clock, not a wall-clock time.
                chroChatTime.setBase(time);
                chroChatTime.start();
            }
        }
    }

    private void back2ChatView(){
        if(meetingBackgroundModel != null){
            // Chat types without a case here, such as any added later, leave a tap with no effect.
            switch (meetingBackgroundModel.getVideoChatType()){
                case P2P:
                    Intent o2oChatIntent = new Intent(this,UlinkCallActivity.class);
                    // NEW_TASK is required when an activity is started from a Service context
                    // rather than from an Activity.
                    o2oChatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(o2oChatIntent);
                    break;
                case ULINK_MCU_CONF:
                    Intent chatIntent = new Intent(this, ConferenceActivity.class);
                    chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(chatIntent);
                    // Only the MCU conference case also broadcasts StopScreenSharing tagged with
                    // this package name, so returning to that conference ends screen sharing.
                    Intent stopShareScreenIntent = new Intent();
                    stopShareScreenIntent.setAction("StopScreenSharing");
                    stopShareScreenIntent.putExtra("packageName", getPackageName());
                    sendBroadcast(stopShareScreenIntent);
                    break;
                case ULINK_SFU_CONF:
                    Intent sfuMeetingChatIntent = new Intent(this, SFUMeetingActivity.class);
                    sfuMeetingChatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sfuMeetingChatIntent);
                    break;
                case SIP_P2P:
                    Intent sipOto = new Intent(this, SipCallActivity.class);
                    sipOto.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sipOto);
                    break;
                case SIP_CONF:
                    Intent sipConf = new Intent(this, SipConferenceActivity.class);
                    sipConf.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sipConf);
                    break;
            }
        }
    }
}
