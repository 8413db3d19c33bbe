package com.alvoria.phone.view.recyclerview;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ItemTouchHelper callback that leaves the decisions to a listener (usually the adapter): which
 * directions a row may be dragged or swiped, and what a move or a swipe does to the data.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {
    private OnItemTouchListener onItemTouchListener;

    public interface OnItemTouchListener {
        /** Built with ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags). */
        int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        void onMove(int fromPosition, int toPosition);

        void onSwiped(int position);
    }

    public void setOnItemTouchListener(OnItemTouchListener listener) {
        this.onItemTouchListener = listener;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return onItemTouchListener == null ? 0 : onItemTouchListener.getMovementFlags(recyclerView, viewHolder);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        if (onItemTouchListener == null) {
            return false;
        }
        onItemTouchListener.onMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        if (onItemTouchListener != null) {
            onItemTouchListener.onSwiped(viewHolder.getAdapterPosition());
        }
    }
}
