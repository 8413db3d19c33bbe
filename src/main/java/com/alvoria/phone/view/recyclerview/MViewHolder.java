/*
 * Keeps the item view in its own field and hands it out through getItemView, with no binding
 * logic.
 */
package com.alvoria.phone.view.recyclerview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 仅仅保存View
 */
public class MViewHolder extends RecyclerView.ViewHolder {

    private View itemView;

    public MViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
    }

    public View getItemView() {
        return itemView;
    }
}
