/*
 * Lists saved server entries in a RecyclerView on top of MAdapter, showing each ServerModel's
 * toString text in a single TextView.
 */
package com.alvoria.phone.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alvoria.phone.R;
import com.alvoria.phone.model.ServerModel;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.MViewHolder;

import java.util.List;

public class ServerHistoryAdapter extends MAdapter<ServerModel,ServerHistoryAdapter.ServerHistoryViewHolder> {

    public ServerHistoryAdapter(List<ServerModel> dataList) {
        super(dataList);
    }

    @Override
    public void onBindViewHolder(@NonNull ServerHistoryViewHolder holder, int position) {
        // The inherited bind runs first, then the server text is filled in.
        super.onBindViewHolder(holder, position);
        ServerModel model = dataList.get(position);
        // The row shows whatever ServerModel.toString returns.
        holder.tvServer.setText(model.toString());
    }

    @NonNull
    @Override
    public ServerHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_server_history_item, parent, false);
        return new ServerHistoryViewHolder(view);
    }

    public static class ServerHistoryViewHolder extends MViewHolder {
        TextView tvServer;

        public ServerHistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            tvServer = itemView.findViewById(R.id.tv_server);
        }
    }
}
