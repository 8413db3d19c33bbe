/*
 * Lists the chosen users in a vertical list whose rows can be reordered by drag and removed by
 * swipe through the ItemTouchCallback listener methods. The signed-in user, matched by the stored
 * "sp_userid", is shown disabled, can only be dragged, and is refused again in onSwiped. Swipes
 * remove entries from the same list that getUserSelectors returns, so the caller reads the final
 * selection from it.
 */
package com.alvoria.phone.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.alvoria.phone.R;
import com.alvoria.phone.model.UserSelector;
import com.alvoria.phone.utils.ImageUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.view.recyclerview.ItemTouchCallback;

import java.util.ArrayList;

public class UserSelectedAdapter extends RecyclerView.Adapter<UserSelectedAdapter.UserViewHolder> implements ItemTouchCallback.OnItemTouchListener {
    /**
     * 用户信息列表
     */
    private ArrayList<UserSelector> userSelectors;

    /**
     * The list is kept by reference; removals in onSwiped change the caller's list too.
     */
    public UserSelectedAdapter(ArrayList<UserSelector> userList){
        userSelectors = userList;
    }

    /**
     * 获取用户列表
     * @return 用户数据列表
     */
    public ArrayList<UserSelector> getUserSelectors() {
        // Returns the live list, not a copy, so it reflects every swipe removal made so far.
        return userSelectors;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_user_item, parent, false);
        return new UserViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        // With no data nothing is bound, and getItemCount returns 0 in that case anyway.
        if (userSelectors != null && userSelectors.size() > 0) {
            UserSelector user = userSelectors.get(position);
            //设置员工姓名
            holder.tvUserName.setText(user.getName());
            //设置员工部门信息
            if (user.getOrganization() != null) {
                holder.tvUserDepart.setText(user.getOrganization().getName());
            } else {
                holder.tvUserDepart.setText("");
            }
            //选择联系人界面不显示终端状态
            holder.ivEcmStatus.setVisibility(View.GONE);
            // 在RecyclerView布局开始加载后更新尺寸后才能获取到控件宽高
            holder.ivCover.post(new Runnable() {
                @Override
                public void run() {
                    ImageUtil.loadHead(holder.ivCover, null, user.getName(), 12);
                }
            });

            // The own row loses its touch listener and is disabled; other rows are re-enabled
            // because recycled views may have been the own row before.
            if (SpfUtils.getString("sp_userid", "").equals(user.getId())) {
                //用户自己，禁用条目
                holder.itemView.setOnTouchListener(null);
                holder.itemView.setEnabled(false);
            } else {
                holder.itemView.setEnabled(true);
            }
        }
    }

/*
在 拖动或者滑动某个view的时候系统会回调我们这个方法,这个方法是给它设置拖动和滑动的方向
 */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        //获取RecyclerView中条目的索引
        final int position = viewHolder.getAdapterPosition();
        // The signed-in user's row allows up and down drags and no swipe directions, so
        // ItemTouchHelper never swipes it.
        UserSelector userInvited = userSelectors.get(position);
        if (SpfUtils.getString("sp_userid", "").equals(userInvited.getId())) {
            //用户自己，只能上下拖动，不能左右滑动
            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }
        //设置拖动的方向,dragFlags设置上下拖动,swipeFlags设置左右滑动
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public int getItemCount() {
        return userSelectors != null ? userSelectors.size() : 0;
    }

    @Override
    public void onMove(int fromPosition, int toPosition) {

    }

    /**
     * The bounds check guards against a stale position. The own-user check repeats the rule from
     * getMovementFlags, and a refused swipe returns without notifying.
     */
    @Override
    public void onSwiped(int position) {
        //左滑删除
        if (userSelectors != null && userSelectors.size() > position) {
            //刷新页面删除该条目的数据
            UserSelector userInvited = userSelectors.get(position);
            if (SpfUtils.getString("sp_userid", "").equals(userInvited.getId())) {
                //用户自己不能删除
                return;
            }
            //删除本地数据
            userSelectors.remove(position);
            //刷新
            notifyItemRemoved(position);
        }
    }


    /**
     * Caches the row views of layout_user_item; the star view in that layout is not looked up
     * because this list has no stars.
     */
    static class UserViewHolder extends RecyclerView.ViewHolder{

        private TextView tvUserName;
        private TextView tvUserDepart;
        private ImageView ivCover;
        private ImageView ivEcmStatus;


        public UserViewHolder(View itemView) {
            super(itemView);
            tvUserName = itemView.findViewById(R.id.tv_user_name);
            tvUserDepart = itemView.findViewById(R.id.tv_user_department);
            ivCover = itemView.findViewById(R.id.iv_cover);
            ivEcmStatus = itemView.findViewById(R.id.iv_ecm_status_dot);
        }
    }
}
