/*
 * Builds a bottom-anchored dialog with one tappable row for each entry of a key-to-label map. The
 * constructor builds everything and reads the map only once. A tap passes the row and its key to
 * the listener, then closes the dialog. fitWindows reapplies the sizing and scrolls a ScrollView
 * root to its end.
 */
package com.alvoria.phone.view;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.alvoria.phone.R;
import api.util.DensityUtil;
import com.alvoria.phone.utils.SystemConfigUtil;

import java.util.Map;

public class MultiItemBottomDialog extends Dialog implements View.OnClickListener {
    private ViewGroup view;
    private ItemClickListener listener;

    public MultiItemBottomDialog(Context context, Map<String, String> dataMap) {
        super(context, R.style.CustomDialog);
        initLayout(dataMap);
    }

    private void initLayout(Map<String, String> list) {
        view = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.layout_multi_item_bottom_dialog, null);
        setContentView(view);
        // Rows follow the map's own key iteration order, so a LinkedHashMap keeps insertion order;
        // an empty map yields a sheet with no rows.
        for (String key : list.keySet()) {
            TextView textView = new TextView(getContext());
            textView.setText(list.get(key));
            // The key is stored as the view tag so that onClick can report it without keeping the
            // map.
            textView.setTag(key);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.sp_16));
            textView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.textColorPrimary, getContext().getTheme()));
            textView.setGravity(Gravity.CENTER);
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getContext().getResources().getDimensionPixelSize(R.dimen.dp_50));
            view.addView(textView, params);
            // Every row shares this dialog as its click handler, which is why onClick can cast the
            // clicked view to TextView.
            textView.setOnClickListener(this);
        }
        // The width is the screen width less dp2px(16); if that returns 48 on a 1080-pixel screen,
        // the sheet is 1032 pixels wide.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.width = getContext().getResources().getDisplayMetrics().widthPixels - DensityUtil.dp2px(getContext(), 16f);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.bottomMargin = DensityUtil.dp2px(getContext(), 8f);
        view.setLayoutParams(params);
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.BOTTOM);
            getWindow().setWindowAnimations(R.style.BottomDialogAnimation);
            // FLAG_SECURE keeps the window out of screenshots whenever isScreenShotEnable reports
            // false.
            if (!SystemConfigUtil.isScreenShotEnable(getContext())) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }

    public MultiItemBottomDialog setOnItemClickListener(ItemClickListener l) {
        listener = l;
        return this;
    }

    /**
     * 重新适配窗口宽度和边距，并滚动到底部
     */
    public void fitWindows() {
        // Uses the same sizing as initLayout but reads the current display metrics, so a changed
        // screen width is picked up.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.width = getContext().getResources().getDisplayMetrics().widthPixels - DensityUtil.dp2px(getContext(), 16f);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.bottomMargin = DensityUtil.dp2px(getContext(), 8f);
        view.setLayoutParams(params);
        scrollViewBottom();
    }

    private void scrollViewBottom() {
        if (view instanceof ScrollView) {
            // The scroll runs one second later; any root that is not a ScrollView is left
            // unscrolled.
            view.postDelayed(() -> {
                ((ScrollView) view).fullScroll(View.FOCUS_DOWN);
            }, 1000L);
        }
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // A tag that is not a String is reported as an empty string, and with no listener set
            // a tap neither reports nor dismisses.
            listener.onItemClick((TextView) view, view.getTag() instanceof String ? (String) view.getTag() : "");
            dismiss();
        }
    }

    public interface ItemClickListener {
        void onItemClick(TextView textView, String key);
    }
}
