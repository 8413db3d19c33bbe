package com.alvoria.phone.view.pickerview.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    /**
     * Indexes picked in each column; a column with nothing to pick gives -1. v is the confirm button.
     */
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
