/*
 * Shows the invitees of a call or group as a horizontal strip whose position 0 is always an "add"
 * tile, so list index i appears at adapter position i + 1. Clicks on the add tile and on removable
 * user tiles go to the one ItemClickListener with the current adapter position, and the listener
 * uses position 0 to tell the add action from a removal. removeItem undoes the header offset
 * before changing the list.
 */
package com.alvoria.phone.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import api.model.User;

import com.alvoria.phone.R;
import com.alvoria.phone.model.UserSelector;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.SpfUtils;

import java.util.ArrayList;

public class UserInviteAdapter extends RecyclerView.Adapter<UserInviteAdapter.UserViewHolder> {
    private static final String TAG = "UserInviteAdapter";

    private static final int HEADER = 0;
    private static final int ITEM = 1;

    /**
     * The list passed to the constructor is kept by reference and later refilled in place by
     * setUserList.
     */
    private ArrayList<UserSelector> userList;
    private ItemClickListener listener;


    public UserInviteAdapter(ArrayList<UserSelector> userList) {
        this.userList = userList;
        LogUtil.d(TAG, "userList size=" + userList.size());
    }

    /**
     * Clears and refills the existing list object instead of replacing the reference, then rebinds
     * everything.
     */
    public void setUserList(ArrayList<UserSelector> userList) {
        this.userList.clear();
        this.userList.addAll(userList);
        notifyDataSetChanged();
        LogUtil.d(TAG, "userList size=" + this.userList.size());
        LogUtil.d(TAG, "更新：" + this.userList.size());
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if (viewType == HEADER) {
            //添加图标
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_user_add_item, parent, false);
        } else {
            //用户头像
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_user_invite_item, parent, false);
        }
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        // Position 0 is the add tile: a "+" avatar, the add label and no remove badge.
        if (position == 0) {
            //添加按钮
            holder.ivHead.setText("+");
            holder.tvName.setText(R.string.add);
            holder.ivReduce.setVisibility(View.GONE);//隐藏删除图标
            holder.itemView.setOnClickListener(new View.OnClickListener() {//添加点击事件
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getAdapterPosition is read at click time, so the position is current
                        // even after items are removed.
                        listener.onUserItemClick(v, holder.getAdapterPosition());//传递view,item点击了那一项
                    }
                }
            });
        } else {
            //用户item
            User user = userList.get(position - 1);
            // Adapter position p shows userList[p - 1]. A null entry keeps whatever the recycled
            // view last showed.
            if (user != null) {
                // The avatar text is the first character of the name, or nothing when the name is
                // empty.
                holder.ivHead.setText(TextUtils.isEmpty(user.getName()) ? "" : String.valueOf(user.getName().charAt(0)));//取第一个字做头像
                holder.tvName.setText(user.getName());
                // The signed-in user is matched by the stored "sp_userid" against the user id.
                // That tile hides the remove badge and drops its click listener, so the user
                // cannot remove themselves.
                if (SpfUtils.getString("sp_userid", "").equals(user.getId())) {
                    //用户自己，隐藏左上角减号
                    holder.ivReduce.setVisibility(View.GONE);//隐藏删除图标
                    holder.itemView.setOnClickListener(null);
                } else {
                    //非用户自己，显示左上角减号，并添加点击事件
                    holder.ivReduce.setVisibility(View.VISIBLE);//显示删除图标
                    holder.itemView.setOnClickListener(view -> {
                        if (listener != null) {
                            listener.onUserItemClick(view, holder.getAdapterPosition());//传递view,item点击了那一项
                        }
                    });
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count is one more than the list size, or just 1 for the add tile when the list is
        // null or empty.
        return userList != null && userList.size() > 0 ? userList.size() + 1 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? HEADER : ITEM;
    }

    class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView ivHead;
        protected TextView tvName;
        protected ImageView ivReduce;

        public UserViewHolder(View itemView) {
            super(itemView);
            ivHead = itemView.findViewById(R.id.iv_head);
            tvName = itemView.findViewById(R.id.tv_name);
            ivReduce = itemView.findViewById(R.id.iv_reduce);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onUserItemClick(v, getAdapterPosition());//传递view,item点击了那一项
            }
        }
    }

    public interface ItemClickListener {
        void onUserItemClick(View view, int position);
    }

    /**
     * Takes an adapter position and removes list index position - 1. For example, position 3
     * removes index 2 when the list has at least 3 entries, then notifies position 3.
     */
    public void removeItem(int position) {
        if (userList != null && userList.size() > position - 1) {
            userList.remove(position - 1);//position包括header，因此要-1
            notifyItemRemoved(position);
        }
    }
}
