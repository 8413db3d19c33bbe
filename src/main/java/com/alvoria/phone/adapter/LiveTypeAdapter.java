/*
 * Shows live types as text labels and highlights a single selected one. selectItem records the
 * chosen position and rebinds both the old and new rows. onBindViewHolder then styles a row bold
 * in the selected color only when its position equals selectedPos.
 */
package com.alvoria.phone.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvoria.phone.R;
import com.alvoria.phone.model.LiveTypeModel;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.MViewHolder;

import java.util.List;

public class LiveTypeAdapter extends MAdapter<LiveTypeModel, LiveTypeAdapter.LiveTypeViewHolder> {

    /**
     * Both start at -1, meaning nothing is selected; lastSelectedPos remembers the highlighted row
     * so it can be rebound back to the normal style.
     */
    private int lastSelectedPos = -1;
    private int selectedPos = -1;

    public LiveTypeAdapter(List<LiveTypeModel> dataList) {
        super(dataList);
    }

    @Override
    public LiveTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_live_type_item, null);
        return new LiveTypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LiveTypeViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.tvLiveType.setText(dataList.get(position).getName());
        if (position == selectedPos) {
            holder.tvLiveType.setTextColor(holder.tvLiveType.getResources().getColor(R.color.color_live_type_selected));
            holder.tvLiveType.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            holder.tvLiveType.setTextColor(holder.tvLiveType.getResources().getColor(R.color.color_live_type_unselected));
            holder.tvLiveType.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
    }

    /**
     * Example: selecting 2 and then 5 rebinds rows 2 and 5 on the second call, so row 2 loses the
     * bold style and row 5 gains it. Positions are not range-checked here.
     */
    public void selectItem(int position) {
        selectedPos = position;
        this.notifyItemChanged(lastSelectedPos);
        this.notifyItemChanged(position);
        lastSelectedPos = position;
    }

    static class LiveTypeViewHolder extends MViewHolder {

        TextView tvLiveType;

        public LiveTypeViewHolder(View itemView) {
            super(itemView);
            tvLiveType = itemView.findViewById(R.id.tv_live_type);
        }
    }

}
