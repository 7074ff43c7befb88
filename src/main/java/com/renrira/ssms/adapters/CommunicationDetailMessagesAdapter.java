package com.renrira.ssms.adapters;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrira.ssms.CommunicationDetailActivity;

import java.util.List;

public class CommunicationDetailMessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final CommunicationDetailActivity activity;
    private final List<Object> messages;

    public CommunicationDetailMessagesAdapter(CommunicationDetailActivity activity, List<Object> messages) {
        this.activity = activity;
        this.messages = messages;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new TextView(activity)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(String.valueOf(messages.get(position)));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
