/*
 * Lists cloud rooms with a radio button and an idle or occupied status, on top of MAdapter, which
 * supplies the empty-state view type. A room counts as busy when its busy info is non-empty. A
 * busy room that isn't already selected is shown as occupied and disabled, and selectAll changes
 * only rooms that aren't busy.
 */
package com.alvoria.phone.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alvoria.phone.R;
import com.alvoria.phone.model.CloudRoomSelector;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.MViewHolder;

import java.util.List;

public class RoomSelectorAdapter extends MAdapter<CloudRoomSelector, RoomSelectorAdapter.RoomViewHolder> {

    public RoomSelectorAdapter(List<CloudRoomSelector> dataList) {
        super(dataList);
    }

    @NonNull
    @Override
    public RoomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        // VIEW_TYPE_EMPTY is inherited from MAdapter and gets the empty placeholder layout; every
        // other type gets the room row layout.
        if (viewType == VIEW_TYPE_EMPTY) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_room_selector_item, parent, false);
        }
        return new RoomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RoomViewHolder holder, int position) {
        // The inherited bind runs before the room-specific setup.
        super.onBindViewHolder(holder, position);
        if (dataList != null && dataList.size() > 0) {
            CloudRoomSelector selectorRoom = dataList.get(position);
            LogUtil.d("onBindViewHolder", selectorRoom.getName() + ":" + selectorRoom.isSelected());
            // A room shows as idle unless it is busy and not selected. For example, busy and
            // selected gives idle = true, so a selection made earlier stays usable; busy and
            // unselected gives idle = false.
            boolean idle = !(isRoomBusy(selectorRoom) && !selectorRoom.isSelected());
            holder.tvRoomName.setText(selectorRoom.getName());
            holder.tvStatus.setText(idle ? R.string.idle : R.string.occupy);
            // Green text for idle and red for occupied, parsed from hex strings on every bind.
            holder.tvStatus.setTextColor(idle ? Color.parseColor("#4CAF50") : Color.parseColor("#F44336"));
            holder.tvStatus.setEnabled(idle);
            holder.rbSelect.setEnabled(idle);
            holder.rbSelect.setChecked(selectorRoom.isSelected());
            holder.rbSelect.setVisibility(View.VISIBLE);
            // An occupied row stops taking clicks, which together with the disabled radio button
            // keeps it from being selected.
            holder.getItemView().setClickable(idle);
        }
    }

    /**
     * A null busy list and an empty busy list both mean free.
     */
    private boolean isRoomBusy(CloudRoomSelector cloudRoom) {
        return cloudRoom.getBusyInfo() != null && cloudRoom.getBusyInfo().size() > 0;
    }

    /**
     * Busy rooms keep their current selection; the state of every other room is set to isSelect
     * before all rows are rebound.
     */
    public void selectAll(boolean isSelect) {
        for (CloudRoomSelector cloudRoom : dataList) {
            if (!isRoomBusy(cloudRoom)) {
                cloudRoom.setSelected(isSelect);
            }
        }
        notifyDataSetChanged();
    }

    static class RoomViewHolder extends MViewHolder {

        private RadioButton rbSelect;
        private TextView tvRoomName;
        private TextView tvStatus;

        RoomViewHolder(@NonNull View itemView) {
            super(itemView);
            rbSelect = itemView.findViewById(R.id.rb_select);
            tvRoomName = itemView.findViewById(R.id.tv_room_name);
            tvStatus = itemView.findViewById(R.id.tv_status);
        }
    }
}
