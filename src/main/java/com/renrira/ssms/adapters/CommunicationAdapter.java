/*
 * Shows each communication thread as a one-line row with its subject, using the platform's
 * simple_list_item_1 layout. Each view holder is its own click listener and forwards its row's
 * thread to CommunicationsActivity.openCommunication. The array is kept as given, so new data is
 * shown by replacing the adapter.
 */
package com.renrira.ssms.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrira.ssms.CommunicationsActivity;
import com.renrira.ssms.model.Communication;

/**
 * The user's communication threads by subject; a row opens its thread.
 */
public class CommunicationAdapter extends RecyclerView.Adapter<CommunicationAdapter.MyViewHolder> {

    private final CommunicationsActivity activity;
    private final Communication[] communications;

    public CommunicationAdapter(CommunicationsActivity activity, Communication[] communications) {
        this.activity = activity;
        this.communications = communications;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the row its layout params
        // without adding it; RecyclerView adds it itself.
        return new MyViewHolder(LayoutInflater.from(activity)
                .inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    /**
     * The root of simple_list_item_1 is a TextView, so itemView is cast to TextView directly.
     */
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(communications[position].getSubject());
    }

    @Override
    public int getItemCount() {
        return communications.length;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public MyViewHolder(View mView) {
            super(mView);
            mView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION comes back when the row has been removed or the data changed before the
            // next layout; such clicks are ignored.
            if (position == RecyclerView.NO_POSITION) return;
            activity.openCommunication(communications[position]);
        }
    }
}
