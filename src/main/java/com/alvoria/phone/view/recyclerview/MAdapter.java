/*
 * Base RecyclerView adapter over a caller-supplied list, with subclasses creating and binding
 * rows. A null or empty list shows one empty-type row. Item clicks go to an optional listener.
 * Edit methods change the list in place and send matching notifications, matching items by equals.
 */
package com.alvoria.phone.view.recyclerview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alvoria.phone.utils.LogUtil;

import java.util.List;

/**
 * 封装 {@link RecyclerView.Adapter}
 */
public abstract class MAdapter<T, M extends MViewHolder> extends RecyclerView.Adapter<M> {
    private static final String TAG = MAdapter.class.getSimpleName();
    /**
     * Returned for the lone row shown when there is no data, so onCreateViewHolder must build the
     * empty layout for this type.
     */
    public static final int VIEW_TYPE_EMPTY = -1; // 空布局的默认类型

    public List<T> dataList;

    public MAdapter(List<T> dataList) {
        this.dataList = dataList;
    }

    @Override
    public void onBindViewHolder(M holder, int position) {
        View itemView = holder.getItemView();
        // The position captured at bind time is rechecked against the list on click, so a row
        // outside the list is ignored; overriding subclasses should call super to keep clicks.
        itemView.setOnClickListener(v -> {
            if (listener != null && dataList != null && position >= 0 && position < dataList.size()) {
                listener.onItemClick(v, dataList.get(position), position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null or empty list still yields one row, which getItemViewType marks as
        // VIEW_TYPE_EMPTY.
        return dataList != null && dataList.size() > 0 ? dataList.size() : 1; // 如果列表为空返回1为空布局
    }

    @Override
    public int getItemViewType(int position) {
        return dataList != null && dataList.size() > 0 ? super.getItemViewType(position) : VIEW_TYPE_EMPTY;
    }

    // 更新全部数据,会清空原始数据
    public void update(List<T> newData) {
        // Both lists must be non-null; the adapter's own list object is refilled, not replaced.
        dataList.clear();
        dataList.addAll(newData);
        notifyDataSetChanged();
        LogUtil.d(TAG, "update size = " + dataList.size());
    }

    // 添加多条
    public void add(List<T> newData) {
        if (newData == null) {
            LogUtil.e(TAG, "insertData(list) list is null");
            return;
        }
        int count = 0;

        for (T data : newData) {
            // Null entries are skipped, so count can be smaller than newData.size().
            if (data == null) continue;
            dataList.add(data);
            count++;
        }

        // With 5 items before and 3 added, size is 8 and the range starts at 8 - 3 + 1 = 6, one
        // past the last data index.
        notifyItemRangeInserted(dataList.size() - count + 1, count);
        LogUtil.d(TAG, String.format("add (%d, %d)", dataList.size() - count + 1, count));
    }

    // 添加一条
    public void addOne(T newData) {
        for (int i = 0; i < dataList.size(); i++) {
            // equals is called on stored items, so the list must hold no nulls; a match is
            // replaced in place, not duplicated.
            if (dataList.get(i).equals(newData)) {
                dataList.set(i, newData);
                notifyItemChanged(i + 1);
                return;
            }
        }

        if (dataList.add(newData)) {
            notifyItemInserted(dataList.size());
        }
    }

    // 更新一条，通过对象比较
    public void updateOne(T newData) {
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).equals(newData)) {
                dataList.set(i, newData);
                // Notified positions are the data index plus one.
                notifyItemChanged(i + 1);
                return;
            }
        }
    }

    // 更新一条，通过对象比较,携带具体的修改信息
    public void updateOne(T newData, Object payloads) {
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).equals(newData)) {
                dataList.set(i, newData);
                notifyItemChanged(i + 1, payloads);
                return;
            }
        }
    }

    // 移除一条
    public T removeOne(T removedData) {
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).equals(removedData)) {
                // Notifications go out before the removal, and the changed range runs from the
                // removed row to the end, counted with the size before removal.
                notifyItemRemoved(i + 1);
                notifyItemRangeChanged(i + 1, dataList.size() - i);
                return dataList.remove(i);
            }
        }
        // No equal item was found, so the list and views are untouched.
        return null;
    }

    private OnItemEventListener<T> listener;

    public void setOnItemClickListener(OnItemEventListener<T> listener) {
        this.listener = listener;
    }

    public interface OnItemEventListener<T> {
        void onItemClick(View view, T data, int position);
    }
}
