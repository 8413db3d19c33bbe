/*
 * Shows a list of rooms that can be selected, built on the shared MAdapter base, which holds
 * dataList. Callers mark one room with checkItem, which rewrites every selected flag and rebinds
 * the list. onBindViewHolder then sets each row's name, its occupied or idle status and the state
 * of its radio button. A room with any busy info is shown red as occupied, and its radio button is
 * disabled and unchecked whatever its stored selection.
 */
package com.alvoria.phone.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alvoria.phone.R;
import com.alvoria.phone.model.CloudRoomSelector;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.MViewHolder;

import java.util.List;

public class AccountSelectorAdapter extends MAdapter<CloudRoomSelector, AccountSelectorAdapter.RoomViewHolder> {

    private static final String TAG = AccountSelectorAdapter.class.getSimpleName();
    /**
     * When false, rows hide the radio button; it is set through enableChoose and only read when a
     * row is bound.
     */
    private boolean enableChoose;

    public AccountSelectorAdapter(List<CloudRoomSelector> dataList) {
        super(dataList);
    }

    /**
     * Matches by id, so the matching entry (or several, if ids repeat) ends up selected and all
     * others are cleared. A full refresh follows because any row may have changed.
     */
    public void checkItem(CloudRoomSelector item) {
        for (CloudRoomSelector room : dataList) {
            if (item.getId().equals(room.getId())) {
                room.setSelected(true);
            } else {
                room.setSelected(false);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public RoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // -1 是空布局类型
        if (viewType == VIEW_TYPE_EMPTY) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_empty_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_room_selector_item, parent, false);

        }
        return new RoomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RoomViewHolder roomViewHolder, int position) {
        super.onBindViewHolder(roomViewHolder, position);
        // Guards the empty case, where the empty layout is shown and there is no item behind it to
        // bind.
        if (dataList == null || dataList.size() <= 0) {
            return;
        }

        CloudRoomSelector room = dataList.get(position);
        roomViewHolder.tvRoomName.setText(room.getName());

        boolean isBusy = isRoomBusy(room);
        roomViewHolder.tvStatus.setText(isBusy ? R.string.occupy : R.string.idle);
        roomViewHolder.tvStatus.setTextColor(isBusy ? Color.parseColor("#F44336")
                : Color.parseColor("#4CAF50"));
        roomViewHolder.tvStatus.setEnabled(!isBusy);

        // 是否显示左侧选择圆圈
        roomViewHolder.rbSelect.setVisibility(enableChoose ? View.VISIBLE : View.GONE);
        // 如果房间正在使用，则设置选择按钮为不可点击状态。其他情况恢复房间选择按钮状态
        roomViewHolder.rbSelect.setEnabled(!isBusy);
        // Busy rooms are forced unchecked, so a stored selection on an occupied room never shows
        // as chosen.
        roomViewHolder.rbSelect.setChecked(isBusy ? false : room.isSelected());
    }

    /**
     * 判断房间是否被使用
     */
    private boolean isRoomBusy(CloudRoomSelector cloudRoom) {
        // Busy means a non-null, non-empty busy-info list; a null list and an empty list both
        // count as idle.
        if (cloudRoom.getBusyInfo() != null && cloudRoom.getBusyInfo().size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 切换房间选择列表的显示状态：显示、隐藏
     */
    public void enableChoose(boolean enableChoose) {
        // Does not refresh the list, so the radio buttons only appear or hide after a rebind, for
        // example after checkItem or notifyDataSetChanged.
        this.enableChoose = enableChoose;
    }

    static class RoomViewHolder extends MViewHolder {
        private RadioButton rbSelect;
        private TextView tvRoomName;
        private TextView tvStatus;

        RoomViewHolder(View itemView) {
            super(itemView);
            rbSelect = (RadioButton) itemView.findViewById(R.id.rb_select);
            tvRoomName = (TextView) itemView.findViewById(R.id.tv_room_name);
            tvStatus = (TextView) itemView.findViewById(R.id.tv_status);
        }
    }
}
