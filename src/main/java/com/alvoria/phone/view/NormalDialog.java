/*
 * Shows a centered confirm dialog. Chained setters gather its title, body, button labels,
 * visibility and width. onCreate binds the views, fills the body, wires the buttons and then calls
 * the create listener, so most setters only take effect if they are called before the first show.
 * show secures the window and caps its width at three fifths of the shorter screen side. It widens
 * the window again when a plain-text body is too wide to fit. Neither button dismisses the dialog;
 * the listeners must do that.
 */
package com.alvoria.phone.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvoria.phone.R;
import api.util.DensityUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.SystemConfigUtil;

public class NormalDialog extends Dialog {

    private onYesOnclickListener yesOnclickListener;
    private onNoOnclickListener noOnclickListener;
    private TextView tvNo;
    private TextView tvYes;
    private TextView tvTitle;
    private FrameLayout flContent;
    private View divide;
    private String yesStr, noStr;//左右自定义显示内容
    private String titleStr;//标题自定义显示内容
    private View contentView;
    private String contentStr;
    private OnCreateListener onCreateListener;
    /**
     * Zero means no layout resource; any nonzero id takes priority over a supplied view or text
     * body in initData.
     */
    private int contentId = 0;
    private boolean noButtonHide = false;
    /**
     * This is read on every show, so changing it affects the next show even after the dialog has
     * been created.
     */
    private boolean limitWidth = true; //强制dialog宽度限制

    private boolean titleHide = false;

    public NormalDialog(Context context) {
        super(context, R.style.CustomDialog);
        // The layout is set here rather than in onCreate so that findViewById, as used by
        // hideBottomButton, already works before the dialog is shown.
        setContentView(R.layout.dialog_normal);
    }

    public NormalDialog setNoOnclickListener(String str, onNoOnclickListener onNoOnclickListener) {
        // A null label keeps any earlier label or the layout's default. The listener is always
        // replaced, so passing null for it clears it.
        if (str != null) {
            noStr = str;
        }
        this.noOnclickListener = onNoOnclickListener;
        return this;
    }

    public NormalDialog setDialogCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    public NormalDialog setYesOnclickListener(String str, onYesOnclickListener yesOnclickListener) {
        if (str != null) {
            yesStr = str;
        }
        this.yesOnclickListener = yesOnclickListener;
        return this;
    }

    public NormalDialog setOnDialogDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        setOnDismissListener(onDismissListener);
        return this;
    }

    public NormalDialog setOnCreateListener(OnCreateListener onCreateListener) {
        this.onCreateListener = onCreateListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initData fills the flContent that initView finds, and the create
        // listener must see that content.
        super.onCreate(savedInstanceState);
        initView();
        initData();
        initEvent();
        if (onCreateListener != null) {
            View view = null;
            if (flContent.getChildCount() > 0) {
                view = flContent.getChildAt(0);
            }
            onCreateListener.onCreate(view, NormalDialog.this);
        }
    }

    private void initEvent() {
        tvYes.setOnClickListener(view -> {
            if (yesOnclickListener != null) {
                // getChildAt(0) gives the body view, or null when there is none; the dialog stays
                // open unless the listener dismisses it.
                yesOnclickListener.onYesClick(flContent.getChildAt(0), NormalDialog.this);
            }
        });

        tvNo.setOnClickListener(view -> {
            if (noOnclickListener != null) {
                noOnclickListener.onNoClick(flContent.getChildAt(0), NormalDialog.this);
            }
        });
    }

    private void initData() {
        //如果用户自定了title和message
        if (titleStr != null) {
            tvTitle.setText(titleStr);
        }
        // The body is chosen in priority order: layout id, then a supplied view, then text; only
        // the first one present is added.
        if (contentId != 0) {
            // Inflating against flContent with attach set to false parses the layout's own params,
            // but the explicit params below replace them with full width and wrapped height.
            contentView = LayoutInflater.from(getContext()).inflate(contentId, flContent, false);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            flContent.addView(contentView, params);
        } else if (contentView != null) {
            flContent.addView(contentView);
        } else if (!TextUtils.isEmpty(contentStr)) {
            flContent.removeAllViews();
            TextView textView = new TextView(getContext());
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textView.setTextColor(Color.BLACK);
            textView.setText(contentStr);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.sp_15));
            // Measuring with UNSPECIFIED records the text's unwrapped width, which
            // autoAdapteTextWidth later compares with the window width.
            textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            int margin = getContext().getResources().getDimensionPixelSize(R.dimen.dp_15);
            params.setMargins(margin, margin, margin, margin);
            params.gravity = Gravity.CENTER;
            flContent.addView(textView, params);
        }
        //如果用户自定了左右按钮
        if (yesStr != null) {
            tvYes.setText(yesStr);
        }
        if (noStr != null) {
            tvNo.setText(noStr);
        }
    }

    /**
     * 当TextView的宽大于dialog的宽时，取消宽度限制
     */
    private void autoAdapteTextWidth(View view) {
        Window window = getWindow();
        // Example: a window width of 648 and a dp2px(20) of 60 give a 588-pixel limit, so a
        // 700-pixel text switches the window to WRAP_CONTENT.
        if (window != null && view.getMeasuredWidth() > (window.getAttributes().width - DensityUtil.dp2px(getContext(), 20))) {
            WindowManager.LayoutParams attr = window.getAttributes();
            attr.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(attr);
        }
    }

    //初始化控件
    private void initView() {
        tvYes = findViewById(R.id.tv_dialog_yes);
        tvNo = findViewById(R.id.tv_dialog_no);
        tvTitle = findViewById(R.id.tv_dialog_title);
        flContent = findViewById(R.id.fl_dialog_content);
        divide = findViewById(R.id.divide);
        // These flags are read only here, so titleHide and noButtonHide must be set before the
        // first show; the divider is hidden together with the No button.
        tvTitle.setVisibility(titleHide ? View.GONE : View.VISIBLE);
        tvNo.setVisibility(noButtonHide ? View.GONE : View.VISIBLE);
        divide.setVisibility(noButtonHide ? View.GONE : View.VISIBLE);
    }

    /**
     * 标题显示
     */
    public NormalDialog setTitle(String str) {
        this.titleStr = str;
        return this;
    }

    /**
     * 内容显示
     */
    public NormalDialog setContent(View contentView) {
        this.contentView = contentView;
        return this;
    }

    /**
     * 内容显示
     */
    public NormalDialog setContent(String content) {
        this.contentStr = content;
        return this;
    }

    /**
     * 内容显示，自定义视图
     */
    public NormalDialog setContent(int layoutId) {
        this.contentId = layoutId;
        return this;
    }


    public NormalDialog noButtonHide(boolean isHide) {
        this.noButtonHide = isHide;
        return this;
    }

    public NormalDialog titleHide(boolean isHide) {
        this.titleHide = isHide;
        return this;
    }

    /**
     * 隐藏按钮所在的布局
     */
    public void hideBottomButton() {
        // This works at any time, because the content view exists from the constructor onward.
        View llBottom = findViewById(R.id.ll_dialog_bottom);
        if (llBottom != null) {
            llBottom.setVisibility(View.GONE);
        }
    }

    /**
     * 是否限制宽度，默认限制
     */
    public NormalDialog setLimitWidth(boolean limitWidth) {
        this.limitWidth = limitWidth;
        return this;
    }

    @Override
    public Bundle onSaveInstanceState() {
        LogUtil.d("NormalDialog", "onSaveInstanceState");
        return super.onSaveInstanceState();
    }


    @Override
    public void show() {
        // super.show() comes first because on the first call it runs onCreate, and only then do
        // the body views and window attributes exist.
        super.show();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        Point point = new Point();
        d.getSize(point);
        Window win = getWindow();
        if (win != null) {
            if (!SystemConfigUtil.isScreenShotEnable(getContext())) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            win.setWindowAnimations(R.style.normalDialogWindowAnim);
            if (limitWidth) {
                WindowManager.LayoutParams params = win.getAttributes();
                // Using the shorter side gives the same width in portrait and landscape; a 1080 by
                // 2340 display gives 1080 * 3 / 5 = 648 pixels.
                params.width = Math.min(point.x, point.y) * 3 / 5;
                win.setAttributes(params);
            }
            // Only a text body gets the width check, and it runs after the cap so that the
            // comparison uses the capped width.
            if (!TextUtils.isEmpty(contentStr)) {
                if (flContent.getChildAt(0) != null)
                    autoAdapteTextWidth(flContent.getChildAt(0));
            }
        }
    }

    public interface onYesOnclickListener {
        void onYesClick(View contentView, Dialog dialog);
    }

    public interface onNoOnclickListener {
        void onNoClick(View contentView, Dialog dialog);
    }

    public interface OnCreateListener {
        void onCreate(View contentView, Dialog dialog);
    }

}
