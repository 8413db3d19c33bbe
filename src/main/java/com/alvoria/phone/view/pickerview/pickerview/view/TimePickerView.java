package com.alvoria.phone.view.pickerview.pickerview.view;

import android.content.Context;
import android.view.View;

import com.alvoria.phone.view.pickerview.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date and time picker with up to six wheels (year, month, day, hour, minute, second; type[i]
 * hides or shows each). Years run from START_YEAR to END_YEAR; the day wheel always ends at the
 * last day of the chosen month, so a day past it moves back to that last day. Hidden wheels keep
 * the value of the date last set.
 */
public class TimePickerView extends BasePickerView {
    public static final int START_YEAR = 1900;
    public static final int END_YEAR = 2100;
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private final OnTimeSelectListener listener;
    private final Calendar date = Calendar.getInstance();

    public TimePickerView(Context context, OnTimeSelectListener listener, boolean[] type, boolean isDialog,
                          int visibleCount, float lineSpacingMultiplier, boolean alphaGradient) {
        super(context, FIELDS.length, isDialog, visibleCount, lineSpacingMultiplier, alphaGradient);
        this.listener = listener;
        int[][] ranges = {{START_YEAR, END_YEAR}, {1, 12}, {1, 31}, {0, 23}, {0, 59}, {0, 59}};
        for (int i = 0; i < FIELDS.length; i++) {
            wheels[i].setMinValue(ranges[i][0]);
            wheels[i].setMaxValue(ranges[i][1]);
            wheels[i].setFormatter(i == 0 ? null : value -> String.format(Locale.ROOT, "%02d", value));
            wheels[i].setVisibility(type == null || i >= type.length || type[i] ? View.VISIBLE : View.GONE);
        }
        setDate(Calendar.getInstance());
    }

    public void setDate(Calendar calendar) {
        if (calendar == null) {
            return;
        }
        date.setTimeInMillis(calendar.getTimeInMillis());
        wheels[0].setValue(date.get(Calendar.YEAR));
        wheels[1].setValue(date.get(Calendar.MONTH) + 1);
        fitDayWheel();
        wheels[2].setValue(date.get(Calendar.DAY_OF_MONTH));
        for (int i = 3; i < FIELDS.length; i++) {
            wheels[i].setValue(date.get(FIELDS[i]));
        }
    }

    /** The date the wheels show now. */
    Calendar getSelected() {
        Calendar selected = (Calendar) date.clone();
        selected.set(Calendar.DAY_OF_MONTH, 1);
        selected.set(Calendar.YEAR, wheels[0].getValue());
        selected.set(Calendar.MONTH, wheels[1].getValue() - 1);
        selected.set(Calendar.DAY_OF_MONTH, wheels[2].getValue());
        for (int i = 3; i < FIELDS.length; i++) {
            selected.set(FIELDS[i], wheels[i].getValue());
        }
        selected.set(Calendar.MILLISECOND, 0);
        return selected;
    }

    private void fitDayWheel() {
        Calendar month = Calendar.getInstance();
        month.clear();
        month.set(wheels[0].getValue(), wheels[1].getValue() - 1, 1);
        // NumberPicker moves a value beyond the new maximum down to it.
        wheels[2].setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    @Override
    void onWheelChanged(int index) {
        if (index <= 1) {
            fitDayWheel();
        }
    }

    @Override
    void onConfirm(View confirmButton) {
        if (listener != null) {
            listener.onTimeSelect(getSelected().getTime(), confirmButton);
        }
    }
}
