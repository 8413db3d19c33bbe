/*
 * Shows participants in a waiting list. Each row has an initial and the name, plus either two move
 * buttons when the participant is online or a connection icon when offline. updateName and
 * updateConnectionState change the first item whose id matches and refresh only that row. Taps on
 * either button go to one listener set through setOnItemButtonClickListener. The listener receives
 * the tapped view and the row's participant, so it can tell the two buttons apart by view.
 */
package com.alvoria.phone.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import api.model.ParticipantInfo;

import com.alvoria.phone.R;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.MViewHolder;

import java.util.ArrayList;
import java.util.List;

public class WaitingParticipantAdapter extends MAdapter<ParticipantInfo, WaitingParticipantAdapter.WaitingParticipantViewHolder> {

    /**
     * Null until set, and clicks are ignored while it stays null.
     */
    private OnItemButtonClickListener listener;

    public WaitingParticipantAdapter(List<ParticipantInfo> dataList) {
        // A null list is replaced with an empty one, so later size and get calls always have a
        // list to work on.
        super(dataList == null ? new ArrayList<>() : dataList);
    }

    @Override
    public void onBindViewHolder(WaitingParticipantViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        ParticipantInfo participant = dataList.get(position);
        // The name is trimmed before use, so "  Ann" shows the header "A" and the name "Ann". A
        // blank name gives an empty header.
        String participantName = participant.getUserName().trim();
        if (participantName.length() > 0) {
            holder.tvParticipantHeader.setText(participantName.substring(0, 1));
        } else {
            holder.tvParticipantHeader.setText("");
        }
        holder.tvParticipantName.setText(participantName);
        // Online rows hide the connection icon and offer both move buttons. Offline rows hide the
        // buttons, so an offline participant cannot be moved from this list.
        if (participant.getOnline()) {
            holder.ivConnection.setVisibility(View.GONE);
            holder.tvMoveOut.setVisibility(View.VISIBLE);
            holder.tvMoveIn.setVisibility(View.VISIBLE);
        } else {
            holder.ivConnection.setVisibility(View.VISIBLE);
            holder.tvMoveOut.setVisibility(View.GONE);
            holder.tvMoveIn.setVisibility(View.GONE);
        }

        // Set listener
        holder.tvMoveIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onButtonClick(view, participant);
            }
        });
        holder.tvMoveOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onButtonClick(view, participant);
            }
        });
    }

    @Override
    public WaitingParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_waiting_participant_item, parent, false);
        return new WaitingParticipantViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    // 更新名称
    public void updateName(String userId, String userName) {
        for (int i = 0; i < dataList.size(); i++) {
            ParticipantInfo participant = dataList.get(i);
            if (TextUtils.equals(userId, participant.getId())) {
                participant.setUserName(userName);
                notifyItemChanged(i);
                break;
            }
        }
    }

    // 更新连接状态
    public void updateConnectionState(String userId, boolean online) {
        for (int i = 0; i < dataList.size(); i++) {
            ParticipantInfo participant = dataList.get(i);
            if (TextUtils.equals(userId, participant.getId())) {
                participant.setOnline(online);
                notifyItemChanged(i);
                break;
            }
        }
    }

    public void setOnItemButtonClickListener(OnItemButtonClickListener listener) {
        this.listener = listener;
    }

    static class WaitingParticipantViewHolder extends MViewHolder {

        TextView tvParticipantHeader;
        TextView tvParticipantName;
        ImageView ivConnection;
        TextView tvMoveOut;
        TextView tvMoveIn;

        public WaitingParticipantViewHolder(View itemView) {
            super(itemView);
            tvParticipantHeader = itemView.findViewById(R.id.iv_header);
            tvParticipantName = itemView.findViewById(R.id.tv_participant_name);
            ivConnection = itemView.findViewById(R.id.iv_connection);
            tvMoveIn = itemView.findViewById(R.id.tv_move_in);
            tvMoveOut = itemView.findViewById(R.id.tv_move_out);
        }
    }

    public interface OnItemButtonClickListener {
        void onButtonClick(View view, ParticipantInfo participant);
    }
}
