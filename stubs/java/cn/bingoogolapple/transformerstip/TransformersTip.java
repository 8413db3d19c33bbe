// Stand-in for the BGATransformersTip tip popup (not served; its R.java is in the sources): a popup
// bubble holding a layout, with an arrow pointing at an anchor view, drawn with a rounded background
// and a shadow. Written from its callers: the subclass fills the layout in initView.
package cn.bingoogolapple.transformerstip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public abstract class TransformersTip {
    /** Arrow gravity: the edge of the bubble the arrow sits on. */
    public static final int ARROW_EDGE_TOP = 0x01;
    public static final int ARROW_EDGE_BOTTOM = 0x02;
    public static final int ARROW_EDGE_LEFT = 0x04;
    public static final int ARROW_EDGE_RIGHT = 0x08;
    /** Arrow gravity: where along that edge (centre when neither start nor end is set). */
    public static final int ARROW_ALIGN_START = 0x40;
    public static final int ARROW_ALIGN_END = 0x100;

    private final View anchor;
    private final View contentView;
    private final float density;
    private PopupWindow popupWindow;

    private int arrowGravity = ARROW_EDGE_TOP;
    private int bgColor = Color.WHITE;
    private int shadowColor = 0x33000000;
    private int arrowHeight;
    private int radius;
    private int arrowOffsetX;
    private int arrowOffsetY;
    private int shadowSize;
    private int tipGravity = Gravity.BOTTOM;
    private int tipOffsetX;
    private int tipOffsetY;
    private boolean backgroundDimEnabled;
    private boolean dismissOnTouchOutside = true;

    public TransformersTip(View anchorView, int layoutResId) {
        this.anchor = anchorView;
        this.density = anchorView.getResources().getDisplayMetrics().density;
        this.contentView = LayoutInflater.from(anchorView.getContext()).inflate(layoutResId, null, false);
        this.arrowHeight = dp(6);
        this.radius = dp(4);
        this.shadowSize = dp(4);
    }

    /**
     * Fills the tip's layout; called once, when the tip is first shown.
     */
    protected abstract void initView(View contentView);

    public TransformersTip setArrowGravity(int gravity) {
        this.arrowGravity = gravity;
        return this;
    }

    public TransformersTip setBgColor(int color) {
        this.bgColor = color;
        return this;
    }

    public TransformersTip setShadowColor(int color) {
        this.shadowColor = color;
        return this;
    }

    public TransformersTip setArrowHeightDp(int value) {
        this.arrowHeight = dp(value);
        return this;
    }

    public TransformersTip setRadiusDp(int value) {
        this.radius = dp(value);
        return this;
    }

    public TransformersTip setArrowOffsetXDp(int value) {
        this.arrowOffsetX = dp(value);
        return this;
    }

    public TransformersTip setArrowOffsetYDp(int value) {
        this.arrowOffsetY = dp(value);
        return this;
    }

    public TransformersTip setShadowSizeDp(int value) {
        this.shadowSize = dp(value);
        return this;
    }

    /**
     * Where the tip goes relative to the anchor: Gravity.BOTTOM (below, the default), TOP, LEFT or
     * RIGHT.
     */
    public TransformersTip setTipGravity(int gravity) {
        this.tipGravity = gravity;
        return this;
    }

    public TransformersTip setTipOffsetXDp(int value) {
        this.tipOffsetX = dp(value);
        return this;
    }

    public TransformersTip setTipOffsetYDp(int value) {
        this.tipOffsetY = dp(value);
        return this;
    }

    public TransformersTip setBackgroundDimEnabled(boolean enabled) {
        this.backgroundDimEnabled = enabled;
        return this;
    }

    public TransformersTip setDismissOnTouchOutside(boolean dismiss) {
        this.dismissOnTouchOutside = dismiss;
        return this;
    }

    public TransformersTip show() {
        if (popupWindow == null) {
            initView(contentView);
            popupWindow = buildPopup();
        }
        if (popupWindow.isShowing() || anchor.getWindowToken() == null) {
            return this;
        }
        View bubble = popupWindow.getContentView();
        int screenWidth = anchor.getResources().getDisplayMetrics().widthPixels;
        bubble.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int w = bubble.getMeasuredWidth();
        int h = bubble.getMeasuredHeight();
        int[] loc = new int[2];
        anchor.getLocationInWindow(loc);
        int vertical = tipGravity & Gravity.VERTICAL_GRAVITY_MASK;
        int horizontal = tipGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int x;
        int y;
        if (horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT) {
            x = horizontal == Gravity.LEFT ? loc[0] - w : loc[0] + anchor.getWidth();
            y = loc[1] + anchor.getHeight() / 2 - arrowPosition(h, true);
        } else {
            x = loc[0] + anchor.getWidth() / 2 - arrowPosition(w, false);
            y = vertical == Gravity.TOP ? loc[1] - h : loc[1] + anchor.getHeight();
        }
        x = Math.max(0, Math.min(x + tipOffsetX, screenWidth - w));
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y + tipOffsetY);
        if (backgroundDimEnabled) {
            dimBehind(bubble);
        }
        return this;
    }

    public void dismissTip() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    private PopupWindow buildPopup() {
        Context context = anchor.getContext();
        FrameLayout bubble = new FrameLayout(context);
        bubble.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        int edge = arrowGravity & 0x0F;
        bubble.setPadding(shadowSize + (edge == ARROW_EDGE_LEFT ? arrowHeight : 0),
                shadowSize + (edge == ARROW_EDGE_TOP ? arrowHeight : 0),
                shadowSize + (edge == ARROW_EDGE_RIGHT ? arrowHeight : 0),
                shadowSize + (edge == ARROW_EDGE_BOTTOM ? arrowHeight : 0));
        bubble.setBackground(new BubbleDrawable());
        bubble.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        PopupWindow popup = new PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, dismissOnTouchOutside);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(dismissOnTouchOutside);
        return popup;
    }

    /**
     * The arrow tip's distance from the bubble's left (or top, when the arrow is on a side edge).
     */
    private int arrowPosition(int length, boolean vertical) {
        int inset = shadowSize + radius + arrowHeight;
        int offset = vertical ? arrowOffsetY : arrowOffsetX;
        if ((arrowGravity & ARROW_ALIGN_START) != 0) {
            return inset + offset;
        } else if ((arrowGravity & ARROW_ALIGN_END) != 0) {
            return length - inset + offset;
        }
        return length / 2 + offset;
    }

    private void dimBehind(View bubble) {
        View root = bubble.getRootView();
        if (root.getLayoutParams() instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount = 0.4f;
            WindowManager wm = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.updateViewLayout(root, params);
        }
    }

    private int dp(int value) {
        return Math.round(value * density);
    }

    /**
     * The bubble: a rounded rectangle inset by the shadow, with a triangle on the arrow edge.
     */
    private class BubbleDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        @Override
        public void draw(Canvas canvas) {
            int edge = arrowGravity & 0x0F;
            float w = getBounds().width();
            float h = getBounds().height();
            RectF body = new RectF(shadowSize + (edge == ARROW_EDGE_LEFT ? arrowHeight : 0),
                    shadowSize + (edge == ARROW_EDGE_TOP ? arrowHeight : 0),
                    w - shadowSize - (edge == ARROW_EDGE_RIGHT ? arrowHeight : 0),
                    h - shadowSize - (edge == ARROW_EDGE_BOTTOM ? arrowHeight : 0));
            path.reset();
            path.addRoundRect(body, radius, radius, Path.Direction.CW);
            if (edge == ARROW_EDGE_TOP || edge == ARROW_EDGE_BOTTOM) {
                float tipX = arrowPosition((int) w, false);
                float baseY = edge == ARROW_EDGE_TOP ? body.top : body.bottom;
                float tipY = edge == ARROW_EDGE_TOP ? body.top - arrowHeight : body.bottom + arrowHeight;
                path.moveTo(tipX - arrowHeight, baseY);
                path.lineTo(tipX, tipY);
                path.lineTo(tipX + arrowHeight, baseY);
                path.close();
            } else if (edge == ARROW_EDGE_LEFT || edge == ARROW_EDGE_RIGHT) {
                float tipY = arrowPosition((int) h, true);
                float baseX = edge == ARROW_EDGE_LEFT ? body.left : body.right;
                float tipX = edge == ARROW_EDGE_LEFT ? body.left - arrowHeight : body.right + arrowHeight;
                path.moveTo(baseX, tipY - arrowHeight);
                path.lineTo(tipX, tipY);
                path.lineTo(baseX, tipY + arrowHeight);
                path.close();
            }
            paint.setColor(bgColor);
            paint.setShadowLayer(shadowSize, 0, 0, shadowColor);
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
