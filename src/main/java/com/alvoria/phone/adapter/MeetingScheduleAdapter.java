/*
 * Lists scheduled conferences grouped by calendar day, with each row showing its time span and
 * description. A row gets a date heading only when its start falls on a different local day than
 * the previous row's. A null or empty list yields a single placeholder row built from a separate
 * empty layout. updateConferences replaces the list contents and addConferences appends to them.
 * Row clicks pass the matching ConfInfo to the listener set through setOnItemClickListener.
 */
package com.alvoria.phone.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alvoria.phone.R;
import com.alvoria.phone.utils.TimeUtil;

import ecm.model.ConfInfo;

import java.util.List;
import java.util.TimeZone;

/**
 * @Desc: 日程会议
 */
public class MeetingScheduleAdapter extends RecyclerView.Adapter {
    /**
     * Both update methods change this list in place, so it must be non-null and modifiable.
     */
    private List<ConfInfo> confInfos;
    private ConferenceAdapter.OnItemEventListener listener;
    private static final int VIEW_TYPE_EMPTY = -1;

    public MeetingScheduleAdapter(List<ConfInfo> confInfos) {
        this.confInfos = confInfos;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = null;
        if (viewType == VIEW_TYPE_EMPTY) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_conference_item_empty, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_meeting_schedule_item, parent, false);
        }
        return new MeetingScheduleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The placeholder row has no data to bind.
        if (confInfos == null || confInfos.size() == 0) {
            return;
        }
        MeetingScheduleViewHolder meetingScheduleViewHolder = (MeetingScheduleViewHolder) holder;
        ConfInfo confInfo = confInfos.get(position);
        if (confInfo == null) {
            return;
        }
        // Assumes the list is ordered by start time. For example, conferences at 09:00 and 14:00
        // on the same day show the date once, above the first row.
        if (position != 0 &&
            isSameDay(confInfos.get(position - 1).getStartTime(), confInfo.getStartTime(), TimeZone.getDefault())) {
            meetingScheduleViewHolder.tvDate.setVisibility(View.GONE);
        } else {
            meetingScheduleViewHolder.tvDate.setVisibility(View.VISIBLE);
            meetingScheduleViewHolder.tvDate.setText(
                    TimeUtil.unixTimestamp2BeijingTime(confInfo.getStartTime(), "MM-dd EEEE"));
        }
        meetingScheduleViewHolder.tvTime.setText(getConfRealTime(confInfo));
        meetingScheduleViewHolder.tvName.setText(confInfo.getDescription());
    }

    /**
     * Uses the actual start and end times when they are positive and falls back to the scheduled
     * ones. For example, a real start of 0, a scheduled 09:00 start and a real end at 10:15 give
     * "09:00 - 10:15".
     */
    private String getConfRealTime(ConfInfo confInfo) {
        String start = confInfo.getRealStartTime() > 0
            ? TimeUtil.unixTimestamp2BeijingTime(confInfo.getRealStartTime(), "HH:mm")
            : TimeUtil.unixTimestamp2BeijingTime(confInfo.getStartTime(), "HH:mm");
        String end = confInfo.getRealEndTime() > 0
            ? TimeUtil.unixTimestamp2BeijingTime(confInfo.getRealEndTime(), "HH:mm")
            : TimeUtil.unixTimestamp2BeijingTime(confInfo.getEndTime(), "HH:mm");
        return start + " - " + end;
    }

    /**
     * The ±24-hour difference check quickly rejects times that are far apart, before the local day
     * numbers are compared.
     */
    public static boolean isSameDay(long date1, long date2, TimeZone timeZone) {
        long diff = date1 - date2;
        return diff < 24 * 60 * 60 * 1000 && diff > -24 * 60 * 60 * 1000 && millis2Days(date1, timeZone) == millis2Days(date2, timeZone);
    }

    /**
     * Shifts the UTC millis by the zone offset at that instant, then counts whole days. With a +8
     * h offset, 57,600,000 ms maps to (28,800,000 + 57,600,000) / 86,400,000 = day 1.
     */
    private static long millis2Days(long millis, TimeZone timeZone) {
        return (timeZone.getOffset(millis) + millis) / (24 * 60 * 60 * 1000);
    }

    @Override
    public int getItemCount() {
        // Reports one row when there is no data, so the placeholder can be shown.
        return confInfos == null || confInfos.size() <= 0 ? 1 : confInfos.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (confInfos == null || confInfos.size() <= 0) {
            return VIEW_TYPE_EMPTY;
        } else {
            // Each data row uses its position as its view type. onCreateViewHolder inflates the
            // schedule layout for every type other than VIEW_TYPE_EMPTY.
            return position;
        }
    }

    public void updateConferences(List<ConfInfo> confInfos) {
        // Copies the new items into the existing list instead of replacing the reference, then
        // redraws every row.
        this.confInfos.clear();
        this.confInfos.addAll(confInfos);
        notifyDataSetChanged();
    }

    public void addConferences(List<ConfInfo> confInfos) {
        int start = this.confInfos.size();
        this.confInfos.addAll(confInfos);
        // MRecyclerView's refresh header takes position 0, so the new rows start one further on.
        notifyItemRangeInserted(start + 1, confInfos.size());
    }

    public void setOnItemClickListener(ConferenceAdapter.OnItemEventListener listener) {
        this.listener = listener;
    }

    class MeetingScheduleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvDate;
        TextView tvTime;
        TextView tvName;
        TextView ivCover;

        public MeetingScheduleViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvName = itemView.findViewById(R.id.tv_name);
            ivCover = itemView.findViewById(R.id.iv_cover);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Subtracts the header offset, then checks the bounds so that clicks on the header or
            // the placeholder are ignored.
            int position = getAbsoluteAdapterPosition() - 1;
            if (listener != null && confInfos != null && confInfos.size() > 0
                && position >= 0 && position < confInfos.size()) {
                listener.onItemClick(v, confInfos.get(position));
            }
        }
    }
}
