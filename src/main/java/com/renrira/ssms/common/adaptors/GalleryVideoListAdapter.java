/*
 * Binds an array of videos to rows showing each title and a YouTube thumbnail built from the video
 * id. A tapped row is passed to the VideoPlayer given at construction, which receives the video's
 * type, id and title through loadVideo. A null array is treated as an empty list.
 */
package com.renrira.ssms.common.adaptors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renrira.ssms.R;
import com.renrira.ssms.common.VideoPlayer;
import com.renrira.ssms.model.Video;

public class GalleryVideoListAdapter extends RecyclerView.Adapter<GalleryVideoListAdapter.MyViewHolder> {

    private Context context;
    /**
     * May be null; getItemCount then reports 0, so no row is ever bound from it.
     */
    private Video[] videos;
    private VideoPlayer player;

    public GalleryVideoListAdapter(Context context, Video[] videos,
                                   VideoPlayer player) {
        this.context = context;
        this.videos = videos;
        this.player = player;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent, false);
        return new MyViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Video video = this.videos[position];
        holder.title.setText(video.getTitle());
        // The video id fills the thumbnail URL, so a wrong id just leaves the placeholder;
        // dontAnimate shows the image without a transition.
        String url = String.format("https://img.youtube.com/vi/%s/0.jpg", video.getId());
        Glide.with(this.context)
                .load(url)
                .placeholder(R.drawable.no_thumbnail)
                .dontAnimate()
                .into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return videos == null ? 0 : videos.length;
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView title;
        private ImageView thumbnail;

        MyViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Every row is a video, so the adapter position indexes the videos array directly.
            int position = getAdapterPosition();
            Video video = GalleryVideoListAdapter.this.videos[position];
            // loadVideo starts playback, unlike the cue used for the first video when the list
            // loads.
            player.loadVideo(video.getType(), video.getId(), video.getTitle());
        }
    }
}
