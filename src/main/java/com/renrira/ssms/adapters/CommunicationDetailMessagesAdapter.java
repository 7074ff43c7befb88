/*
 * Binds a mixed list into a RecyclerView: Long entries become day-header rows and ChatMessage
 * entries become chat bubbles, with the view type (0 or 1) chosen from each element's runtime
 * class. Each message row fills an attachments container. Image thumbnails open a gallery of that
 * message's images, audio badges toggle playback through the activity, and other files open in a
 * viewer. Playback state is split between the two classes: isPlayingMedia, startPlaying and
 * stopPlaying belong to the activity, while playingButton records which badge icon to reset when
 * playback stops.
 */
package com.renrira.ssms.adapters;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renrira.ssms.CommunicationDetailActivity;
import com.renrira.ssms.R;
import com.renrira.ssms.ScrollableGalleryViewActivity;
import com.renrira.ssms.common.util.FileUtility;
import com.renrira.ssms.model.Album;
import com.renrira.ssms.model.AlbumImage;
import com.renrira.ssms.model.ChatMessage;
import com.renrira.ssms.util.DownloadFileAsync;
import com.renrira.ssms.util.FileFinder;
import com.renrira.ssms.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A Long is a day header, a ChatMessage a message: own ones at the end with their status (10
 * sending, 11 sent, 12 failed), others' at the start with the sender.
 */
public class CommunicationDetailMessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final CommunicationDetailActivity activity;
    private final List<Object> messages;
    /** The stop button of the audio playing, or null. */
    private ImageView playingButton;

    public CommunicationDetailMessagesAdapter(CommunicationDetailActivity activity, List<Object> messages) {
        this.activity = activity;
        this.messages = messages;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a Long is treated as a message, and onBindViewHolder casts it to
        // ChatMessage, so the list must hold only these two types.
        return messages.get(position) instanceof Long ? 0 : 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The same 0/1 type picks the layout here, so a header row never gets the message views
        // that onBindViewHolder looks up for type 1.
        View view = LayoutInflater.from(activity).inflate(viewType == 0 ? R.layout.item_day_header : R.layout.item_chat_message, parent, false);
        if (viewType == 1) {
            // Registration happens once per created view rather than per bind, because a recycled
            // holder keeps it; a long press on the message text then opens the activity's context
            // menu.
            activity.registerForContextMenu(view.findViewById(R.id.message));
        }
        // ViewHolder is abstract, so an empty anonymous subclass is enough; views are found by id
        // on each bind.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        View v = holder.itemView;
        Object item = messages.get(position);
        if (item instanceof Long) {
            ((TextView) v.findViewById(R.id.date)).setText(Util.formatDate(new Date((Long) item), "dd MMM yyyy"));
            return;
        }
        ChatMessage m = (ChatMessage) item;
        boolean self = m.isSelf();
        ((LinearLayout) v).setGravity(self ? Gravity.END : Gravity.START);
        v.findViewById(R.id.bubble).setBackgroundResource(self ? R.color.chat_self : R.color.light_gray);
        TextView sender = v.findViewById(R.id.sender);
        sender.setText(m.getSender());
        // The sender's name shows only on other people's messages, since one's own bubble needs no
        // name.
        sender.setVisibility(self ? View.GONE : View.VISIBLE);
        TextView text = v.findViewById(R.id.message);
        text.setText(m.getMessage());
        // An attachment-only message has empty text, so the text view is hidden to avoid a blank
        // line above the attachments.
        text.setVisibility(TextUtils.isEmpty(m.getMessage()) ? View.GONE : View.VISIBLE);
        ((TextView) v.findViewById(R.id.time)).setText(Util.formatDate(new Date(m.getTimeStamp()), "hh:mm a"));
        TextView status = v.findViewById(R.id.status);
        int s = m.getMessageStatus();
        // Status 10 gives "Sending...", 12 gives "Failed", and any other value (11 included) gives
        // "Sent"; only 12 is shown in red.
        status.setText(s == 10 ? "Sending..." : s == 12 ? "Failed" : "Sent");
        status.setTextColor(Util.getColor(activity, s == 12 ? R.color.material_red_500 : R.color.gray));
        status.setVisibility(self ? View.VISIBLE : View.GONE);
        bindAttachments(v.findViewById(R.id.attachments), m);
    }

    /** Images open the gallery, audio plays in the activity's player, other files in a viewer. */
    private void bindAttachments(LinearLayout container, ChatMessage m) {
        // Rows are recycled, so the previous message's attachment views are removed first; without
        // this, attachments would pile up across binds.
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<AlbumImage> images = new ArrayList<>();
        for (ChatMessage.Attachment a : m.getAttachments()) {
            String url = a.getAttachment();
            // A null MIME type becomes "", which matches neither "image" nor "audio" and falls
            // into the generic file branch.
            String type = a.getMimeType() == null ? "" : a.getMimeType();
            View view;
            if (type.contains("image")) {
                view = inflater.inflate(R.layout.layout_thumbnail_image, container, false);
                Glide.with(activity).load(url).placeholder(R.drawable.no_thumbnail).into((ImageView) view.findViewById(R.id.image));
                // The index counts images only, not all attachments; for attachments [pdf, image,
                // image] the two images get 0 and 1, matching their positions in the gallery.
                int index = images.size();
                AlbumImage image = new AlbumImage();
                image.setImage(url);
                image.setImage_type(type);
                image.setTitle(a.getFileName());
                image.setIndex(index);
                images.add(image);
                view.setOnClickListener(x -> {
                    Album album = new Album();
                    // The lambda holds the same list object, which keeps growing as the loop
                    // continues, so by tap time the album contains every image of the message.
                    album.setImages(images);
                    activity.startActivity(new Intent(activity, ScrollableGalleryViewActivity.class)
                            .putExtra("album", album).putExtra("editable", false).putExtra("index", index));
                });
            } else {
                view = inflater.inflate(R.layout.layout_file_badge, container, false);
                ((TextView) view.findViewById(R.id.name)).setText(a.getFileName());
                ImageView play = view.findViewById(R.id.imageView);
                if (type.contains("audio")) {
                    view.setOnClickListener(x -> toggleAudio(a, play));
                } else {
                    play.setVisibility(View.GONE);
                    TextView icon = view.findViewById(R.id.icon);
                    icon.setVisibility(View.VISIBLE);
                    Util.setIconByMimeType(activity, icon, type);
                    view.setOnClickListener(x -> FileUtility.open(activity, Uri.parse(url), a.getMimeType(), a.getFileName()));
                }
            }
            // Shown messages offer no way to remove an attachment, so the layout's close button is
            // hidden for both thumbnails and badges.
            view.findViewById(R.id.close_button).setVisibility(View.GONE);
            container.addView(view);
        }
    }

    /** While anything plays a tap only stops it. A URL is downloaded once, then played. */
    private void toggleAudio(ChatMessage.Attachment a, ImageView button) {
        // A tap while any media is playing (even from another badge) only stops it, so switching
        // to a different clip takes a second tap.
        if (activity.isPlayingMedia()) {
            stopAudio();
            return;
        }
        String url = a.getAttachment();
        // A missing pk becomes 0 for both the file lookup and the download.
        long pk = a.getPk() == null ? 0 : a.getPk();
        // An http(s) URL is mapped to a local path in the "communication" folder; any other value
        // is taken as a path on the device.
        File file = url.startsWith("http") ? FileFinder.getFile(activity, a.getFileName(), pk, "communication") : new File(url);
        // When the file already exists it is played at once, so each URL is fetched only until a
        // copy exists locally.
        if (file.isFile()) {
            playAudio(file, button);
            return;
        }
        // The download gets the same file name, pk and folder that FileFinder.getFile was given
        // for this attachment.
        new DownloadFileAsync(activity, a.getFileName(), a.getMimeType(), -1, pk, "communication", null) {
            @Override
            protected void onPostExecute(File downloaded) {
                // On a failed download (null), the superclass's handling runs; otherwise the new
                // file plays right away.
                if (downloaded == null) super.onPostExecute(null);
                else playAudio(downloaded, button);
            }
        }.execute(url);
    }

    private void playAudio(File file, ImageView button) {
        // The completion listener calls stopAudio, so the icon returns to play when a clip ends on
        // its own.
        activity.startPlaying(file, player -> stopAudio());
        // Playing state is checked again because startPlaying may not start; only then is the icon
        // swapped and the button remembered.
        if (activity.isPlayingMedia()) {
            button.setImageResource(R.drawable.ic_stop);
            playingButton = button;
        }
    }

    private void stopAudio() {
        // The activity's player stops first; playingButton may be null when nothing was recorded,
        // so the icon reset is guarded.
        activity.stopPlaying();
        if (playingButton != null) {
            playingButton.setImageResource(R.drawable.ic_play);
            playingButton = null;
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
