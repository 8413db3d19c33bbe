/*
 * Couples an activity's soft keyboard with an emotion panel in the same window so that the two
 * swap in one spot. A caller gets an instance from with(activity), binds views through the fluent
 * setters, then calls build(). setEmotionView and bindToEditText must come before build, because
 * initView and hideSoftInput dereference those views without null checks. Keyboard state arrives
 * through SoftKeyBoardListener callbacks, which record the keyboard height, and the panel is sized
 * to that height. On each swap the content view is locked to its current pixel height and released
 * about 200 ms later, and every registered OnKeyboardListener is told about each change.
 */
package com.alvoria.phone.view.emotionkeyboard.emotionkeyboardview;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import cm.rtc.FastPermissions;

import com.alvoria.phone.R;
import com.alvoria.phone.utils.SoftKeyBoardListener;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.view.emotionkeyboard.adapter.HorizontalRecyclerviewAdapter;
import com.alvoria.phone.view.emotionkeyboard.adapter.NoHorizontalScrollerVPAdapter;
import com.alvoria.phone.view.emotionkeyboard.fragment.EmotiomComplateFragment;
import com.alvoria.phone.view.emotionkeyboard.fragment.FragmentFactory;
import com.alvoria.phone.view.emotionkeyboard.model.ImageModel;
import com.alvoria.phone.view.emotionkeyboard.utils.GlobalOnItemClickManagerUtils;
import com.bumptech.glide.Glide;
import com.mideto.base.log.LogManager;
import com.gyf.immersionbar.ImmersionBar;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISListConfig;
import com.yuyh.library.imgsel.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class EmotionKeyboard {
    private static final String TAG = EmotionKeyboard.class.getSimpleName();
    private static final int REQ_CODE_FILE_CHOOSER = 0;
    private static final String SHARE_PREFERENCE_NAME = "EmotionKeyboard";
    private static final String SHARE_PREFERENCE_SOFT_INPUT_HEIGHT = "soft_input_height";
    private AppCompatActivity mActivity;
    private InputMethodManager mInputManager;// 软件盘管理类
    private SharedPreferences sp;
    private View mContentView;//内容布局view,即除了表情布局或者软件盘布局以外的布局，用于固定bar的高度，防止跳闪
    private EmotionLayout mEmotionLayout;//表情布局
    private EditText mEditText;
    private ImageView mEmotionButton;//表情按钮
    private ImageView mImageButton;  //图片按钮
    /**
     * Changed only by the SoftKeyBoardListener callbacks, so it still holds the old value until
     * the system reports a show or hide.
     */
    private boolean isKeyboardShow;
    private boolean mNeedCamera;
    /**
     * Last keyboard height reported to this instance; it stays 0 until the first show callback.
     */
    private int mKeyboardHeight;
    private List<Fragment> fragments = new ArrayList<>();
    private HorizontalRecyclerviewAdapter emotionSelectorAdapter;
    /**
     * Index of the selected tab in the selector row; SpfUtils holds a copy under
     * CURRENT_POSITION_FLAG that the click handler reads back.
     */
    private int currentPosition = 0;//记录当前表情位置
    private static final String CURRENT_POSITION_FLAG = "CURRENT_POSITION_FLAG";
    private static final int REQUEST_CODE_STORAGE = 1;
    private final String permissions = Manifest.permission.READ_EXTERNAL_STORAGE;
    //图片选择器最多可选张数
    private final int maxImageSelectCount = 1;
    /**
     * When set, the image chooser is launched from this fragment instead of the activity, so the
     * fragment receives the result.
     */
    private Fragment mFragment;
    /**
     * Listeners are called in the order they were added.
     */
    private List<OnKeyboardListener> mListeners = new ArrayList<>();

    private EmotionKeyboard() {
        //避免被外部实例化
    }

    public static EmotionKeyboard with(AppCompatActivity activity) {
        // The private constructor means this factory is the only way to get an instance.
        EmotionKeyboard emotionInputDetector = new EmotionKeyboard();
        emotionInputDetector.mActivity = activity;
        emotionInputDetector.mInputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        emotionInputDetector.sp = activity.getSharedPreferences(SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE);
        return emotionInputDetector;
    }

    /**
     * 绑定键盘状态回调，记录软件盘高度以及软件盘的显示与隐藏情况
     */
    private void bindKeyboardListener() {

        // The height is saved both in the field and in preferences, so a later instance can size
        // the panel before its own keyboard has opened.
        SoftKeyBoardListener.setListener(mActivity, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                mKeyboardHeight = height;
                sp.edit().putInt(SHARE_PREFERENCE_SOFT_INPUT_HEIGHT, height).apply();
                isKeyboardShow = true;
                if (mEmotionButton != null) {
                    mEmotionButton.setSelected(false);
                    mEmotionButton.setVisibility(View.VISIBLE);
                }
                if (mImageButton != null)
                    mImageButton.setVisibility(View.VISIBLE);

                for (OnKeyboardListener listener : mListeners) {
                    listener.onKeyboardShow(height, true, isEmotionKeyboardShown());
                }
            }

            @Override
            public void keyBoardHide() {
                // The buttons are hidden only when the panel is not visible either, so they stay
                // when the keyboard closed to make room for the panel.
                isKeyboardShow = false;
                if (mEmotionButton != null) {
                    mEmotionButton.setSelected(true);
                    //表情布局未显示时按钮隐藏
                    if (!isEmotionKeyboardShown()) {
                        mEmotionButton.setVisibility(View.GONE);
                    }
                }
                if (mImageButton != null) {
                    //表情布局未显示时按钮隐藏
                    if (!isEmotionKeyboardShown()) {
                        mImageButton.setVisibility(View.GONE);
                    }
                }
                for (OnKeyboardListener listener : mListeners) {
                    // The first argument is always true because the keyboard itself has just
                    // closed; the second is true when the panel is not visible either.
                    listener.onKeyboardHide(true, !isEmotionKeyboardShown());
                }
            }
        });
    }

    /**
     * 绑定内容布局view
     *
     * @return EmotionKeyboard
     */
    public EmotionKeyboard bindToContent(View contentView) {
        mContentView = contentView;
        return this;
    }

    /**
     * 绑定编辑框view
     *
     * @return EmotionKeyboard
     */
    public EmotionKeyboard bindToEditText(EditText editText) {
        mEditText = editText;
        mEditText.requestFocus();
        // On ACTION_UP while the panel is visible, the panel is swapped for the keyboard.
        // Returning false lets the EditText still handle the touch for focus and the cursor.
        mEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && isEmotionKeyboardShown()) {
                    LogUtils.d(TAG, "\u89e6\u6478\u8f93\u5165\u6846\uff0c\u663e\u793a\u952e\u76d8");
                    lockContentHeight();//显示软件盘时，锁定内容高度，防止跳闪。
                    hideEmotionLayout(true);//显示软件盘
                    //软件盘显示后，释放内容高度
                    mEditText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            unlockContentHeightDelayed();
                        }
                    }, 200L);
                }
                return false;
            }
        });

        return this;
    }

    /**
     * 绑定表情按钮
     *
     * @param emotionButton
     * @return
     */
    public EmotionKeyboard bindToEmotionButton(ImageView emotionButton) {
        mEmotionButton = emotionButton;
        // There are three cases. If the panel is visible, switch back to the keyboard. If the
        // keyboard is up, swap in the panel with the height locked. If neither is visible, open
        // the panel without locking, since there is nothing to swap.
        mEmotionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isEmotionKeyboardShown()) {
                    lockContentHeight();//显示软件盘时，锁定内容高度，防止跳闪。
                    hideEmotionLayout(true);//隐藏表情布局并显示软件盘
                    unlockContentHeightDelayed();//软件盘显示后，释放内容高度
                } else {
                    if (isSoftInputShown()) {
                        lockContentHeight();
                        showEmotionLayout();
                        unlockContentHeightDelayed();//隐藏软件盘后，释放内容高度
                    } else {
                        showEmotionLayout();
                    }
                }
            }
        });
        return this;
    }

    /**
     * 绑定图片按钮
     *
     * @param imageButton 图片按钮
     * @return
     */
    public EmotionKeyboard bindToImageButton(ImageView imageButton) {
        mImageButton = imageButton;
        // Sets up ISNav with a Glide-backed image loader so the chooser can show thumbnails.
        ISNav.getInstance().init(new ImageLoader() {
            @Override
            public void displayImage(Context context, String path, ImageView imageView) {
                Glide.with(context).load(path).into(imageView);
            }
        });
        mImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click builds a new FastPermissions request for storage read. The chooser
                // opens only when everything was granted and the request code matches
                // REQUEST_CODE_STORAGE.
                FastPermissions fastPermissions = new FastPermissions(mActivity);
                fastPermissions.need(permissions).subscribe(new FastPermissions.Subscribe() {
                    @Override
                    public void onResult(int requestCode, boolean allGranted, String[] noPermissions) {
                        if (allGranted && requestCode == REQUEST_CODE_STORAGE) {//表示权限授权成功
                            openImageChooserActivity();
                        }
                    }
                }).showDialog(true).request(REQUEST_CODE_STORAGE);
            }
        });
        return this;
    }

    /**
     * 绑定表情布局
     *
     * @param emotionView 表情view
     * @return EmotionKeyboard
     */
    public EmotionKeyboard setEmotionView(EmotionLayout emotionView) {
        mEmotionLayout = emotionView;
        return this;
    }

    public EmotionKeyboard build() {
        LogManager.d(TAG, "\u624b\u673a\u5bfc\u822a\u680f\u9ad8\u5ea6\uff1a" + ImmersionBar.getNavigationBarHeight(mActivity));
        // initView fills the pager and the selector row; after that, mEditText is handed to
        // GlobalOnItemClickManagerUtils and the keyboard callbacks are bound.
        initView();
        GlobalOnItemClickManagerUtils.getInstance(mActivity).attachToEditText(mEditText);
        bindKeyboardListener();
        //窗口随软件盘调整大小，初始隐藏软件盘
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        hideSoftInput();//初始化隐藏软件盘
        return this;
    }

    /**
     * 初始化操作
     */
    protected void initView() {
        RecyclerView recyclerView = mEmotionLayout.getEmotionSelector();
        ViewPager2 viewPager2 = mEmotionLayout.getEmotionPager();
        replaceFragment(viewPager2);//替换fragment
        List<ImageModel> modelList = new ArrayList<>();
        // Builds one selector entry per fragment: the first gets the emoji icon and starts
        // selected, and later ones get the plus icon and an index suffix. After one
        // replaceFragment call this is a single selected entry.
        for (int i = 0; i < fragments.size(); i++) {
            if (i == 0) {
                ImageModel model = new ImageModel();
                model.icon = mActivity.getResources().getDrawable(R.drawable.ic_emoji);
                model.flag = "\u7ecf\u5178\u7b11\u8138";
                model.isSelected = true;
                modelList.add(model);
            } else {
                ImageModel model = new ImageModel();
                model.icon = mActivity.getResources().getDrawable(R.drawable.ic_plus);
                model.flag = "\u5176\u4ed6\u7b11\u8138" + i;
                model.isSelected = false;
                modelList.add(model);
            }
        }

        //记录当前的位置
        currentPosition = 0;
        // Saves 0 so that the first click has a previous selection to clear.
        SpfUtils.putInt(CURRENT_POSITION_FLAG, currentPosition);
        emotionSelectorAdapter = new HorizontalRecyclerviewAdapter(mActivity, modelList);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(emotionSelectorAdapter);
        recyclerView.setLayoutManager(new GridLayoutManager(mActivity, 1, GridLayoutManager.HORIZONTAL, false));
        //绑定点击事件,只绑定了点击事件
        emotionSelectorAdapter.setOnClickItemListener(new HorizontalRecyclerviewAdapter.OnClickItemListener() {
            @Override
            public void onItemClick(View view, int pos, List<ImageModel> models) {
                // Example: with tab 0 selected, a tap on tab 2 clears model 0 and selects model 2,
                // redraws both rows and jumps the pager to page 2 without animation.
                int mPosition = SpfUtils.getInt(CURRENT_POSITION_FLAG, 0);//上次选中的
                models.get(mPosition).isSelected = false;
                currentPosition = pos;//每次点击的时候，更新当前值
                models.get(currentPosition).isSelected = true;
                SpfUtils.putInt(CURRENT_POSITION_FLAG, currentPosition);
                emotionSelectorAdapter.notifyItemChanged(mPosition);
                emotionSelectorAdapter.notifyItemChanged(currentPosition);
                viewPager2.setCurrentItem(pos, false);
            }

            @Override
            public void onItemLongClick(View view, int pos, List<ImageModel> models) {

            }
        });

    }

    private void replaceFragment(ViewPager2 viewPager) {
        //装载fragment添加到viewpager的过程
        EmotiomComplateFragment fragment = (EmotiomComplateFragment) FragmentFactory.getSingleFactoryInstance().getFragment(1);
        // The fragment from the factory's getFragment(1) is cast directly, so any other type there
        // throws ClassCastException. The pager adapter then uses the activity's fragment manager
        // and lifecycle, and swiping is disabled so pages change only through the selector.
        fragments.add(fragment);
        //给viewpager 设置adapter
        viewPager.setAdapter(new NoHorizontalScrollerVPAdapter(mActivity.getSupportFragmentManager(), mActivity.getLifecycle(), fragments));
        //注意此处viewpager禁止滑动
        viewPager.setUserInputEnabled(false);
    }

    /**
     * 点击返回键时先隐藏表情布局
     *
     * @return true则消费了back 否则没有消费
     */
    public boolean interceptBackPress() {
        // Only while the panel is visible does this close it (without opening the keyboard), hide
        // both buttons and return true, telling the caller to skip its default back action.
        if (isEmotionKeyboardShown()) {
            hideEmotionLayout(false);
            if (mEmotionButton != null) {
                mEmotionButton.setVisibility(View.GONE);
            }
            if (mImageButton != null) {
                mImageButton.setVisibility(View.GONE);
            }
            return true;
        }
        return false;
    }

    /**
     * 隐藏所有
     */
    public void hideAllSoftInput() {
        // Hides the buttons, the panel and then the keyboard; hideEmotionLayout does nothing if
        // the panel is already gone.
        if (mEmotionButton != null) {
            mEmotionButton.setVisibility(View.GONE);
        }
        if (mImageButton != null) {
            mImageButton.setVisibility(View.GONE);
        }
        hideEmotionLayout(false);
        hideSoftInput();
    }


    /**
     * 显示表情布局
     */
    private void showEmotionLayout() {
        // The panel takes the keyboard's height, so it covers the same space the keyboard used.
        int softInputHeight = getKeyBoardHeight();

        hideSoftInput();
        mEmotionLayout.getLayoutParams().height = softInputHeight;
        mEmotionLayout.setVisibility(View.VISIBLE);
        LogUtils.d(TAG, "\u663e\u793a\u8868\u60c5\uff1a" + softInputHeight);
        for (OnKeyboardListener listener : mListeners) {
            // The second argument reads the cached flag, which changes only when the hide callback
            // arrives.
            listener.onKeyboardShow(softInputHeight, isSoftInputShown(), true);
        }
    }

    /**
     * 隐藏表情布局
     *
     * @param showSoftInput 是否显示软件盘
     */
    private void hideEmotionLayout(boolean showSoftInput) {
        // Does nothing unless the panel is visible, so listeners never get a hide for a panel that
        // was already closed.
        if (isEmotionKeyboardShown()) {
            LogUtils.d(TAG, "\u9690\u85cf\u8868\u60c5");
            mEmotionLayout.setVisibility(View.GONE);
            if (showSoftInput) {
                LogUtils.d(TAG, "\u663e\u793a\u952e\u76d8");
                showSoftInput();
            }
            for (OnKeyboardListener listener : mListeners) {
                // After GONE is set the panel is not shown, so the second argument is always true
                // here. The first is true only when no keyboard was requested and the cached flag
                // says it is down.
                listener.onKeyboardHide(!showSoftInput && !isSoftInputShown(), !isEmotionKeyboardShown());
            }
        }
    }

    /**
     * 锁定内容高度，防止跳闪
     */
    private void lockContentHeight() {
        // The content view must sit in a LinearLayout, or this cast throws. The height is fixed at
        // the current pixels with weight 0; for example, content 1200 px tall gets height 1200, so
        // changes below it do not resize it.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
        params.height = mContentView.getHeight();
        params.weight = 0.0F;
        LogUtils.d(TAG, "\u9501\u5b9a\u5185\u5bb9\u9ad8\u5ea6: " + params.height);
    }

    /**
     * 释放被锁定的内容高度
     */
    private void unlockContentHeightDelayed() {
        LogUtils.d(TAG, "\u91ca\u653e\u88ab\u9501\u5b9a\u7684\u5185\u5bb9\u9ad8\u5ea6");
        // Posted on the EditText so it runs on the UI thread 200 ms later and gives weight back
        // control; the height set by the lock is left in place.
        mEditText.postDelayed(new Runnable() {

            @Override
            public void run() {
                ((LinearLayout.LayoutParams) mContentView.getLayoutParams()).weight = 1.0F;
            }
        }, 200L);
    }

    /**
     * 编辑框获取焦点，并显示软件盘
     */
    private void showSoftInput() {
        // Focus is taken first. The show request is posted so it runs after the current message,
        // once the EditText can accept input.
        mEditText.requestFocus();
        mEditText.post(new Runnable() {
            @Override
            public void run() {
                mInputManager.showSoftInput(mEditText, 0);
            }
        });

    }


    /**
     * 隐藏软件盘
     */
    private void hideSoftInput() {
        LogUtils.d(TAG, "\u9690\u85cf\u952e\u76d8");
        // The window token is taken from the EditText, so the call acts on the window that holds
        // it.
        mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }


    /**
     * 是否显示软件盘
     */
    private boolean isSoftInputShown() {
        return isKeyboardShow;
    }

    /**
     * 是否是表情布局显示状态
     */
    public boolean isEmotionKeyboardShown() {
        // isShown is false unless the panel and all of its ancestors are visible and attached, so
        // a hidden screen also reads as no panel.
        return mEmotionLayout.isShown();
    }


    /**
     * Uses the live height when it is positive, otherwise the saved preference, otherwise 787. For
     * example, tapping the emotion button before the keyboard has ever opened gives a 787 px
     * panel.
     */
    public int getKeyBoardHeight() {
        int softInputHeight = mKeyboardHeight;
        if (softInputHeight <= 0) {
            softInputHeight = sp.getInt(SHARE_PREFERENCE_SOFT_INPUT_HEIGHT, 787);
        }
        return softInputHeight;
    }

    private void openImageChooserActivity() {
        // The chooser allows up to maxImageSelectCount images and shows the camera entry only if
        // needCamera(true) was set. The result goes to the onActivityResult of the component that
        // launched it, under REQ_CODE_FILE_CHOOSER.
        ISListConfig config = new ISListConfig.Builder()
                .multiSelect(true)
                .rememberSelected(false)
                .btnBgColor(Color.WHITE)
                .btnTextColor(Color.BLACK)
                .statusBarColor(mActivity.getResources().getColor(R.color.colorPrimary))
                .backResId(R.drawable.ic_back_white)
                .title("\u56fe\u7247")
                .titleColor(Color.WHITE)
                .titleBgColor(mActivity.getResources().getColor(R.color.colorPrimary))
                .needCamera(mNeedCamera)
                .maxNum(maxImageSelectCount)
                .build();
        // 打开选择
        ISNav.getInstance().toListActivity(mFragment == null ? mActivity : mFragment, config, REQ_CODE_FILE_CHOOSER);
    }

    public EmotionKeyboard registerImageResultCalled(Fragment fragment) {
        this.mFragment = fragment;
        return this;
    }

    /**
     * Adding the same listener twice makes it fire twice; removeKeyboardListener removes only the
     * first copy.
     */
    public EmotionKeyboard addKeyboardListener(OnKeyboardListener listener) {
        mListeners.add(listener);
        return this;
    }

    public EmotionKeyboard removeKeyboardListener(OnKeyboardListener listener) {
        mListeners.remove(listener);
        return this;
    }

    /**
     * This is read each time the chooser opens, so it may be changed after build.
     */
    public EmotionKeyboard needCamera(boolean needCamera) {
        mNeedCamera = needCamera;
        return this;
    }

    /**
     * On show, the height is in pixels and the two flags tell which surface is up. On hide, each
     * flag is true when that surface is now down.
     */
    public interface OnKeyboardListener {
        void onKeyboardShow(int keyboardHeight, boolean isSoftInputShown, boolean isEmotionLayoutShown);

        void onKeyboardHide(boolean isSoftInputHidden, boolean isEmotionLayoutHidden);
    }
}
