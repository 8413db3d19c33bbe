/*
 * Binds log-file entries to list rows, each showing a selection checkbox, the file name, a
 * readable size and the last-modified time. A full bind fills all four views. A "select" payload
 * refreshes only the checkbox, so toggling a selection does not redraw the whole row. The static
 * size formatter keeps no adapter state and is public.
 */
package com.alvoria.phone.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alvoria.phone.R;
import com.alvoria.phone.model.LogFileInfo;
import com.alvoria.phone.utils.TimeUtil;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.MViewHolder;

import java.text.DecimalFormat;
import java.util.List;

public class LogListAdapter extends MAdapter<LogFileInfo, LogListAdapter.LogFileViewHolder> {

    public LogListAdapter(List<LogFileInfo> dataList) {
        super(dataList);
    }

    @NonNull
    @Override
    public LogFileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_log_file_item, parent, false);
        return new LogFileViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull LogFileViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (dataList.isEmpty()) {
            return; // MAdapter's empty row: no log files yet
        }
        LogFileInfo logFileInfo = dataList.get(position);
        holder.cbSelected.setChecked(logFileInfo.isSelected());
        holder.tvFileName.setText(logFileInfo.getFileName());
        holder.tvFileSize.setText(getNetFileSizeDescription(logFileInfo.getFileSize()));
        // getLastModifyTime() must be non-null; the milliseconds from its getTime() are formatted
        // down to the second.
        holder.tvLastModifyTime.setText(TimeUtil.unixTimestamp2BeijingTime(logFileInfo.getLastModifyTime().getTime(), "yyyy-MM-dd HH:mm:ss"));
    }

    @Override
    public void onBindViewHolder(@NonNull LogFileViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Payloads are matched by their string form, so any object whose toString() is "select"
        // triggers the checkbox-only refresh. The loop stops at the first match and ignores any
        // other payload.
        super.onBindViewHolder(holder, position, payloads);
        for (Object payload : payloads) {
            String flag = String.valueOf(payload);
            if ("select".equals(flag)) {
                holder.cbSelected.setChecked(dataList.get(position).isSelected());
                return;
            }
        }
    }

    /**
     * Picks the largest 1024-based unit the size reaches and prints one decimal place. For
     * example, 1536 gives 1536 / 1024 = 1.5, so "1.5KB"; exactly 1048576 gives "1.0MB"; 512 stays
     * whole as "512B"; zero or a negative size gives "0B".
     */
    public static String getNetFileSizeDescription(long size) {
        StringBuilder bytes = new StringBuilder();
        // The pattern always keeps one decimal place and rounds with DecimalFormat's default
        // half-even mode.
        DecimalFormat format = new DecimalFormat("###.0");
        if (size >= 1024 * 1024 * 1024) {
            double i = (size / (1024.0 * 1024.0 * 1024.0));
            bytes.append(format.format(i)).append("GB");
        } else if (size >= 1024 * 1024) {
            double i = (size / (1024.0 * 1024.0));
            bytes.append(format.format(i)).append("MB");
        } else if (size >= 1024) {
            double i = (size / (1024.0));
            bytes.append(format.format(i)).append("KB");
        } else if (size <= 0) {
            bytes.append("0B");
        } else {
            // Here size is between 1 and 1023, so the int cast cannot truncate.
            bytes.append((int) size).append("B");
        }
        return bytes.toString();
    }

    static class LogFileViewHolder extends MViewHolder {
        CheckBox cbSelected;
        TextView tvFileName;
        TextView tvFileSize;
        TextView tvLastModifyTime;

        public LogFileViewHolder(@NonNull View itemView) {
            super(itemView);
            cbSelected = itemView.findViewById(R.id.cb_select_upload);
            tvFileName = itemView.findViewById(R.id.tv_file_name);
            tvFileSize = itemView.findViewById(R.id.tv_file_size);
            tvLastModifyTime = itemView.findViewById(R.id.tv_last_modify_time);
        }
    }
}
