/*
 * Base screen for the app's activities. Before creation it wraps the context with a locale read
 * from preferences; onCreate then sets the subclass layout, applies the watermark and screenshot
 * block, binds views, and calls initData before initView. The activity is added as an ECM
 * signaling observer in onCreate and onResume and removed in onPause and onDestroy; onRestart
 * restarts the meeting service if it is missing and logs in again when the ECM link has dropped.
 * Touch dispatch first offers events to an optional delegate that enlarges registered views' hit
 * areas, then drops a down event that follows the last one within 200 ms.
 */
package com.alvoria.phone.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import api.callback.SignalingListener;
import api.model.UpdateInfo;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.WaterMarkConfig;
import com.alvoria.phone.service.MeetingService;
import com.alvoria.phone.utils.BindEventBus;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.SystemConfigUtil;
import com.alvoria.phone.utils.TimeUtil;
import com.alvoria.phone.utils.UlinkContextWrapper;
import com.alvoria.phone.utils.UpdateUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.WaterMark;
import com.umeng.analytics.MobclickAgent;

import ecm.EcmClient;
import ecm.model.CallMessage;
import ecm.model.ConfMessage;
import ecm.model.LiveMessage;
import ecm.model.LiveOperator;
import ecm.model.LoginResponse;
import ecm.model.SubscribeMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * onCreate and onDestroy check for this annotation on the runtime class before registering with or
 * unregistering from the default EventBus.
 */
@BindEventBus
public abstract class BaseActivity extends AppCompatActivity implements SignalingListener {
    private static final String TAG = "BaseActivity";
    protected Unbinder binder;

    /**
     * Scratch buffer for the delegate root's window position, refilled by getDelegateTarget and
     * subtracted from each target's window position.
     */
    private final int[] mRootLocation = new int[2];
    private ArrayList<TouchDelegateItem> mDelegateItems;
    /**
     * Item claimed by the last down event; move, up and pointer events are routed to it until a
     * new down or a cancel replaces it.
     */
    private TouchDelegateItem mCurTouchDelegateItem;
    /**
     * Scaled touch slop in pixels, set only when an IVOSTouchDelegate is constructed, and zero
     * before that.
     */
    private int mSlop;
    /**
     * Set by the IVOSTouchDelegate constructor; getDelegateTarget reads it whenever items exist,
     * so that constructor must run before delegation is switched on.
     */
    private View mRootView;
    private boolean mDoDelegate;

    @Override
    protected void attachBaseContext(Context newBase) {
        LogUtil.d(TAG, "attachBaseContext：" + getClass().getSimpleName());
        // Chinese is the default; US English is used only when both the stored language and the
        // stored country match Locale.US, and any other pair falls back to Chinese.
        Locale locale = Locale.CHINA;
        String language = SpfUtils.getString("sp_language", "");
        String country = SpfUtils.getString("sp_country", "");
        if (language.equals(Locale.US.getLanguage()) && country.equals(Locale.US.getCountry())) {
            locale = Locale.US;
        }
        super.attachBaseContext(UlinkContextWrapper.wrap(newBase, locale));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.d(TAG, "onRestart：" + this.getClass().getSimpleName());
        // The service check runs on every restart, before the connection check.
        keepServiceAlive();
        //从后台回前台时判断ECM连接状态，已断开则重新登录
        if (EcmClient.instance().isDisconnected() && UserUtil.isRegisterUser()) {
            // Pending reconnection is stopped first, then a fresh login is made with the terminal
            // name and credentials saved in preferences.
            EcmClient.instance().forceStopReconnect();
            String ecmTermName = SpfUtils.getString("sp_ecm_terminal_name", "");
            String terminalId = SpfUtils.getString("sp_auth_user", "");
            String authPwd = SpfUtils.getString("sp_auth_pwd", "");
            LogUtil.d(TAG, "应用回到前台，但ECM已断开连接，重新登录：" + ecmTermName);
            EcmClient.instance().login(Config.getEcmUrl(), ecmTermName, terminalId, authPwd, "", UpdateUtil.getAppCode(this));
        }
    }

    /**
     * Passed to setContentView in onCreate; BaseHeadActivity overrides setContentView to nest this
     * layout inside its header layout.
     */
    public abstract int getLayoutResourceId();

    //初始化数据
    public abstract void initData();

    //初始化控件
    public abstract void initView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind so the bound views exist.
        setContentView(this.getLayoutResourceId());
        //设置水印
        WaterMarkConfig waterMarkConfig = SpfUtils.getObj("watermark_config", WaterMarkConfig.class);
        // The watermark is shown only when a config is stored, it is enabled and a user name
        // exists; its text is the name plus today's date, and Color.parseColor throws
        // IllegalArgumentException for a colour string it cannot parse.
        if (waterMarkConfig != null && waterMarkConfig.isShow() && !TextUtils.isEmpty(UserUtil.getUserName())) {
            String text = UserUtil.getUserName() + " " + TimeUtil.unixTimestamp2BeijingTime(System.currentTimeMillis(), "yyyy-MM-dd");
            WaterMark.getInstance().setText(text).setRotation(waterMarkConfig.getDegree()).setTextColor(Color.parseColor(waterMarkConfig.getColor())).setTextSize(waterMarkConfig.getFont()).show(this);
        }
        if (!SystemConfigUtil.isScreenShotEnable(this)) {
            // FLAG_SECURE stops screenshots and screen recording of this window when the system
            // config disallows them.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Binding precedes initData and initView so both can use the bound fields.
        binder = ButterKnife.bind(this);
        initData();
        initView();
        EcmClient.instance().addSignalingObserver(this);

        // The isRegistered check prevents EventBus from throwing when this instance is already
        // registered.
        if (getClass().isAnnotationPresent(BindEventBus.class) && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EcmClient.instance().addSignalingObserver(this);
        //友盟统计
        MobclickAgent.onResume(this);
    }

    /**
     * 扩大某个View的点击区域
     */
    public static void setTouchDelegate(final View view, final int expandTouchWidth) {
        // The parent must be a View. Posting defers the work until after layout, so getHitRect
        // returns real bounds in parent coordinates: a 40x40 view at (100,100) expanded by 50 gets
        // a hit rect of (50,50)-(190,190). Each call replaces the parent's single TouchDelegate,
        // so only one child per parent can be enlarged this way.
        final View parentView = (View) view.getParent();
        parentView.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                view.getHitRect(bounds);
                bounds.top -= expandTouchWidth;
                bounds.bottom += expandTouchWidth;
                bounds.left -= expandTouchWidth;
                bounds.right += expandTouchWidth;

                TouchDelegate touchDelegate = new TouchDelegate(bounds, view);
                parentView.setTouchDelegate(touchDelegate);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The delegate handler in onTouchEvent runs first; when it consumes an event, normal
        // dispatch never sees it.
        if (onTouchEvent(ev)) {
            return true;
        }
        // isFastClick runs on every down before the hook is asked, so the shared timestamp updates
        // even when a subclass disables interception; returning false drops the whole gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && isFastClick() && enableFastClickIntercept()) {
            LogUtil.d(TAG, "快速点击");
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }


    //用来判断是否点击过快
    private static long lastClickTime;
    /**
     * lastClickTime is static and so is shared across all activities: a tap in a new screen within
     * 200 ms of one in the previous screen counts as fast.
     */
    private static final int MIN_DELAY_TIME = 200;  // 两次点击间隔不能少于200ms

    /**
     * The timestamp is updated whether or not the tap is fast. For example, downs at 1000, 1150
     * and 1300 ms are 150 ms apart, so both the second and the third are fast, and steady tapping
     * keeps being blocked.
     */
    public boolean isFastClick() {
        boolean flag = true;
        long currentClickTime = System.currentTimeMillis();
        if ((currentClickTime - lastClickTime) >= MIN_DELAY_TIME) {
            flag = false;
        }
        lastClickTime = currentClickTime;
        return flag;
    }

    /**
     * Subclasses return false to let rapid taps through.
     */
    public boolean enableFastClickIntercept() {
        return true;
    }

    /**
     * Toggles the fragment. If it is not added, it is added to the container and back stack; if
     * hidden, it is shown; otherwise it is hidden. The result is true exactly when the fragment
     * ends up visible. commitAllowingStateLoss allows the commit after state is saved, at the cost
     * of the change being lost on restore.
     */
    public boolean switchFragment(Fragment targetFragment, int containerResId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!targetFragment.isAdded()) {
            transaction.add(containerResId, targetFragment);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
            return true;
        }
        if (targetFragment.isHidden()) {
            transaction.show(targetFragment).commitAllowingStateLoss();
            return true;
        } else {
            transaction.hide(targetFragment).commitAllowingStateLoss();
            return false;
        }
    }

    /**
     * 全屏显示
     */
    public static void setFullScreen(Activity activity) {
        // requestWindowFeature must be called before the content view is set, or Android throws.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = activity.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 取消全屏显示
     */
    public static void cancelFullScreen(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume so a paused activity gets no signaling callbacks.
        EcmClient.instance().removeObserver(this);
        //友盟统计
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal is repeated here as well as in onPause.
        EcmClient.instance().removeObserver(this);
        if (getClass().isAnnotationPresent(BindEventBus.class)) {
            EventBus.getDefault().unregister(this);
        }
        if (binder != null) {
            binder.unbind();
        }
        // Drops the child's listener so the destroyed activity no longer holds it.
        childKeyDownListener = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //拦截返回键
        if (LoadingProgressDialog.isDialogShowing()) return true;
        return super.onKeyDown(keyCode, event);
    }

    private void keepServiceAlive() {
        if (!isServiceRunning(this, MeetingService.class.getName())) {
            LogUtil.d(TAG, "MeetingService dead. restart!");
            Intent intent = new Intent(this, MeetingService.class);
            // From Android O a background start needs startForegroundService, and the service must
            // then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    public boolean isServiceRunning(Context mContext, String className) {
        ActivityManager myManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 100 running services are checked; from Android O this call returns only
        // the app's own services.
        List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(100);
        for (ActivityManager.RunningServiceInfo info : runningService) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds one listener; each addOnKeyDownListener call replaces the previous one.
     */
    private ChildKeyDownListener childKeyDownListener;

    public interface ChildKeyDownListener {
        boolean onKeyDown(int keyCode, KeyEvent event);
    }

    public void addOnKeyDownListener(ChildKeyDownListener listener) {
        childKeyDownListener = listener;
    }

    /**
     * Returns false when no listener is set, letting the caller handle the key itself.
     */
    public boolean onChildHandleKeyDownEvent(int keyCode, KeyEvent event) {
        if (childKeyDownListener != null) return childKeyDownListener.onKeyDown(keyCode, event);
        return false;
    }

    /**
     * 扩大指定View响应区域的管理者
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Off by default; doDelegate(true) turns it on.
        if (!mDoDelegate) {
            return false;
        }
        boolean useCenter = true;
        View tmpView = null;
        TouchDelegateItem tmpTDItem = null;
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A down event recomputes every item's bounds (update true) and claims the
                // matching item, or null when none matches.
                tmpTDItem = getDelegateTarget(x, y, true);
                mCurTouchDelegateItem = tmpTDItem;
                break;
            }
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP: {
                tmpTDItem = mCurTouchDelegateItem;
                // Once the finger leaves the slop bounds, the event is moved to (-2*slop,
                // -2*slop), for example (-16,-16) with a slop of 8, so the target sees the touch
                // outside itself and does not click.
                if (tmpTDItem != null && !tmpTDItem.slopContains(x, y)) {
                    useCenter = false;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                tmpTDItem = mCurTouchDelegateItem;
                // A cancel is still forwarded to the claimed item, but the claim is cleared.
                mCurTouchDelegateItem = null;
                break;
            }
        }

        boolean ret = false;
        if (tmpTDItem != null) {
            tmpView = tmpTDItem.viewRef.get();
            if (useCenter) {
                // The event is moved to the target's centre, so the view treats a touch anywhere
                // in the enlarged area as a hit on itself.
                event.setLocation(tmpView.getWidth() / 2f, tmpView.getHeight() / 2f);
            } else {
                event.setLocation(-2 * mSlop, -2 * mSlop);
            }
            ret = tmpView.dispatchTouchEvent(event);
        }
        return ret;
    }

    /**
     * Installs itself on the root with an empty rect, so the base TouchDelegate matches no touch;
     * it only sets the slop and root that onTouchEvent and getDelegateTarget use.
     */
    class IVOSTouchDelegate extends TouchDelegate {
        public IVOSTouchDelegate(ViewGroup root) {
            super(new Rect(), root);
            mSlop = ViewConfiguration.get(root.getContext()).getScaledTouchSlop();
            mRootView = root;
            root.setTouchDelegate(this);
        }
    }

    /**
     * 激活delegate
     */
    public void doDelegate(boolean doDelegate) {
        mDoDelegate = doDelegate;
    }

    /**
     * 添加一个view的delegate目标
     */
    public void addDelegateItem(final View targetView, int left, int top, int right, int bottom) {
        // The list is created lazily on the first registration.
        if (mDelegateItems == null) {
            mDelegateItems = new ArrayList<>();
        }
        // Registering a view again updates its margins and moves it to the end of the list. Order
        // matters, because getDelegateTarget returns the first item whose slop bounds match. The
        // four values are extra pixels added on each side.
        TouchDelegateItem item = removeDelegateItem(targetView);
        if (item != null) {
            item.appendRect.set(left, top, right, bottom);
        } else {
            item = new TouchDelegateItem(targetView, new Rect(left, top, right, bottom));
        }
        mDelegateItems.add(item);
    }

    /**
     * 移除一个view的delegate目标
     */
    public TouchDelegateItem removeDelegateItem(View targetView) {
        // Scans while pruning items whose view has been collected, and returns the removed item
        // for targetView, or null.
        final ArrayList<TouchDelegateItem> delegateItems = mDelegateItems;
        if (delegateItems != null && !delegateItems.isEmpty()) {
            int len = delegateItems.size();
            int i = 0;
            while (i < len) {
                TouchDelegateItem item = delegateItems.get(i);
                if (item.viewRef.get() == null) {
                    // 清理已被回收的view，当前位置不前进
                    delegateItems.remove(i);
                    len = delegateItems.size();
                } else {
                    if (item.viewRef.get() == targetView) {
                        return delegateItems.remove(i);
                    }
                    i++;
                }
            }
        }
        return null;
    }

    private TouchDelegateItem getDelegateTarget(int x, int y, boolean update) {
        TouchDelegateItem curTDI = mCurTouchDelegateItem;
        // Fast path: the claimed item is reused when the point lies inside its last computed click
        // bounds, without slop; it yields null if that view is not visible.
        if (curTDI != null && curTDI.contains(x, y)) {
            return curTDI.isViewVisiable() ? mCurTouchDelegateItem : null;
        }
        final ArrayList<TouchDelegateItem> delegateItems = mDelegateItems;
        if (delegateItems != null && !delegateItems.isEmpty()) {
            mRootView.getLocationInWindow(mRootLocation);
            for (TouchDelegateItem item : delegateItems) {
                if (update) {
                    item.updateClickBoundsAndSlop(mRootLocation, mSlop);
                }
                // The first item whose slop bounds contain the point decides the result; if its
                // view is invisible the search stops with null rather than trying later items.
                if (item.slopContains(x, y)) {
                    if (item.isViewVisiable()) {
                        return item;
                    }
                    return null;
                }
            }
        }
        return null;
    }

    static class TouchDelegateItem {
        WeakReference<View> viewRef;

        Rect appendRect;
        Rect clickBounds = new Rect();
        Rect slopBounds = new Rect();

        public TouchDelegateItem(View view, Rect appendRect) {
            this.viewRef = new WeakReference<>(view);
            this.appendRect = appendRect;
        }

        /**
         * Scratch buffer reused for the view's window position.
         */
        int[] location = new int[2];

        /**
         * Example: a 100x60 view at window (300,500) under a root at (0,80), with margins
         * (20,10,20,10) and a slop of 8, gets click bounds (280,410)-(420,490) and slop bounds
         * (272,402)-(428,498).
         */
        void updateClickBoundsAndSlop(int[] deltaLocation, int slop) {
            if (viewRef != null && viewRef.get() != null) {
                View view = viewRef.get();
                view.getLocationInWindow(location);
                clickBounds.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                clickBounds.offsetTo(location[0] - deltaLocation[0], location[1] - deltaLocation[1]);
                clickBounds.left -= appendRect.left;
                clickBounds.right += appendRect.right;
                clickBounds.top -= appendRect.top;
                clickBounds.bottom += appendRect.bottom;
                slopBounds.set(clickBounds);
                slopBounds.inset(-slop, -slop);
            }
        }

        boolean contains(int x, int y) {
            return viewRef != null && viewRef.get() != null && clickBounds.contains(x, y);
        }

        boolean slopContains(int x, int y) {
            return viewRef != null && viewRef.get() != null && slopBounds.contains(x, y);
        }

        /**
         * The view must still exist and be VISIBLE; INVISIBLE and GONE both fail.
         */
        boolean isViewVisiable() {
            return viewRef.get() != null && viewRef.get().getVisibility() == View.VISIBLE;
        }
    }

    /**
     * Runs on the main thread for each posted WaterMarkConfig. It only shows a watermark and never
     * hides one, and unlike onCreate it does not null-check the config.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleWaterMark(WaterMarkConfig waterMarkConfig) {
        //设置水印
        if (waterMarkConfig.isShow() && !TextUtils.isEmpty(UserUtil.getUserName())) {
            String text = UserUtil.getUserName() + " " + TimeUtil.unixTimestamp2BeijingTime(System.currentTimeMillis(), "yyyy-MM-dd");
            WaterMark.getInstance().setText(text).setRotation(waterMarkConfig.getDegree()).setTextColor(Color.parseColor(waterMarkConfig.getColor())).setTextSize(waterMarkConfig.getFont()).show(this);
        }
    }

    //====处理ECM通知====
    @Override
    public void onConnecting() {
    }

    /**
     * The signaling callbacks below are empty defaults; subclasses override only those they need.
     */
    @Override
    public void onConnectSuccess() {
    }

    @Override
    public void onConnectFailed(String reason) {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onLoginResult(LoginResponse loginResponse) {

    }

    @Override
    public void onTerminalReset() {

    }

    @Override
    public void onCallMessage(CallMessage message) {

    }

    @Override
    public void onSubscribeMessage(SubscribeMessage queueMessage) {

    }

    @Override
    public void onConfMessage(ConfMessage message) {

    }

    @Override
    public void onLiveMessage(LiveMessage message) {

    }

    @Override
    public void onLiveOperator(LiveOperator message) {

    }

    @Override
    public void onUploadLog(int seq) {

    }

    @Override
    public void onVersionMessage(UpdateInfo message) {

    }
}
