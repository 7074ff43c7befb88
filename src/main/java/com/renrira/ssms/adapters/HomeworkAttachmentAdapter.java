/*
 * Renders the attachment rows of the homework upload screen. getView inflates or reuses a row,
 * then sends YouTube items to handleYoutubeVideo or fills in the thumbnail, size, type icon and
 * title for file items. Every row then gets its overflow menu through handleMoreButtonClick. The
 * adapter edits the caller's list in place: a delete removes the entry and records a saved item's
 * pk in deletedAttachments, and updateData rewrites an entry after a picture is chosen. The
 * constructor casts its context to UploadHomeworkDetailActivity, so the adapter must be created
 * from that activity.
 */
package com.renrira.ssms.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.renrira.ssms.ProfilePictureActivity;
import com.renrira.ssms.R;
import com.renrira.ssms.UploadHomeworkDetailActivity;
import com.renrira.ssms.UploadHomeworkDetailActivity.AttachmentDeleted;
import com.renrira.ssms.common.util.FileUtility;
import com.renrira.ssms.common.youtube.YouTubeStandalonePlayer;
import com.renrira.ssms.common.youtube.YoutubeHelper;
import com.renrira.ssms.font.SSMSIconsTextView;
import com.renrira.ssms.model.AttachmentData;
import com.renrira.ssms.util.DownloadFileAsync;
import com.renrira.ssms.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeworkAttachmentAdapter extends ArrayAdapter<AttachmentData> {

    /**
     * The same list handed to super, so removing from it here changes what the ArrayAdapter shows
     * and what the caller holds.
     */
    private final List<AttachmentData> objects;

    private Activity activity;
    /**
     * Each entry is a one-key map of "pk" to a saved attachment's pk, added when the user deletes
     * that attachment; the caller reads the list through getDeletedAttachments.
     */
    private List<Map<String, Long>> deletedAttachments;
    /**
     * Only stored and returned by its accessors; nothing in this adapter's rendering reads it.
     */
    private boolean editable;
    private AttachmentDeleted attachmentDeleted;
    /**
     * When true, the delete item also appears for saved attachments; when false it appears only
     * for unsaved ones (pk of zero or less).
     */
    private boolean deleteHomework;

    /**
     * Caches a row's child views so findViewById runs once per inflated row; the holder is kept as
     * the row's tag.
     */
    private static class ViewHolder {
        ImageView imageView;
        View imageViewLayout;
        TextView title;
        TextView size;
        ImageButton moreButton;
        SSMSIconsTextView mimeTypeIcon;
        ImageView playIcon;
    }

    public HomeworkAttachmentAdapter(final Context context, List<AttachmentData> objects,
                                     @Nullable AttachmentDeleted attachmentDeleted) {
        super(context, 0, objects);
        // Throws ClassCastException if the context is not an UploadHomeworkDetailActivity.
        this.activity = (UploadHomeworkDetailActivity) context;
        this.attachmentDeleted = attachmentDeleted;
        deletedAttachments = new ArrayList<>();
        this.objects = objects;
    }

    public List<Map<String, Long>> getDeletedAttachments() {
        return deletedAttachments;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public List<AttachmentData> getObjects() {
        return objects;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final ViewHolder viewHolder;

        final AttachmentData attachmentData = getItem(position);
        // A null item gets an empty placeholder view rather than a bound row.
        if (attachmentData == null) {
            return new View(getContext());
        }

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView =
                    LayoutInflater.from(getContext()).inflate(R.layout.homework_detail_attachment_list_item, parent,
                            false);
            viewHolder.imageView = convertView.findViewById(R.id.image_thumb);
            viewHolder.title = convertView.findViewById(R.id.title);
            viewHolder.size = convertView.findViewById(R.id.size);
            viewHolder.moreButton = convertView.findViewById(R.id.more_button);
            viewHolder.mimeTypeIcon = convertView.findViewById(R.id.mime_type_icon);
            viewHolder.playIcon = convertView.findViewById(R.id.play_icon);
            viewHolder.imageViewLayout = convertView.findViewById(R.id.imageview_layout);

            convertView.setTag(viewHolder);
        } else viewHolder = (ViewHolder) convertView.getTag();

        final AttachmentData.Resource file = attachmentData.getFile();

        if (attachmentData.getSource() != null
                && attachmentData.getSource().equalsIgnoreCase("youtube")) {
            handleYoutubeVideo(convertView, attachmentData, viewHolder);
        } else {
            // A recycled row may come from a YouTube row that showed the play icon and hid the
            // type icon, so these are reset first.
            viewHolder.mimeTypeIcon.setVisibility(View.VISIBLE);
            viewHolder.size.setVisibility(View.VISIBLE);
            viewHolder.playIcon.setVisibility(View.GONE);
            // Saved attachments are shown in black, newly added ones in blue
            if (attachmentData.getPk() > 0) {
                viewHolder.title.setTextColor(Util.getColor(activity, R.color.black));
            } else {
                viewHolder.title.setTextColor(Util.getColor(activity, R.color.blue));
            }

            // Clears any thumbnail left by a recycled row; loadImage only replaces it for image
            // types, so other types keep this placeholder.
            viewHolder.imageView.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.placeholder_image));
            // Drops an image click handler left from a previous binding; it is set again below
            // only for image attachments.
            viewHolder.imageViewLayout.setOnClickListener(null);
            convertView.setOnClickListener(v -> {
                if (attachmentData.getImageUri() != null) {
                    FileUtility.open(activity,
                            attachmentData.getImageUri(),
                            attachmentData.getMimeType(),
                            attachmentData.getTitle());
                }
            });

            if (file != null) {
                // For server-backed items the mime type is overwritten with the file's content
                // type, so the image check below follows the server's type; getMimeType must be
                // non-null by then, since contains is called on it directly.
                attachmentData.setMimeType(file.getCtype());
                if (file.getSize() == null) {
                    viewHolder.size.setVisibility(View.GONE);
                } else {
                    viewHolder.size.setVisibility(View.VISIBLE);
                    viewHolder.size.setText(file.getSize());
                }

                loadImage(file.getUrl(), file.getCtype(), viewHolder.imageView);
            } else {
                loadImage(attachmentData.getImageUri(), attachmentData.getMimeType(), viewHolder.imageView);
                // Items not yet uploaded have no server size string, so their raw size is
                // formatted here instead.
                viewHolder.size.setText(Util.getFormattedSize(parent.getContext(), attachmentData.getSize()));
            }

            if (attachmentData.getMimeType().contains("image")) {
                viewHolder.imageViewLayout.setVisibility(View.VISIBLE);
                viewHolder.mimeTypeIcon.setVisibility(View.GONE);

                viewHolder.imageViewLayout.setOnClickListener(v -> {
                    Intent intent = new Intent(getContext(), ProfilePictureActivity.class);
                    // Prefers the remote URL when present and non-empty; otherwise the viewer gets
                    // the local content Uri under a different extra key.
                    if (file != null && !file.getUrl().isEmpty()) {
                        intent.putExtra("image", file.getUrl());
                    } else {
                        intent.putExtra("image_uri", attachmentData.getImageUri());
                    }

                    intent.putExtra("imageInfo", attachmentData.getTitle());
                    getContext().startActivity(intent);
                });
            } else {
                viewHolder.imageViewLayout.setVisibility(View.GONE);
                viewHolder.mimeTypeIcon.setVisibility(View.VISIBLE);
                Util.setIconByMimeType(getContext(), viewHolder.mimeTypeIcon, attachmentData.getMimeType());
            }

            if (TextUtils.isEmpty(attachmentData.getTitle())) {
                viewHolder.title.setVisibility(View.GONE);
            } else {
                viewHolder.title.setVisibility(View.VISIBLE);
                viewHolder.title.setText(attachmentData.getTitle());
            }
        }

        // These values feed only the download action and are null or 0 when the item has no server
        // file.
        final String originalFileName = file == null ? null : file.getOriginal_file_name();
        final String mimeType = file == null ? null : file.getCtype();
        final String fileUrl = file == null ? null : file.getUrl();
        final Long pk = file == null ? null : file.getPk();
        // Runs for YouTube and file rows alike, so every row gets the overflow menu.
        handleMoreButtonClick(position, parent, attachmentData, viewHolder, fileUrl, originalFileName,
                mimeType, pk == null ? 0 : pk);

        return convertView;
    }

    private void handleMoreButtonClick(int position, final ViewGroup parent,
                                       final AttachmentData attachmentData,
                                       final ViewHolder viewHolder,
                                       final String fileUrl,
                                       String originalFileName,
                                       String mimeType,
                                       long pk) {

        // The listener is rebound on every getView, so it captures the position and item of the
        // current binding.
        viewHolder.moreButton.setOnClickListener(view -> {
            PopupMenu popupMenu = new PopupMenu(parent.getContext(),
                    viewHolder.moreButton,
                    Gravity.TOP);
            popupMenu.inflate(R.menu.menu_homework_attachment);
            // Example: an unsaved item with pk 0 always shows Delete; a saved item with pk 42
            // shows it only when deleteHomework is true.
            popupMenu.getMenu().findItem(R.id.menu_delete).setVisible(attachmentData.getPk() <= 0 || deleteHomework);
            // Download is offered only when the item has a non-empty attachment value.
            popupMenu.getMenu().findItem(R.id.menu_download).setVisible(!TextUtils.isEmpty(attachmentData.getAttachment()));

            popupMenu.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    case R.id.menu_delete:
                        // Saved attachments are remembered so the server can delete them
                        if (attachmentData.getPk() > 0) {
                            final Map<String, Long> deleted = new HashMap<>();
                            deleted.put("pk", attachmentData.getPk());
                            deletedAttachments.add(deleted);
                        }

                        // The row's size is taken off the activity's running total before the
                        // entry is removed, while position still points at it.
                        if (getContext() instanceof UploadHomeworkDetailActivity) {
                            ((UploadHomeworkDetailActivity) getContext()).subtractSizeFromTotalSize(objects.get(position).getSize());
                        }

                        // Removal uses the position captured at bind time; notifyDataSetChanged
                        // rebinds all rows, so the listeners receive fresh positions.
                        objects.remove(position);
                        notifyDataSetChanged();
                        if (attachmentDeleted != null) {
                            attachmentDeleted.onAttachmentDeleted(attachmentData);
                        }
                        break;
                    case R.id.menu_download:
                        // The file name's hashCode is passed as a numeric id, so the same name
                        // always gives the same value; the name is also used as the target file
                        // name.
                        DownloadFileAsync fileAsync = new DownloadFileAsync(parent.getContext(), originalFileName, mimeType,
                                originalFileName.hashCode(), pk, "Attachments", originalFileName);
                        fileAsync.execute(fileUrl);
                        break;
                }
                return true;
            });

            // A MenuPopupHelper is used instead of popupMenu.show() so that setForceShowIcon can
            // display the menu icons, anchored to the overflow button with END gravity.
            MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(),
                    (MenuBuilder) popupMenu.getMenu(),
                    viewHolder.moreButton);
            menuHelper.setForceShowIcon(true);
            menuHelper.setGravity(Gravity.END);
            menuHelper.show();
        });
    }

    private void handleYoutubeVideo(View convertView,
                                    final AttachmentData attachmentData,
                                    final ViewHolder viewHolder) {
        // The thumbnail URL is built from the video link by YoutubeHelper, with the standard
        // placeholder shown while it loads.
        Glide.with(getContext())
                .load(YoutubeHelper.getYoutubeVideoThumbnailUrl(attachmentData.getLink()))
                .placeholder(R.drawable.placeholder_image)
                .into(viewHolder.imageView);
        // A recycled row may come from a row that hid these views or set an image click.
        viewHolder.imageViewLayout.setVisibility(View.VISIBLE);
        viewHolder.imageViewLayout.setOnClickListener(null);
        viewHolder.title.setVisibility(View.VISIBLE);
        viewHolder.size.setVisibility(View.VISIBLE);
        viewHolder.playIcon.setVisibility(View.VISIBLE);
        viewHolder.mimeTypeIcon.setVisibility(View.GONE);
        viewHolder.title.setText(attachmentData.getTitle());
        // For video rows, the size field shows the source text instead of a byte count.
        viewHolder.size.setText(attachmentData.getSource());
        // Tapping anywhere on the row opens the link in the YouTube player, replacing any
        // file-open handler from a previous binding.
        convertView.setOnClickListener(v -> {
            Intent intentVideo = YouTubeStandalonePlayer.createVideoIntent(activity,
                    attachmentData.getLink());
            activity.startActivity(intentVideo);
        });
    }

    /**
     * Overload for server files addressed by URL string; for types without "image" nothing loads,
     * so the placeholder set in getView stays.
     */
    private void loadImage(String uri, String mimeType, ImageView view) {
        if (mimeType.contains("image")) {
            Glide.with(getContext())
                    .load(uri)
                    .placeholder(R.drawable.placeholder_image)
                    .into(view);
        }
    }

    /**
     * Same as the String overload but for local content Uris of attachments that are not yet
     * uploaded.
     */
    private void loadImage(Uri uri, String mimeType, ImageView view) {
        if (mimeType.contains("image")) {
            Glide.with(getContext())
                    .load(uri)
                    .placeholder(R.drawable.placeholder_image)
                    .into(view);
        }
    }

    @Override
    public long getItemId(int position) {
        // Uses the attachment pk as the row id, so unsaved attachments (pk of zero or less) can
        // share an id.
        return getItem(position).getPk();
    }

    /**
     * Mutates the existing entry at selectedIndex in place with the processed picture's Uri, file,
     * origin flags and bitmap, then refreshes the list; selectedIndex must be a valid index into
     * objects.
     */
    public void updateData(int selectedIndex, File compressedFile, boolean fromCamera,
                           boolean fromGallery, Uri contentUri, Bitmap originalImage) {
        AttachmentData attachmentData = objects.get(selectedIndex);
        attachmentData.setImageUri(contentUri);
        attachmentData.setFilePath(compressedFile);
        attachmentData.setFromCamera(fromCamera);
        attachmentData.setFromGallery(fromGallery);
        attachmentData.setBitmapImage(originalImage);
        objects.set(selectedIndex, attachmentData);
        notifyDataSetChanged();
    }

    public boolean isDeleteHomework() {
        return deleteHomework;
    }

    public void setDeleteHomework(boolean deleteHomework) {
        this.deleteHomework = deleteHomework;
    }
}
