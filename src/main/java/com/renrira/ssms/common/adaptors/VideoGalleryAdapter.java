/*
 * Shows video albums in an adapter built on AbstractRecyclerViewFooterAdapter, which receives the
 * item list and the load-more listener and supplies getItem. Each row shows the album's video
 * count, title, a YouTube thumbnail built from the album id, and its date. Tapping a row opens
 * GalleryVideoListActivity for that album, passing its pk and title as string extras. Rows are
 * created and bound through onCreateBasicItemViewHolder and onBindBasicItemView.
 */
package com.renrira.ssms.common.adaptors;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.renrira.ssms.R;
import com.renrira.ssms.common.GalleryVideoListActivity;
import com.renrira.ssms.model.VideoGallery;
import com.renrira.ssms.scroll.AbstractRecyclerViewFooterAdapter;
import com.renrira.ssms.scroll.OnLoadMoreListener;
import com.renrira.ssms.util.Util;

import java.util.List;

public class VideoGalleryAdapter extends AbstractRecyclerViewFooterAdapter<VideoGallery> {

    private Context context;
    private final Lifecycle lifecycle;

    public VideoGalleryAdapter(Context context, RecyclerView recyclerView,
                               List<VideoGallery> galleries, Lifecycle lifecycle,
                               OnLoadMoreListener onLoadMoreListener) {
        // The list, RecyclerView and load-more listener go to the base class, which owns the items
        // that getItem reads.
        super(context, recyclerView, galleries, onLoadMoreListener);
        this.context = context;
        this.lifecycle = lifecycle;
    }

    @Override
    public RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_gallery_item, parent, false);
        return new MyViewHolder(mView);
    }

    @Override
    public void onBindBasicItemView(RecyclerView.ViewHolder holder, int position) {
        MyViewHolder itemViewHolder = (MyViewHolder) holder;
        VideoGallery gallery = getItem(position);
        // The count is shown through String.valueOf, so a count of 12 reads "12 videos".
        itemViewHolder.videoCountView.setText(String.format("%s videos", String.valueOf(gallery.getCount())));
        itemViewHolder.titleView.setText(gallery.getTitle());
        // The album id is used as a YouTube video id for the thumbnail; the placeholder shows
        // while it loads.
        String url = String.format("https://img.youtube.com/vi/%s/0.jpg", gallery.getId());
        Glide.with(this.context)
                .load(url)
                .placeholder(R.drawable.no_thumbnail)
                .dontAnimate()
                .into(itemViewHolder.thumbnailView);
        // Pattern gives a two-digit day, short month name and four-digit year.
        itemViewHolder.dateView.setText(Util.formatDate(gallery.getDate(),"dd MMM yyyy"));
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView thumbnailView;
        private final TextView titleView;
        private final TextView videoCountView;
        private final TextView dateView;
        private YouTubePlayer youTubePlayer;
        private String currentVideoId;

        public MyViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            thumbnailView = view.findViewById(R.id.thumbnail);
            titleView = view.findViewById(R.id.title);
            videoCountView = view.findViewById(R.id.video_count);
            dateView = view.findViewById(R.id.date);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A tap while the row has no adapter position, such as during removal or a pending
            // change, is ignored.
            if (position == RecyclerView.NO_POSITION) return;
            VideoGallery gallery = getItem(position);
            Intent i =new Intent(context, GalleryVideoListActivity.class);
            // Sent as a string because GalleryVideoListActivity reads gallery_pk with
            // getStringExtra and parses it to a long.
            i.putExtra("gallery_pk", String.valueOf(gallery.getPk()));
            i.putExtra("title", String.valueOf(gallery.getTitle()));
            context.startActivity(i);
        }
    }
}
