/*
 * Shows a checkable list of users for picking call or group members, on the data list managed by
 * MAdapter. Each UserSelector carries its own selected and canUnSelect flags; selectAll and
 * syncSelectStatus rewrite those flags for every entry and then rebind the whole list. Rows are
 * disabled for the signed-in user and for users who are selected but marked as impossible to
 * unselect, so those flags survive both bulk calls and taps.
 */
package com.alvoria.phone.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alvoria.phone.R;
import com.alvoria.phone.model.UserSelector;
import com.alvoria.phone.utils.ImageUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.MViewHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class UserSelectorAdapter extends MAdapter<UserSelector, UserSelectorAdapter.UserViewHolder> {
    /**
     * Read from "sp_userid" once in the constructor; a later change to the stored id is not seen
     * by this adapter.
     */
    private String myID;

    public UserSelectorAdapter(List<UserSelector> dataList) {
        super(dataList);

        /*
         * 保存自己ID，自己不能取消选择
         */
        myID = SpfUtils.getString("sp_userid", "");
    }

    /**
     * 全选
     *
     * @param isAll true：全选，false：取消全选
     * @return 已选中列表
     */
    public List<UserSelector> selectAll(boolean isAll) {
        List<UserSelector> selectedUsers = new ArrayList<>();
        for (UserSelector u : dataList) {
            // The signed-in user is never touched. Selecting affects everyone else, while
            // deselecting only affects entries whose isCanUnSelect is true. For example, with
            // three other users of whom one cannot be unselected, select-all returns three entries
            // and deselect-all clears only two.
            if (!myID.equals(u.getId()) && (isAll || u.isCanUnSelect())) {
                //仅选择非自己
                u.setSelected(isAll);
                if (isAll) {
                    selectedUsers.add(u);
                }
            }
        }
        notifyDataSetChanged();
        return selectedUsers;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = null;
        if (viewType == VIEW_TYPE_EMPTY) {
            //空视图
            inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty_item, parent, false);
        } else {
            //有数据视图
            inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_user_selector_item, parent, false);
        }
        return new UserViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The bounds check skips rows whose position is outside dataList, such as the placeholder
        // from MAdapter.
        if (dataList != null && dataList.size() > position) {
            UserSelector user = dataList.get(position);
            //设置员工姓名
            holder.tvUserName.setText(user.getName());
            //设置员工部门信息
            if (user.getOrganization() != null) {
                holder.tvUserDepart.setText(user.getOrganization().getName());
            } else {
                holder.tvUserDepart.setText("");
            }
            holder.rbSelect.setChecked(user.isSelected());

            // 在RecyclerView布局开始加载后更新尺寸后才能获取到控件宽高
            holder.ivCover.post(new Runnable() {
                @Override
                public void run() {
                    ImageUtil.loadHead(holder.ivCover, null, user.getName(), 12);
                }
            });

            // 1.选中、2.不可取消选中 或者是 自己，禁用
            boolean disable = (user.isSelected() && !user.isCanUnSelect()) || myID.equals(user.getId());
            if (disable) {
                // 禁用checkbox
                holder.rbSelect.setEnabled(false);
                holder.itemView.setOnClickListener(null);
            } else {
                // 恢复checkbox
                holder.rbSelect.setEnabled(true);
            }

        }
    }

    /**
     * 与现有已选择用户列表比较，同步选中状态
     *
     * @param selectedUsers 已选择的用户集合
     */
    public void syncSelectStatus(HashSet<UserSelector> selectedUsers) {
        // Every entry is first cleared and then set again if any id in the set matches.
        // TextUtils.equals treats two null ids as equal, so such entries end up selected.
        for (UserSelector u : dataList) {
            u.setSelected(false);
            for (UserSelector selectedUser : selectedUsers) {
                if (TextUtils.equals(selectedUser.getId(), u.getId())) {
                    u.setSelected(true);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * itemView is also stored in a field of its own; the radio button is the selection indicator
     * driven by isSelected during bind.
     */
    static class UserViewHolder extends MViewHolder {
        private View itemView;
        private RadioButton rbSelect;
        private TextView tvUserName;
        private TextView tvUserDepart;
        private ImageView ivCover;

        UserViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            rbSelect = itemView.findViewById(R.id.rb_select);
            tvUserName = itemView.findViewById(R.id.tv_user_name);
            tvUserDepart = itemView.findViewById(R.id.tv_user_department);
            ivCover = itemView.findViewById(R.id.iv_cover);
        }
    }

    /**
     * Returns the last two characters of the text, with the length measured on the trimmed text
     * but the substring cut from the untrimmed text. For example, "Li Ming" gives "ng", a
     * one-character name is returned whole, and an empty or null input gives "".
     */
    private String getUserHead(String array) {
        String head;
        if (TextUtils.isEmpty(array)) {
            head = "";
        } else {
            int length = array.trim().length();
            if (length > 0) {
                // 取最后两个字
                int index = length - 2;
                if (index >= 0) {
                    array = array.substring(index);
                }
            }
            head = array;
        }
        return head;
    }
}
