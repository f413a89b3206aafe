/*
 * Binds a list of call records to RecyclerView rows, one row per record, filled from the record's
 * community name, device name and call time getters. setData only swaps the list reference and
 * does not notify the adapter, so the caller must refresh it afterwards for the rows to change.
 */
package com.oblafen.zwsh.activity.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oblafen.base.database.table.CallRecord;
import com.oblafen.zwsh.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 来电记录列表：每行显示社区、门口机和来电时间
 */
public class CallRecordAdapter extends RecyclerView.Adapter<CallRecordAdapter.ViewHolder> {
    /**
     * Starts as an empty list so getItemCount is 0 before setData. setData keeps the caller's own
     * list, so later changes to that list show at the next bind. A null list would make
     * getItemCount throw.
     */
    private List<CallRecord> records = new ArrayList<>();

    public void setData(List<CallRecord> records) {
        this.records = records;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_call_record, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CallRecord record = records.get(position);
        holder.tvCommunityName.setText(record.getCommunityName());
        holder.tvDeviceName.setText(record.getDeviceName());
        holder.tvCallTime.setText(record.getCallTime());
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Looks up the three TextViews once per inflated row, so onBindViewHolder only has to set
     * their text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvCommunityName, tvDeviceName, tvCallTime;

        ViewHolder(View itemView) {
            super(itemView);
            tvCommunityName = itemView.findViewById(R.id.tvCommunityName);
            tvDeviceName = itemView.findViewById(R.id.tvDeviceName);
            tvCallTime = itemView.findViewById(R.id.tvCallTime);
        }
    }
}
