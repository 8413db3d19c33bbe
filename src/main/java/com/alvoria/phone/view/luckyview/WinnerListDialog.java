/*
 * Shows a dialog listing lottery winners. The list given to the constructor is placed in a
 * vertical MRecyclerView with refresh turned off. WinnerAdapter inflates one row per winner and
 * fills in its phone and name. Tapping the close icon dismisses the dialog.
 */
package com.alvoria.phone.view.luckyview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.alvoria.phone.R;
import com.alvoria.phone.model.LotteryWinner;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.MRecyclerView;
import com.alvoria.phone.view.recyclerview.MViewHolder;
import com.mideto.base.json.JsonUtils;

import java.util.List;

public class WinnerListDialog extends BaseDialog {
    /**
     * Read only in onCreate, so the adapter gets this list when the dialog is created. A null list
     * shows no rows, because getItemCount returns zero for it.
     */
    private List<LotteryWinner.WinnerSummary> winnerSummaryList;

    public WinnerListDialog(Context context, List<LotteryWinner.WinnerSummary> winnerSummaryList) {
        super(context);
        this.winnerSummaryList = winnerSummaryList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRecyclerView recyclerView = findViewById(R.id.rv_winner_list);
        recyclerView.setRefresh(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new WinnerAdapter(winnerSummaryList));
        findViewById(R.id.iv_close).setOnClickListener(v -> dismiss());
    }

    @Override
    public int getContentViewId() {
        return R.layout.dialog_winner_list;
    }

    static class WinnerAdapter extends MAdapter<LotteryWinner.WinnerSummary, WinnerAdapter.WinnerViewHoler> {
        public WinnerAdapter(List<LotteryWinner.WinnerSummary> dataList) {
            super(dataList);
            // Logs the entire list as JSON each time an adapter is built.
            LogUtil.d("WinnerAdapter", JsonUtils.toJson(dataList));
        }

        @NonNull
        @Override
        public WinnerViewHoler onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_winner_list, parent, false);
            return new WinnerViewHoler(view);
        }

        @Override
        public void onBindViewHolder(@NonNull WinnerViewHoler holder, int position) {
            // The base binding runs first. dataList is inherited from MAdapter, and each row reads
            // the entry at its own position.
            super.onBindViewHolder(holder, position);
            LogUtil.d("WinnerAdapter", "onBindViewHolder: " + position);
            LotteryWinner.WinnerSummary winnerSummary = dataList.get(position);
            holder.tvPhone.setText(winnerSummary.getPhone());
            holder.tvName.setText(winnerSummary.getName());
        }

        @Override
        public int getItemCount() {
            // A null list gives zero rows instead of a NullPointerException.
            return dataList != null ? dataList.size() : 0;
        }

        /**
         * Looks up both text views once per inflated row, so binding only sets text.
         */
        static class WinnerViewHoler extends MViewHolder {
            TextView tvPhone;
            TextView tvName;

            public WinnerViewHoler(@NonNull View itemView) {
                super(itemView);
                tvPhone = itemView.findViewById(R.id.tv_phone);
                tvName = itemView.findViewById(R.id.tv_name);
            }
        }
    }
}
