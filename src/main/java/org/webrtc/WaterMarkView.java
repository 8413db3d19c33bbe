/*
 * Lays out a rows-by-columns grid of identical rotated text labels that share the view's area
 * evenly. The grid is built lazily in onLayout and rebuilt once after any setter runs, since each
 * setter clears hasDraw. The setters do not request a layout themselves, so new values appear on
 * the next layout pass.
 */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * 水印view
 */
public class WaterMarkView extends TableLayout {

    private static final String TAG = "WaterMarkView";

    private String waterMarkContent;
    private float waterMarkTextSize;
    private int waterMarkColor;
    private int rotateAngle;

    /**
     * Both default to 0, which leaves the grid empty until they are set.
     */
    private int rows;
    private int columns;

    /**
     * True once the grid matches the current settings; every setter clears it.
     */
    private boolean hasDraw;

    public WaterMarkView(Context context) {
        super(context);
    }

    public WaterMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!hasDraw) {
            // Old labels are removed first, so a rebuild replaces the grid instead of adding to
            // it.
            removeAllViews();
            initViews();
            hasDraw = true;
        }
    }

    private void initViews() {
        for (int i = 0; i < rows; i++) {
            TableRow row = new TableRow(getContext());
            // Weight 1 on every row and every cell splits the height evenly among rows and the
            // width evenly among cells; 3 rows by 4 columns give each label a third of the height
            // and a quarter of the width.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
            for (int j = 0; j < columns; j++) {
                TextView textView = new TextView(getContext());
                textView.setTextSize(waterMarkTextSize);
                textView.setTextColor(waterMarkColor);
                textView.setText(waterMarkContent);
                // Rotation is in degrees around the label's center, so the text tilts without
                // leaving its cell.
                textView.setRotation(rotateAngle);
                textView.setGravity(Gravity.CENTER);
                row.addView(textView);
                // The row creates these params for the label during addView, so they can only be
                // edited after it.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
                layoutParams.weight = 1;
                layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            }
            addView(row, params);
            LayoutParams layoutParams = (LayoutParams) row.getLayoutParams();
            layoutParams.weight = 1;
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        }
    }

    public String getWaterMarkContent() {
        return waterMarkContent;
    }

    public void setWaterMarkContent(String waterMarkContent) {
        hasDraw = false;
        this.waterMarkContent = waterMarkContent;
    }

    public float getWaterMarkTextSize() {
        return waterMarkTextSize;
    }

    public void setWaterMarkTextSize(float waterMarkTextSize) {
        hasDraw = false;
        this.waterMarkTextSize = waterMarkTextSize;
    }

    public int getWaterMarkColor() {
        return waterMarkColor;
    }

    public void setWaterMarkColor(int waterMarkColor) {
        hasDraw = false;
        this.waterMarkColor = waterMarkColor;
    }

    public int getRotateAngle() {
        return rotateAngle;
    }

    public void setRotateAngle(int rotateAngle) {
        hasDraw = false;
        this.rotateAngle = rotateAngle;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        hasDraw = false;
        this.rows = rows;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        hasDraw = false;
        this.columns = columns;
    }
}
