/*
 * Lists conferences in a RecyclerView from the adapter's own list, which initConferences replaces
 * and insertConference and removeConference edit one entry at a time. When the list is empty,
 * getItemCount reports one row and getItemViewType returns the empty type, so a placeholder layout
 * is shown instead of data. Each bound row shows the description, a start-end range in HH:mm and a
 * status dot chosen by status code. Row clicks go to a single OnItemEventListener along with the
 * matching ConfInfo.
 */
package com.alvoria.phone.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvoria.phone.R;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.TimeUtil;

import ecm.model.ConfInfo;

import java.util.ArrayList;
import java.util.List;

public class ConferenceAdapter extends RecyclerView.Adapter<ConferenceAdapter.ConfViewHolder> {
    private static final String TAG = ConferenceAdapter.class.getSimpleName();
    private static final int VIEW_TYPE_EMPTY = -1;

    private List<ConfInfo> conferences;
    private OnItemEventListener listener;

    public ConferenceAdapter(List<ConfInfo> conferences) {
        if (conferences == null) {
            this.conferences = new ArrayList<>();
        } else {
            this.conferences = conferences;
        }
    }

    /**
     * Works as an upsert keyed by id: an existing entry is replaced, or removed when the incoming
     * status is 2. A new id is inserted before the first entry with a later start time, which
     * keeps the list ordered when it already is. Example: with starts 10, 20 and 30, a new
     * conference at 25 gets insertIndex 2, while a start of 40 finds no later entry and is
     * appended.
     */
    public void insertConference(ConfInfo conf) {
        if (conferences == null) {
            conferences = new ArrayList<>();
            conferences.add(conf);
            notifyItemInserted(0);
            LogUtil.d(TAG, "新增会议");
        } else {
            // Moving from the placeholder row to real data changes the view type, so a full
            // refresh is used instead of an item insert.
            if (conferences.isEmpty()) {
                conferences.add(conf);
                notifyDataSetChanged();
                return;
            } else {
                for (int i=0; i<conferences.size(); i++) {
                    if (TextUtils.equals(conferences.get(i).getId(), conf.getId())) {
                        if (conf.getStatus() != 2) {
                            conferences.set(i, conf);
                            notifyItemChanged(i+1);
                            LogUtil.d(TAG, "更新会议："+ i);
                        } else {
                            conferences.remove(i);
                            // Removing the last entry brings the placeholder row back, which needs
                            // a full refresh.
                            if (conferences.isEmpty()) {
                                notifyDataSetChanged();
                            } else {
                                notifyItemRemoved(i+1);
                            }
                            LogUtil.d(TAG, "移除会议："+ i);
                        }
                        return;
                    }
                }

                // 按开始时间找到插入位置
                int insertIndex = -1;
                for (int i=0; i<conferences.size(); i++) {
                    // The comparison is strictly less than, so a conference with an equal start
                    // time goes after the existing ones.
                    if (conf.getStartTime() < conferences.get(i).getStartTime()) {
                        insertIndex = i;
                        break;
                    }
                }
                if (insertIndex >= 0) {
                    conferences.add(insertIndex, conf);
                    notifyItemRangeInserted(insertIndex+1, 1);
                } else {
                    conferences.add(conf);
                    notifyItemRangeInserted(conferences.size(), 1);
                }
                LogUtil.d(TAG, "新增会议: " + insertIndex);
            }
        }
    }

    /**
     * Copies the incoming list before clearing, so passing in this adapter's own list does not
     * empty it before it is re-added. A null list is treated as empty.
     */
    public void initConferences(List<ConfInfo> conferences) {
        if (conferences == null) {
            conferences = new ArrayList<>();
        }
        List<ConfInfo> items = new ArrayList<>(conferences);
        this.conferences.clear();
        this.conferences.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Removes only the first entry with the given id; an unknown id changes nothing and triggers
     * no refresh.
     */
    public void removeConference(String conferenceId) {
        for (int i=0; i<conferences.size(); i++) {
            if (TextUtils.equals(conferences.get(i).getId(), conferenceId)) {
                int position = i + 1;
                conferences.remove(i);
                if (conferences.isEmpty()) {
                    notifyDataSetChanged();
                } else {
                    notifyItemRemoved(position);
                }
                break;
            }
        }
    }

    public void setOnItemClickListener(OnItemEventListener listener) {
        this.listener = listener;
    }

    @Override
    public ConfViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == VIEW_TYPE_EMPTY) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_conference_item_empty, parent,false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_conference_item, parent,false);
        }
        return new ConfViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ConfViewHolder holder, int position) {
        // In the empty state the placeholder row has no data to bind.
        if (conferences == null || conferences.size() <= 0) {
            return;
        }
        ConfInfo confItem = conferences.get(position);
        String confName = confItem.getDescription();
        holder.tvConfName.setText(confName);
        long startTime = confItem.getStartTime();
        long endTime = confItem.getEndTime();
        holder.tvConfTime.setText(String.format("%s - %s",
                TimeUtil.unixTimestamp2BeijingTime(startTime, "HH:mm"),
                TimeUtil.unixTimestamp2BeijingTime(endTime, "HH:mm")));

        ImageView ivConfStatus = (ImageView) holder.confStatusView;
        // Status 1 and status 10 each get their own dot; any other code falls back to the
        // not-started dot.
        switch (confItem.getStatus()) {
            case 1:
                ivConfStatus.setImageResource(R.drawable.ic_started_dot);
                break;
            case 10:
                ivConfStatus.setImageResource(R.drawable.ic_ended_dot);
                break;
            default:
                ivConfStatus.setImageResource(R.drawable.ic_not_start_dot);
        }
    }

    @Override
    public int getItemCount() {
        // Reports a single row so the empty placeholder is still shown.
        if (conferences == null || conferences.isEmpty()) {
            return 1;
        }
        return conferences.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An empty list maps every position to the placeholder type; otherwise each position
        // returns itself as its type.
        if (conferences == null || conferences.size() <= 0) {
            return VIEW_TYPE_EMPTY;
        }
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ConfViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView tvConfName;
        private final TextView tvConfTime;
        private final ImageView ivCover;
        private final View confStatusView;

        ConfViewHolder(View itemView) {
            super(itemView);
            tvConfName = (TextView) itemView.findViewById(R.id.tv_meeting_name);
            tvConfTime = (TextView) itemView.findViewById(R.id.tv_meeting_time);
            ivCover = (ImageView) itemView.findViewById(R.id.iv_cover);
            confStatusView = itemView.findViewById(R.id.status_view);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Shifts the adapter position down by one before the lookup. The bounds check below
            // drops any click that lands outside the list, including position 0, which becomes -1.
            int pos = getAbsoluteAdapterPosition() - 1;
            LogUtil.d(TAG, "pos="+pos);
            // Clicks are ignored when no listener is set or the list is empty, which covers taps
            // on the placeholder row.
            if (listener != null && conferences != null && conferences.size() > 0) {
                if (pos >= 0 && pos < conferences.size()) {
                    listener.onItemClick(v, conferences.get(pos));
                }
            }
        }
    }

    public interface OnItemEventListener {
        void onItemClick(View view, ConfInfo conf);
    }
}
