/*
 * Gives activities a shared title bar. setContentView nests the subclass layout inside a header
 * layout, and initView styles the status bar, wires the back and right buttons, and enlarges the
 * back button's touch area. The back key goes first to any child listener, and otherwise finishes
 * the activity.
 */
package com.alvoria.phone.activity;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import butterknife.BindView;

import com.alvoria.phone.R;
import com.mideto.base.log.LogManager;
import com.gyf.immersionbar.ImmersionBar;

/*封装统一Title*/
public abstract class BaseHeadActivity extends BaseActivity {
    private static final String TAG = "BaseHeadAcitvity";

    @BindView(R.id.base_tool_bar)
    ConstraintLayout toolbar;
    @BindView(R.id.base_toolbar_title)
    TextView tvTitle;
    @BindView(R.id.base_nav_right)
    TextView tvTitleRight;
    @BindView(R.id.base_nav_back)
    ImageView tvTitleBack;
    @BindView(R.id.view_split_line)
    View splitLine;

    @Override
    public void setContentView(int layoutResID) {
        // Called from BaseActivity.onCreate. The subclass layout is inflated into base_content, so
        // the later ButterKnife binding finds both the header views and the subclass views.
        super.setContentView(R.layout.activity_base_head);
        View content = findViewById(R.id.base_content);
        ViewGroup.inflate(this, layoutResID, (ViewGroup) content);
    }

    @Override
    public void initView() {
        // Subclasses that override initView must call super, or the header buttons get no
        // listeners.
        ImmersionBar.with(this).titleBar(toolbar)
                .statusBarDarkFont(true)
                .init();

        initBaseView();
        // Adds 50 pixels on every side of the back button through its parent's TouchDelegate.
        setTouchDelegate(tvTitleBack,50);
    }

    private void initBaseView() {
        tvTitleBack.setOnClickListener(view -> onBackClick());
        tvTitleRight.setOnClickListener(view -> onRightClick());
    }

    protected void onRightClick() {
        LogManager.d(TAG, "onRightClick: 点击标题右边");
    }

    protected void onBackClick() {
        back();
    }

    private void back() {
        BaseHeadActivity.this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When a child listener consumes the back key, the activity is not finished.
            if (onChildHandleKeyDownEvent(keyCode, event)) return true;
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setTitle(String text) {
        // Only the title is null-checked; the other setters assume the views are already bound,
        // which happens in onCreate.
        if (text != null && tvTitle != null) {
            tvTitle.setText(text);
        }
    }

    public void setTitleRight(String text) {
        if (text != null) {
            tvTitleRight.setText(text);
            // Text mode lets the button wrap its text and clears any icon background, while
            // drawable mode clears the text instead.
            tvTitleRight.getLayoutParams().width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            tvTitleRight.setBackgroundResource(R.color.transparent);
        }
    }

    public void setTitleRight(Drawable drawable) {
        if (drawable != null) {
            tvTitleRight.setBackground(drawable);
            tvTitleRight.setText("");
        }
    }

    public void setTitleRight(int resId) {
        // Both branches load the same drawable; a null result is ignored by the Drawable overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTitleRight(ContextCompat.getDrawable(this, resId));
        } else {
            setTitleRight(ResourcesCompat.getDrawable(getResources(), resId, getTheme()));
        }
    }

    public void hideHeader() {
        toolbar.setVisibility(View.GONE);
    }

    public void showHeader() {
        toolbar.setVisibility(View.VISIBLE);
    }

    public void hideLeft() {
        tvTitleBack.setVisibility(View.GONE);
    }

    public void showLeft() {
        tvTitleBack.setVisibility(View.VISIBLE);
    }

    public void hideRight() {
        tvTitleRight.setVisibility(View.GONE);
    }

    public void showRight() {
        tvTitleRight.setVisibility(View.VISIBLE);
    }

    public void hideSpliteLine(){
        splitLine.setVisibility(View.GONE);
    }
}
