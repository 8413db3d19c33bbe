/*
 * Shows a list of strings, one TextView per row, using a raw RecyclerView.Adapter, so
 * onBindViewHolder casts each holder to its own SimpleViewHolder type.
 */
package com.alvoria.phone.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alvoria.phone.R;

import java.util.List;

public class SimpleTextListAdapter extends RecyclerView.Adapter {

    private List<String>  list;

    public SimpleTextListAdapter(List<String> list){
        this.list=list;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view=LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_simple_text_item,parent,false);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The empty check comes before the cast and the get; an empty or null list also gives an
        // item count of 0.
        if (list!=null && list.size()>0){
            ((SimpleViewHolder)holder).tvText.setText(list.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return list!=null?list.size():0;
    }

    /**
     * Holds the one TextView looked up when the row is created, so binding needs no further
     * lookups.
     */
    class SimpleViewHolder extends RecyclerView.ViewHolder{
        TextView tvText;
        public SimpleViewHolder(@NonNull View itemView) {
            super(itemView);
            tvText=itemView.findViewById(R.id.tv_text);
        }
    }
}
