/*
 * Collects a title and the restoreItem flag, then hands them with the context and listener to a
 * new OptionsPickerView. The item type is chosen at build().
 */
package com.alvoria.phone.view.pickerview.pickerview.builder;

import android.content.Context;

import com.alvoria.phone.view.pickerview.pickerview.listener.OnOptionsSelectListener;
import com.alvoria.phone.view.pickerview.pickerview.view.OptionsPickerView;

/**
 * Settings for an OptionsPickerView: new OptionsPickerBuilder(context, listener).setTitleText(...).build().
 */
public class OptionsPickerBuilder {
    private final Context context;
    private final OnOptionsSelectListener listener;
    private String title;
    /**
     * Defaults to false: lower wheels keep their index, clamped to the new list.
     */
    private boolean restoreItem;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public OptionsPickerBuilder setTitleText(String title) {
        this.title = title;
        return this;
    }

    /** Whether lower wheels go back to their first item when an upper wheel turns. */
    public OptionsPickerBuilder isRestoreItem(boolean restoreItem) {
        this.restoreItem = restoreItem;
        return this;
    }

    /**
     * Each call creates a new view without data; its wheels are filled afterwards through
     * setPicker.
     */
    public <T> OptionsPickerView<T> build() {
        return new OptionsPickerView<>(context, listener, title, restoreItem);
    }
}
