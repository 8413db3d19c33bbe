/*
 * Lists aggregate messages for lotteries, lottery logs and questionnaires in a RecyclerView built
 * on MAdapter. getItemViewType maps each message type to one of three layouts, and
 * onCreateViewHolder inflates the layout for that id. Binding sets the name text only when the
 * message data is a LotterySummary or a LotteryWinner.
 */
package com.alvoria.phone.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alvoria.phone.R;
import com.alvoria.phone.model.AggregateMessage;
import com.alvoria.phone.model.LotterySummary;
import com.alvoria.phone.model.LotteryWinner;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.MViewHolder;

import java.util.List;

/**
 * 问卷 抽奖
 */
public class QuestionAdapter extends MAdapter<AggregateMessage, QuestionAdapter.QuestionViewHolder> {

    /**
     * View type ids: getItemViewType returns them and RecyclerView passes them back as viewType
     * when creating holders.
     */
    private static final int VIEW_LOTTERY = 0;
    private static final int VIEW_QUESTIONNAIRE = 1;
    private static final int VIEW_LOTTERY_LOG = 2;

    public QuestionAdapter(List<AggregateMessage> dataList) {
        super(dataList);
    }

    @NonNull
    @Override
    public QuestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Every viewType other than lottery and lottery log, questionnaire included, gets the
        // questionnaire layout. All three layouts share one holder class, which looks up
        // tv_lottery_name in each.
        if (viewType == VIEW_LOTTERY) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_live_lottery_item, parent, false);
            return new QuestionViewHolder(view);
        } else if (viewType == VIEW_LOTTERY_LOG) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_live_lottery_log_item, parent, false);
            return new QuestionViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_live_questionnaire_item, parent, false);
            return new QuestionViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull QuestionViewHolder holder, int position) {
        // The inherited bind runs first, before the data at this position is read.
        super.onBindViewHolder(holder, position);
        AggregateMessage aggregateMessage = dataList.get(position);
        // The text is chosen by the class of the data object, not by the message type. Data of any
        // other class leaves the name view untouched.
        if (aggregateMessage.getData() instanceof LotterySummary){
            LotterySummary lotterySummary = (LotterySummary) aggregateMessage.getData();
            holder.tvLotteryName.setText(lotterySummary.getName());
        }else if (aggregateMessage.getData() instanceof LotteryWinner){
            LotteryWinner lotteryWinner = (LotteryWinner) aggregateMessage.getData();
            holder.tvLotteryName.setText(lotteryWinner.getName());
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Only LOTTERY and LOTTERY_LOG get their own ids; every other type falls back to the
        // questionnaire layout.
        if (dataList.get(position).getType() == AggregateMessage.MessageType.LOTTERY) {
            return VIEW_LOTTERY;
        } else if (dataList.get(position).getType() == AggregateMessage.MessageType.LOTTERY_LOG) {
            return VIEW_LOTTERY_LOG;
        } else {
            return VIEW_QUESTIONNAIRE;
        }
    }

    static class QuestionViewHolder extends MViewHolder {
        private TextView tvLotteryName;

        public QuestionViewHolder(@NonNull View itemView) {
            super(itemView);
            tvLotteryName = itemView.findViewById(R.id.tv_lottery_name);
        }
    }
}
