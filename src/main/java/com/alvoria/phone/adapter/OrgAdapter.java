/*
 * Shows an organization list where each item's numeric type picks its row layout. Types 1, 2 and 3
 * select fixed star-contact, my-group and group-application entries. Any other type gets an
 * ordinary row with the name and a "more" icon that shows when getLeafNode() is true. The
 * group-application row carries a red dot driven by the item's show string. updateGroupApplyRedDot
 * sets that string from a pending-application count.
 */
package com.alvoria.phone.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import api.model.Organization;

import com.alvoria.phone.R;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.MViewHolder;

import java.util.List;

public class OrgAdapter extends MAdapter<Organization, OrgAdapter.OrgViewHolder> {

    private static final int VIEW_TYPE_STAR_CONTACT = 1;
    private static final int VIEW_TYPE_MY_GROUP = 2;
    private static final int VIEW_TYPE_GROUP_APPLICATION = 3;

    public OrgAdapter(List<Organization> dataList) {
        super(dataList);
    }

    @NonNull
    @Override
    public OrgViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        if (viewType == VIEW_TYPE_EMPTY) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty_item, parent, false);
        } else if (viewType == VIEW_TYPE_STAR_CONTACT) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_star_contact_item, parent, false);
        } else if (viewType == VIEW_TYPE_MY_GROUP) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_my_group_item, parent, false);
        } else if (viewType == VIEW_TYPE_GROUP_APPLICATION) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_group_application, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_org_item, parent, false);
        }
        return new OrgViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull OrgViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Star-contact and my-group rows are fixed layouts with nothing to bind.
        if (holder.getItemViewType() == VIEW_TYPE_STAR_CONTACT || holder.getItemViewType() == VIEW_TYPE_MY_GROUP) {
            return;
        }
        final Organization organization = dataList.get(position);
        if (holder.getItemViewType() == VIEW_TYPE_GROUP_APPLICATION) {
            // The dot is visible only when getShow() is exactly "true"; null or any other value
            // hides it.
            holder.ivRedDot.setVisibility("true".equals(organization.getShow()) ? View.VISIBLE : View.GONE);
            return;
        }
        holder.tvOrgName.setText(organization.getName());
        holder.ivMore.setVisibility(organization.getLeafNode()?View.VISIBLE:View.GONE);

    }

    @Override
    public int getItemViewType(int position) {
        if (dataList == null || dataList.size() == 0) {
            return VIEW_TYPE_EMPTY;
        }
        if (dataList.get(position).getType() == 1) {
            return VIEW_TYPE_STAR_CONTACT;
        } else if (dataList.get(position).getType() == 2) {
            return VIEW_TYPE_MY_GROUP;
        } else if (dataList.get(position).getType() == 3) {
            return VIEW_TYPE_GROUP_APPLICATION;
        } else {
            // Type 0 selects the default organization layout in onCreateViewHolder.
            return 0;
        }
    }

    /**
     * Not every layout contains all three views, so a view missing from the inflated layout stays
     * null. Each field is used only for the row types whose layout holds it.
     */
    static class OrgViewHolder extends MViewHolder {
        private TextView tvOrgName;
        private ImageView ivMore;
        private ImageView ivRedDot;

        OrgViewHolder(@NonNull View itemView) {
            super(itemView);
            tvOrgName = itemView.findViewById(R.id.tv_org_name);
            ivMore = itemView.findViewById(R.id.iv_more);
            ivRedDot = itemView.findViewById(R.id.iv_red_dot);
        }
    }

    /**
     * Updates only the first type-3 item. Its show flag becomes "true" for any positive count,
     * such as 2, and "false" for zero or a negative count. The position notified is i + 1, one
     * past the list index, matching the header offset used elsewhere.
     */
    public void updateGroupApplyRedDot(int groupApplyCount) {
        for (int i = 0; i < dataList.size(); i++) {
            Organization organization = dataList.get(i);
            if (organization.getType() == VIEW_TYPE_GROUP_APPLICATION) {
                organization.setShow(groupApplyCount > 0 ? "true" : "false");
                notifyItemChanged(i + 1);
                break;
            }

        }
    }

}
