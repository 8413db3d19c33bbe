/*
 * Callbacks for moving an item between positions and dismissing one.
 */
package com.alvoria.phone.view.recyclerview;

public interface ItemTouchHelperAdapter {

    //数据交换
    void onItemMove(int fromPosition, int toPosition);

    //从数据源移除
    void onItemDismiss(int position);
}
