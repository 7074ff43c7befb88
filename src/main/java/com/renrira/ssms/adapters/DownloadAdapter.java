/*
 * Binds Download items to rows of a paging recycler list and gives each row one of four
 * presentations, chosen by the item's source: a YouTube thumbnail, an open-link button, an
 * embedded Vimeo player, or a file icon. A null source is shown as a file. For files, the
 * attachment JSON supplies the name and type, and FileFinder decides whether the row shows an
 * open-folder or a download icon. Tapping that icon starts a DownloadFileAsync for the
 * attachment's url. The holder sets its click handlers once, and each handler looks up the item by
 * its adapter position at click time.
 */
package com.renrira.ssms.adapters;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ct7ct7ct7.androidvimeoplayer.view.VimeoPlayerActivity;
import com.ct7ct7ct7.androidvimeoplayer.view.VimeoPlayerView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renrira.ssms.DownloadDetailActivity;
import com.renrira.ssms.R;
import com.renrira.ssms.common.youtube.YouTubeStandalonePlayer;
import com.renrira.ssms.common.youtube.YoutubeHelper;
import com.renrira.ssms.model.Download;
import com.renrira.ssms.scroll.AbstractRecyclerViewFooterAdapter;
import com.renrira.ssms.scroll.OnLoadMoreListener;
import com.renrira.ssms.util.DownloadFileAsync;
import com.renrira.ssms.util.FileFinder;
import com.renrira.ssms.util.Util;

import java.util.Calendar;
import java.util.List;

public class DownloadAdapter extends AbstractRecyclerViewFooterAdapter<Download> {

    /**
     * Kept to launch the detail, player and link screens from the holder click handlers.
     */
    private final Activity activity;

    public DownloadAdapter(Activity activity, RecyclerView recyclerView, List<Download> objects, OnLoadMoreListener onLoadMoreListener) {
        super(activity, recyclerView, objects, onLoadMoreListener);
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_download, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindBasicItemView(RecyclerView.ViewHolder viewHolder, int position) {
        MyViewHolder holder = (MyViewHolder) viewHolder;
        Download download = getItem(position);

        // Matching is case-insensitive, so "YouTube" and "youtube" both reach the first case.
        String source = download.getSource();
        if (source != null) {
            switch (source.toLowerCase()) {
                case "youtube":
                    updateYoutubeVideoView(holder, download);
                    break;
                case "link":
                    updateLinkView(holder);
                    break;
                case "vimeo":
                    updateVimeoVideoView(holder, download);
                    break;
                case "attachment":
                    updateDownloadFileView(holder, download);
                    break;
            }
        } else {
            updateDownloadFileView(holder, download);
        }
        final TextView titleView = holder.titleView;
        titleView.setText(download.getTitle());

        final TextView dateView = holder.dateView;
        // created_on is read as epoch milliseconds. A value of zero or less clears the text, so a
        // recycled row does not keep the previous item's date.
        if (download.getCreated_on() > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(download.getCreated_on());
            // hh is a 12-hour clock, so the pattern ends with an AM/PM marker.
            dateView.setText(Util.formatDate(calendar.getTime(), "dd MMM yyyy hh:mm a"));
        } else {
            dateView.setText("");
        }
    }

    /**
     * Each of the four update methods sets the visibility of all four views, because a recycled
     * holder may still show the layout of another source.
     */
    private void updateLinkView(MyViewHolder holder) {
        holder.youTubeThumbnailView.setVisibility(View.GONE);
        holder.iconView.setVisibility(View.GONE);
        holder.vimeoPlayer.setVisibility(View.GONE);
        holder.openLinkView.setVisibility(View.VISIBLE);
    }

    private void updateYoutubeVideoView(MyViewHolder holder, Download download) {
        holder.youTubeThumbnailView.setVisibility(View.VISIBLE);
        holder.iconView.setVisibility(View.GONE);
        holder.openLinkView.setVisibility(View.GONE);
        holder.vimeoPlayer.setVisibility(View.GONE);
        // YoutubeHelper turns the item's link into a thumbnail URL. The placeholder shows until
        // the image loads, and dontAnimate skips the transition on recycled image views.
        Glide.with(context)
                .load(YoutubeHelper.getYoutubeVideoThumbnailUrl(download.getLink()))
                .placeholder(R.drawable.no_thumbnail)
                .dontAnimate()
                .into(holder.youTubeThumbnailView);
    }

    private void updateVimeoVideoView(MyViewHolder holder, Download download) {
        holder.youTubeThumbnailView.setVisibility(View.GONE);
        holder.iconView.setVisibility(View.GONE);
        holder.openLinkView.setVisibility(View.GONE);
        holder.vimeoPlayer.setVisibility(View.VISIBLE);
        // The link must hold a numeric Vimeo id; otherwise parseInt throws NumberFormatException.
        // The player is initialized again on every bind.
        holder.vimeoPlayer.initialize(true, Integer.parseInt(download.getLink()));
    }

    private void updateDownloadFileView(MyViewHolder holder, Download download) {
        holder.youTubeThumbnailView.setVisibility(View.GONE);
        holder.iconView.setVisibility(View.VISIBLE);
        holder.openLinkView.setVisibility(View.GONE);
        holder.vimeoPlayer.setVisibility(View.GONE);
        // file_pk is a string and wins when present, so "42" gives 42. When it is null, the item's
        // own pk is used. The click handler derives the key the same way, so the file is looked up
        // and saved under the same key.
        final long pk = download.getFile_pk() == null ? download.getPk() : Long.parseLong(download.getFile_pk());

        // The attachment JSON must contain original_file_name, or getAsString fails on the missing
        // element. ctype is optional, and both an absent key and a JSON null give a null type.
        final JsonObject attachmentData = Util.convert(download.getAttachment(), JsonObject.class);
        String fileName = attachmentData.get("original_file_name").getAsString();
        JsonElement ctypeJson = attachmentData.get("ctype");
        String ctype = null;
        if (ctypeJson != null && !ctypeJson.isJsonNull()) {
            ctype = ctypeJson.getAsString();
        }
        // The lookup is keyed by name, type, pk and the "Downloads" folder label. Its result only
        // picks which icon string the text view shows.
        boolean exists = FileFinder.findFile(context, fileName, ctype, pk, "Downloads");
        if (exists) {
            holder.iconView.setText(R.string.ssms_icon_folder_open);
        } else {
            holder.iconView.setText(R.string.ssms_icon_download);
        }
    }

    /**
     * Listeners are attached once per holder and resolve the item when clicked. A position of
     * NO_POSITION means the holder is unbound, and the click is then dropped.
     */
    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView iconView;
        private final TextView titleView;
        private final TextView dateView;

        private final ImageView youTubeThumbnailView;
        private final View openLinkView;
        private final VimeoPlayerView vimeoPlayer;
        private final View infoView;


        MyViewHolder(View view) {
            super(view);
            this.iconView = view.findViewById(R.id.download_file);
            this.titleView = view.findViewById(R.id.title);
            this.dateView = view.findViewById(R.id.date);
            this.youTubeThumbnailView = view.findViewById(R.id.youtube_thumbnail);
            this.openLinkView = view.findViewById(R.id.open_link_view);
            this.vimeoPlayer = view.findViewById(R.id.vimeoPlayer);
            this.infoView = view.findViewById(R.id.info_content);

            // add events

            iconView.setOnClickListener(this);

            // Passing the Download as an extra requires it to be Serializable or Parcelable,
            // because only those putExtra overloads accept an object.
            infoView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // NO_POSITION means the holder is no longer bound to an adapter position, for
                // example while the item is being removed, so the click is ignored.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Download download = getItem(position);
                Intent infoIntent = new Intent(activity, DownloadDetailActivity.class);
                infoIntent.putExtra("download", download);
                activity.startActivity(infoIntent);
            });

            vimeoPlayer.setFullscreenVisibility(true);
            // The player view itself is handed to VimeoPlayerActivity.createIntent. A null link
            // only logs an error.
            vimeoPlayer.setFullscreenClickListener(view1 -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                if (getItem(position).getLink() != null) {
                    Intent intent = VimeoPlayerActivity.createIntent(activity, "REQUEST_ORIENTATION_AUTO", vimeoPlayer);
                    context.startActivity(intent);
                } else {
                    Log.e("Vimeo Video", "Video Id not found to play");
                }
            });

            // The link is handed straight to YouTubeStandalonePlayer as the video reference.
            youTubeThumbnailView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Download download = getItem(position);
                if (download.getLink() != null) {
                    Intent videoIntent = YouTubeStandalonePlayer.createVideoIntent(activity, download.getLink());
                    context.startActivity(videoIntent);
                } else {
                    Log.e("Youtube Video", "Video Id not found to play");
                }
            });

            // A null link logs an error instead of opening anything.
            openLinkView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Download download = getItem(position);
                if (download.getLink() != null) {
                    Util.openLink(context, download.getLink());
                } else {
                    Log.e("Download Link", "Link not found to open");
                }
            });
        }

        /**
         * Only the file icon uses this listener. The item position is passed on to
         * DownloadFileAsync together with the key, the type, the "Downloads" label and the title.
         */
        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            Download item = DownloadAdapter.this.getItem(position);
            long pk = item.getFile_pk() == null ? item.getPk() : Long.parseLong(item.getFile_pk());
            final JsonObject attachmentData = Util.convert(item.getAttachment(), JsonObject.class);
            JsonElement ctypeJson = attachmentData.get("ctype");
            String ctype = null;
            if (ctypeJson != null && !ctypeJson.isJsonNull()) {
                ctype = ctypeJson.getAsString();
            }
            String original_file_name = attachmentData.get("original_file_name").getAsString();
            DownloadFileAsync downloadFileAsync = new DownloadFileAsync(context,
                    original_file_name, ctype, position, pk,
                    "Downloads", item.getTitle());
            // The attachment JSON must contain a url element, which becomes the task's argument.
            downloadFileAsync.execute(attachmentData.get("url").getAsString());
        }
    }
}
