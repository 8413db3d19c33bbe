package com.alvoria.phone.view.pickerview.pickerview.view;

import android.content.Context;
import android.view.View;

import com.alvoria.phone.view.pickerview.pickerview.listener.OnOptionsSelectListener;

import java.util.List;

/**
 * One to three linked wheels: the second lists the children of the first's pick, the third the
 * children of the second's. Items show their toString(). When an upper wheel turns, the lower
 * ones go back to their first item (restoreItem) or keep their index, moved back to the last item
 * if the new list is shorter.
 */
public class OptionsPickerView<T> extends BasePickerView {
    private final OnOptionsSelectListener listener;
    private final boolean restoreItem;
    private List<T> options1;
    private List<List<T>> options2;
    private List<List<List<T>>> options3;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, String title, boolean restoreItem) {
        super(context, 3, false, 5, 1.6f, true);
        this.listener = listener;
        this.restoreItem = restoreItem;
        if (title != null) {
            setTitle(title);
        }
    }

    public void setPicker(List<T> options1) {
        setPicker(options1, null, null);
    }

    public void setPicker(List<T> options1, List<List<T>> options2, List<List<List<T>>> options3) {
        this.options1 = options1;
        this.options2 = options2;
        this.options3 = options3;
        setValues(wheels[0], labels(options1), false);
        wheels[1].setVisibility(options2 == null ? View.GONE : View.VISIBLE);
        wheels[2].setVisibility(options3 == null ? View.GONE : View.VISIBLE);
        refreshFrom(1, false);
    }

    /** Refills the wheels from index on, after the wheel above index changed. */
    private void refreshFrom(int index, boolean keep) {
        if (index <= 1 && options2 != null) {
            setValues(wheels[1], labels(child(options2, wheels[0].getValue())), keep);
        }
        if (options3 != null) {
            List<List<T>> level2 = child(options3, wheels[0].getValue());
            setValues(wheels[2], labels(child(level2, wheels[1].getValue())), keep);
        }
    }

    private static <E> E child(List<E> list, int index) {
        return list != null && index >= 0 && index < list.size() ? list.get(index) : null;
    }

    private static String[] labels(List<?> items) {
        if (items == null) {
            return new String[0];
        }
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(items.get(i));
        }
        return labels;
    }

    @Override
    void onWheelChanged(int index) {
        if (index < 2) {
            refreshFrom(index + 1, !restoreItem);
        }
    }

    /** Picked index of wheel, or -1 when it is hidden or empty. */
    int selected(int wheel, List<?> items) {
        return items == null || items.isEmpty() || wheels[wheel].getVisibility() != View.VISIBLE ? -1 : wheels[wheel].getValue();
    }

    @Override
    void onConfirm(View confirmButton) {
        if (listener == null) {
            return;
        }
        int o1 = selected(0, options1);
        int o2 = selected(1, child(options2, o1));
        int o3 = selected(2, child(child(options3, o1), o2));
        listener.onOptionsSelect(o1, o2, o3, confirmButton);
    }
}
