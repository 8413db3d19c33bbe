/*
 * Holds TimePickerView settings with defaults: all six wheels shown, five visible rows, line
 * spacing 1.6, bottom-sheet placement and no fading edges. build() passes them to the view's
 * constructor and then applies the date.
 */
package com.alvoria.phone.view.pickerview.pickerview.builder;

import android.content.Context;

import com.alvoria.phone.view.pickerview.pickerview.listener.OnTimeSelectListener;
import com.alvoria.phone.view.pickerview.pickerview.view.TimePickerView;

import java.util.Calendar;

/**
 * Settings for a TimePickerView: new TimePickerBuilder(context, listener).setDate(...)...build().
 */
public class TimePickerBuilder {
    private final Context context;
    private final OnTimeSelectListener listener;
    /**
     * If left null, build() keeps the constructor's current time, because setDate ignores null.
     */
    private Calendar date;
    /**
     * A shorter array, or null, leaves the remaining wheels visible, since TimePickerView shows
     * every wheel past the array's end.
     */
    private boolean[] type = {true, true, true, true, true, true};
    private boolean isDialog;
    /**
     * BasePickerView sizes the wheels for at least 3 rows, whatever is set here.
     */
    private int visibleCount = 5;
    /**
     * Values below 1 are treated as 1 when row height is computed.
     */
    private float lineSpacingMultiplier = 1.6f;
    private boolean alphaGradient;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public TimePickerBuilder setDate(Calendar date) {
        this.date = date;
        return this;
    }

    /** Which of year, month, day, hour, minute, second are shown. */
    public TimePickerBuilder setType(boolean[] type) {
        this.type = type;
        return this;
    }

    public TimePickerBuilder isDialog(boolean isDialog) {
        this.isDialog = isDialog;
        return this;
    }

    public TimePickerBuilder setItemVisibleCount(int count) {
        this.visibleCount = count;
        return this;
    }

    public TimePickerBuilder setLineSpacingMultiplier(float multiplier) {
        this.lineSpacingMultiplier = multiplier;
        return this;
    }

    public TimePickerBuilder isAlphaGradient(boolean alphaGradient) {
        this.alphaGradient = alphaGradient;
        return this;
    }

    public TimePickerView build() {
        TimePickerView view = new TimePickerView(context, listener, type, isDialog, visibleCount, lineSpacingMultiplier, alphaGradient);
        // Applied after construction so it replaces the constructor's default of the current time.
        view.setDate(date);
        return view;
    }
}
