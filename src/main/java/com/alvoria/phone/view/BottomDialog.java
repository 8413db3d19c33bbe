/*
 * Bottom-anchored dialog that inflates a caller-given layout and turns every TextView in it into a
 * clickable item reporting the view and its String tag to a single ItemClickListener. The
 * constructor does all setup: inflation, listener wiring, width and bottom margin, bottom gravity
 * and animation, and a secure window when SystemConfigUtil disallows screenshots. fitWindows
 * re-applies the sizing from the current display metrics and scrolls a ScrollView root to its end.
 * showItem and changeItemText edit items by id after construction.
 */
package com.alvoria.phone.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import com.alvoria.phone.R;
import api.util.DensityUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.SystemConfigUtil;

import java.util.ArrayDeque;
import java.util.Deque;

public class BottomDialog extends Dialog implements View.OnClickListener {
    private View view;

    public BottomDialog(@NonNull Context context, int layoutId) {
        super(context, R.style.CustomDialog);
        initLayout(layoutId);
    }

    private void initLayout(int layoutId) {
        // Inflated with a null root, so the view gets its layout params from setContentView; the
        // MarginLayoutParams cast below depends on that call having run first.
        view = LayoutInflater.from(getContext()).inflate(layoutId, null);
        view.setClipToOutline(true);
        setContentView(view);

        //遍历设置点击监听器
        Deque<View> deque = new ArrayDeque<>();
        // Iterative depth-first walk using the deque as a stack; children are pushed last-to-first
        // so they are popped in layout order, e.g. children A, B push B then A and A is visited
        // first.
        deque.addLast(view);
        while (!deque.isEmpty()) {
            View v = deque.getLast();
            deque.pollLast();
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = vg.getChildCount() - 1; i >= 0; i--) {
                    deque.addLast(vg.getChildAt(i));
                }
            } else if (v instanceof TextView) {
                v.setOnClickListener(this);
                LogUtil.i("visitView", v.toString());
            }
        }

        //layout控制
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        //宽度为屏幕宽度减去两侧边距
        lp.width = getContext().getResources().getDisplayMetrics().widthPixels - DensityUtil.dp2px(getContext(), 16.0F);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.bottomMargin = DensityUtil.dp2px(getContext(), 8.0F);
        view.setLayoutParams(lp);

        //dialog控制
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.BOTTOM);
            getWindow().setWindowAnimations(R.style.BottomDialogAnimation);
            // FLAG_SECURE keeps this window out of screenshots and screen recordings while
            // screenshots are disabled.
            if(!SystemConfigUtil.isScreenShotEnable(getContext())){
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Repeats the initLayout sizing with current display metrics.
     */
    public void fitWindows() {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.width = getContext().getResources().getDisplayMetrics().widthPixels - DensityUtil.dp2px(getContext(), 16.0F);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.bottomMargin = DensityUtil.dp2px(getContext(), 8.0F);
        view.setLayoutParams(lp);
        scrollViewBottom();
    }
    private void scrollViewBottom() {
        if (view instanceof ScrollView) {
            // Runs one second later on the view's message queue, and only when the root view
            // itself is a ScrollView.
            view.postDelayed(() -> {
                ScrollView scrollView = (ScrollView) view;
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }, 1000);

        }
    }

    public void showItem(@IdRes int id, boolean show) {
        View v = view.findViewById(id);
        // An unknown id is ignored; GONE also removes the item's space from the layout.
        if (v != null) v.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The int is a string resource id; views that are not TextViews are left unchanged.
     */
    public void changeItemText(@IdRes int id, int text) {
        View v = view.findViewById(id);
        if (v instanceof TextView) ((TextView) v).setText(text);
    }

    public void changeItemText(@IdRes int id, String text) {
        View v = view.findViewById(id);
        if (v instanceof TextView) ((TextView) v).setText(text);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Items are told apart by their String tag; any other or missing tag is reported as
            // "", and clicks are dropped while no listener is set.
            listener.onItemClick(v, v.getTag() instanceof String ? (String) v.getTag() : "");
        }
    }

    private ItemClickListener listener;

    public interface ItemClickListener {
        void onItemClick(View view, String tag);
    }
}
