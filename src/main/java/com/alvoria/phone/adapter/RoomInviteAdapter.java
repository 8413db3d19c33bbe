/*
 * Shows the rooms chosen for an invitation, each with a name and a remove icon. A tap on the icon
 * reports the view and the current adapter position to an OnItemEventListener. The caller can then
 * drop the row with removeItem or replace all rows with setRooms.
 */
package com.alvoria.phone.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alvoria.phone.R;
import com.alvoria.phone.model.CloudRoomSelector;

import java.util.List;

public class RoomInviteAdapter extends RecyclerView.Adapter<RoomInviteAdapter.RoomViewHolder> {


    private List<CloudRoomSelector> rooms;
    private OnItemEventListener  listener;

    public RoomInviteAdapter(List<CloudRoomSelector> rooms) {
        this.rooms=rooms;
    }

    public void setOnItemClickListener(OnItemEventListener listener){
        this.listener=listener;
    }

    /**
     * Refills the list held since construction instead of swapping in the new one. When the
     * adapter was built with null, this call does nothing.
     */
    public void setRooms(List<CloudRoomSelector> rooms) {
        if (this.rooms!=null){
            this.rooms.clear();
            this.rooms.addAll(rooms);
            notifyDataSetChanged();
        }
    }

    /**
     * A position at or past the end is ignored without any notification.
     */
    public void removeItem(int position){
        if (rooms!=null&&rooms.size()>position){
            this.rooms.remove(position);
            notifyItemRemoved(position);
        }
    }




    @NonNull
    @Override
    public RoomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view=LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_room_selected_item,parent,false);

        return new RoomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RoomViewHolder holder, int position) {
        // With a null or empty list nothing is bound, though getItemCount is 0 in those cases
        // anyway.
        if (rooms!=null&&rooms.size()>0){
            CloudRoomSelector selectorRoom=rooms.get(position);
            holder.tvRoomName.setText(selectorRoom.getName());

        }
    }

    @Override
    public int getItemCount() {
        return rooms!=null?rooms.size():0;
    }

    public interface OnItemEventListener{
        void onRoomItemClick(View view,int position);
    }

    /**
     * An inner, non-static class, so the click handler can read the adapter's listener field.
     */
    class RoomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvRoomName;
        ImageView ivRemove;
        public RoomViewHolder(@NonNull View itemView) {
            super(itemView);
            tvRoomName=itemView.findViewById(R.id.tv_room_name);
            ivRemove=itemView.findViewById(R.id.iv_remove);

            ivRemove.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener!=null){
                // The position is taken at click time, so it reflects removals made after the row
                // was bound.
                listener.onRoomItemClick(v,getBindingAdapterPosition());
            }
        }
    }
}
