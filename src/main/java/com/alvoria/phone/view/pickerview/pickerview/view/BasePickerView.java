/*
 * Builds the whole picker in code inside its own Dialog: a bar with cancel, title and confirm over
 * a row of NumberPicker wheels. The sheet sits in a full-window FrameLayout, at the bottom or
 * centred. A user change to any wheel calls onWheelChanged with its index. Confirm calls onConfirm
 * and then dismisses; cancel or a tap outside the sheet only dismisses. setValues is the shared
 * helper subclasses use to relabel a wheel safely.
 */
package com.alvoria.phone.view.pickerview.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * A picker sheet in its own dialog: a bar with cancel, title and confirm over a row of wheels
 * (framework NumberPickers). The sheet (getDialogContainerLayout) sits in a FrameLayout, at the
 * bottom by default or centred for a dialog-style picker. Subclasses fill the wheels and answer
 * onWheelChanged and onConfirm.
 */
public abstract class BasePickerView {
    protected final Context context;
    /**
     * Package-visible so subclasses fill them; the length is fixed at the wheelCount passed in.
     */
    final NumberPicker[] wheels;
    private final Dialog dialog;
    private final LinearLayout container;
    private final TextView titleView;
    private final Button confirmButton;
    /**
     * Remembered window animation style, so show(true) can restore what show(false) cleared; it
     * stays 0 until show(false) has seen a non-zero style.
     */
    private int windowAnimations;

    protected BasePickerView(Context context, int wheelCount, boolean isDialog, int visibleCount,
                             float lineSpacingMultiplier, boolean alphaGradient) {
        this.context = context;
        float density = context.getResources().getDisplayMetrics().density;
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);
        // A clickable sheet consumes taps inside it, so they never reach root's dismiss listener.
        container.setClickable(true);

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        Button cancel = new Button(context, null, android.R.attr.borderlessButtonStyle);
        cancel.setText(android.R.string.cancel);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        confirmButton = new Button(context, null, android.R.attr.borderlessButtonStyle);
        confirmButton.setText(android.R.string.ok);
        bar.addView(cancel);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(confirmButton);
        container.addView(bar);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        // Row height is 24dp times the multiplier, never below 1. For example, density 2 and 1.6
        // give round(76.8) = 77 px, and five visible rows make the wheel 385 px tall.
        int itemHeight = Math.round(24 * density * Math.max(1f, lineSpacingMultiplier));
        wheels = new NumberPicker[wheelCount];
        for (int i = 0; i < wheelCount; i++) {
            final int index = i;
            NumberPicker wheel = new NumberPicker(context);
            // Blocking descendants keeps the NumberPicker's inner text field from taking focus and
            // opening the keyboard.
            wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            wheel.setWrapSelectorWheel(false);
            wheel.setVerticalFadingEdgeEnabled(alphaGradient);
            // NumberPicker reports only user changes here; calls to setValue do not trigger this
            // listener.
            wheel.setOnValueChangedListener((picker, oldVal, newVal) -> onWheelChanged(index));
            wheels[i] = wheel;
            row.addView(wheel, new LinearLayout.LayoutParams(0, itemHeight * Math.max(3, visibleCount), 1));
        }
        container.addView(row);

        FrameLayout root = new FrameLayout(context);
        // Taps on the backdrop outside the sheet close the picker.
        root.setOnClickListener(v -> dismiss());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, isDialog ? Gravity.CENTER : Gravity.BOTTOM);
        if (isDialog) {
            // A centred picker gets 30dp side margins so it floats away from the screen edges.
            lp.leftMargin = lp.rightMargin = Math.round(30 * density);
        }
        root.addView(container, lp);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A transparent, full-window dialog lets root cover the whole screen and catch outside
            // taps.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        cancel.setOnClickListener(v -> dismiss());
        // onConfirm runs before dismiss, so subclasses read wheel values while the picker is still
        // showing.
        confirmButton.setOnClickListener(v -> {
            onConfirm(v);
            dismiss();
        });
    }

    /** Called after the user turns wheel index. */
    abstract void onWheelChanged(int index);

    /** Called with the confirm button before the picker closes. */
    abstract void onConfirm(View confirmButton);

    void setTitle(String title) {
        titleView.setText(title);
    }

    /** Shows values in wheel, keeping the selection in range (first item when keepSelection is false). */
    static void setValues(NumberPicker wheel, String[] values, boolean keepSelection) {
        int old = keepSelection ? wheel.getValue() : 0;
        // The old labels are cleared before the range changes, so label count and range never
        // disagree in between.
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(Math.max(0, values.length - 1));
        // An empty list gets range 0..0 with one blank label, and the wheel is disabled below. For
        // example, old value 4 with three new values becomes min(4, 2) = 2.
        wheel.setDisplayedValues(values.length > 0 ? values : new String[]{""});
        wheel.setValue(Math.max(0, Math.min(old, values.length - 1)));
        wheel.setEnabled(values.length > 0);
    }

    public Dialog getDialog() {
        return dialog;
    }

    public ViewGroup getDialogContainerLayout() {
        return container;
    }

    public void show() {
        show(true);
    }

    /** Without animation, the window's enter/exit animation style is dropped for that show. */
    public void show(boolean withAnim) {
        Window window = dialog.getWindow();
        if (window != null && !withAnim) {
            // Only a non-zero style is saved, so repeated show(false) calls do not overwrite the
            // remembered style with 0.
            if (window.getAttributes().windowAnimations != 0) {
                windowAnimations = window.getAttributes().windowAnimations;
            }
            window.setWindowAnimations(0);
        } else if (window != null && window.getAttributes().windowAnimations == 0) {
            window.setWindowAnimations(windowAnimations);
        }
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
