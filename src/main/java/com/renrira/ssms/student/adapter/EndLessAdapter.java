/*
 * Pages through daily homework in a ViewPager, one page per day, and fetches each page's data from
 * the server when the page is built. instantiateItem inflates the page and works out how far the
 * page is from the last one. It uses that distance to enable or grey out the arrow buttons and
 * passes it to the hosting HomeworkActivity to build the request. On success, updateHomework lists
 * each subject's homework and hands every attachment list to addAttachments. addAttachments builds
 * one row per attachment: a YouTube player link, an image preview, or an open or download button.
 * All image attachments on one page share a single album, so tapping any preview opens a gallery
 * over all of them.
 */
package com.renrira.ssms.student.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.button.MaterialButton;
import com.renrira.ssms.R;
import com.renrira.ssms.ScrollableGalleryViewActivity;
import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.common.model.User;
import com.renrira.ssms.common.youtube.YouTubeStandalonePlayer;
import com.renrira.ssms.common.youtube.YoutubeHelper;
import com.renrira.ssms.extended.CallbackHandlerImpl;
import com.renrira.ssms.extended.DownloadClickListener;
import com.renrira.ssms.model.Album;
import com.renrira.ssms.model.AlbumImage;
import com.renrira.ssms.model.ZResponse;
import com.renrira.ssms.service.AppService;
import com.renrira.ssms.service.ServiceLoader;
import com.renrira.ssms.student.HomeworkActivity;
import com.renrira.ssms.student.model.Homework;
import com.renrira.ssms.student.model.HomeworkAttachment;
import com.renrira.ssms.student.model.SubjectHomework;
import com.renrira.ssms.util.FileFinder;
import com.renrira.ssms.util.PageChangeListener;
import com.renrira.ssms.util.Util;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The page count is fixed at construction, and the adapter keeps no per-page state of its own.
 * Each page is built, and its data fetched, whenever ViewPager instantiates it.
 */
public class EndLessAdapter extends PagerAdapter {
    private BaseActivity context;
    private int count;
    private ViewPager pager;
    /**
     * Backgrounds for the subject badges, picked by the subject's 1-based position modulo the
     * array length, so the colours repeat after six subjects.
     */
    private int[] backgrounds = new int[]{R.drawable.text_bg_cyan, R.drawable.text_bg_green, R.drawable.text_bg_indigo, R.drawable.text_bg_red, R.drawable.text_bg_purple, R.drawable.text_bg_brown};
    private PageChangeListener<Integer> pageChangeListener;


    /**
     * pager is the ViewPager this adapter serves; the arrow buttons move it directly.
     */
    public EndLessAdapter(BaseActivity context, int count, ViewPager pager) {
        this.context = context;
        this.count = count;
        this.pager = pager;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the inflated page itself as its key, so a view matches only by
        // identity.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup collection, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The page is inflated without attaching and then added by hand, because PagerAdapter
        // expects instantiateItem to place the page into the collection itself.
        View layout = inflater.inflate(R.layout.day_homework_fragment, collection, false);
        collection.addView(layout);
        LinearLayout _attachmentsLayout = layout.findViewById(R.id.attachments_layout);
        LinearLayout _homeworkList = layout.findViewById(R.id.homework_list);
        TextView _date = layout.findViewById(R.id.homework_date);

        // Distance of this page from the last page
        int p = Math.abs((position - count) + 1);

        // The right arrow is live on every page except the last, where p is 0. The left arrow is
        // live on every page except the first, where p is count - 1. Example with count 5:
        // position 4 gives p = |4 - 5 + 1| = 0, so right is greyed; position 0 gives p = 4, so
        // left is greyed.
        TextView right_arrow = layout.findViewById(R.id.right_arrow);
        TextView left_arrow = layout.findViewById(R.id.left_arrow);
        if (p > 0) {
            right_arrow.setEnabled(true);
            right_arrow.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            right_arrow.setEnabled(false);
            right_arrow.setTextColor(context.getResources().getColor(R.color.gray));
        }

        if (p < count - 1) {
            left_arrow.setEnabled(true);
            left_arrow.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            left_arrow.setEnabled(false);
            left_arrow.setTextColor(context.getResources().getColor(R.color.gray));
        }

        // Without a stored user, or outside HomeworkActivity, no request is made: the page stays
        // empty and only the arrows work.
        User user = Util.getUser(context);
        AppService service = ServiceLoader.createService(AppService.class);

        if (user != null && context instanceof HomeworkActivity) {
            // p, not the raw position, goes to the activity, so the last page asks with 0 and the
            // first page with count - 1.
            Call<ZResponse> call = ((HomeworkActivity) context).getServiceCall(service, user, p, 1, true);
            // Each page shows and hides its own progress indicator. ViewPager also builds
            // neighbouring pages ahead of time, so several of these requests can run at once.
            context.showProgress("Loading..");
            call.enqueue(new CallbackHandlerImpl<Homework>(context, true, true, Homework.class) {
                @Override
                protected void failure(Throwable t) {
                    EndLessAdapter.this.context.hideProgress();
                    Util.showToast(EndLessAdapter.this.context, "Something went wrong: " + t.getMessage());
                }

                @Override
                protected void failure(Response<ZResponse> response) {
                    EndLessAdapter.this.context.hideProgress();
                    Util.showToast(EndLessAdapter.this.context, "Something went wrong.");
                }

                @Override
                protected void success(Homework data) {
                    // The views passed in are the ones captured from this page, so the result
                    // lands on the page that asked for it. The finally block hides the progress
                    // even if filling the views throws.
                    try {
                        updateHomework(collection.getContext(), data, _homeworkList, _attachmentsLayout, _date);
                    } finally {
                        EndLessAdapter.this.context.hideProgress();
                    }
                }
            });
        }

        // Both arrows move the pager one item relative to whichever page is current, not relative
        // to this page's position.
        right_arrow.setOnClickListener(v -> pager.setCurrentItem(pager.getCurrentItem() + 1));
        left_arrow.setOnClickListener(v -> pager.setCurrentItem(pager.getCurrentItem() - 1));
        return layout;
    }

    /**
     * Fills one page from a fetched Homework: the date, then one row per subject, then the
     * page-level attachments. album and images are created once here and shared with every
     * addAttachments call. As a result, subject and page-level images end up in one gallery,
     * indexed in the order they are added.
     */
    private void updateHomework(Context context, Homework homework, LinearLayout _homeworkList, LinearLayout _attachmentsLayout, TextView _date) {
        _date.setText(homework.getDate());
        Album album = new Album();
        List<AlbumImage> images = new ArrayList<>();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Cleared first so that filling the page again does not stack rows.
        _homeworkList.removeAllViews();
        int x = 0;
        List<SubjectHomework> homework_subjects = homework.getHomework_subjects();
        if (!CollectionUtils.isEmpty(homework_subjects)) {
            for (SubjectHomework subjectHomework : homework_subjects) {
                // x is incremented before use, so the first subject gets backgrounds[1] and the
                // sixth wraps to backgrounds[0].
                x++;
                View view = inflater.inflate(R.layout.s_homework_item, _homeworkList, false);
                TextView subject = view.findViewById(R.id.homework_subject);
                TextView _homework = view.findViewById(R.id.homework_assigned);
                subject.setText(subjectHomework.getSubject());

                // LinkMovementMethod makes links inside the homework text tappable.
                _homework.setMovementMethod(LinkMovementMethod.getInstance());
                _homework.setText(subjectHomework.getHomework());
                String sub = subjectHomework.getSubject();
                TextView subjectView = view.findViewById(R.id.subject_icon);
                // The badge is the first letter of the upper-cased subject, so the subject must be
                // non-null and non-empty here.
                subjectView.setText(String.valueOf(sub.toUpperCase().charAt(0)));
                subjectView.setBackgroundResource(backgrounds[x % backgrounds.length]);
                LinearLayout _container = view.findViewById(R.id.attachment_container_layout);
                List<HomeworkAttachment> attachments = subjectHomework.getAttachments();
                _container.removeAllViews();
                addAttachments(context, _container, attachments, album, images);
                _homeworkList.addView(view);
            }
        }

        // Page-level attachments are appended after all subject attachments, so their images come
        // last in the shared gallery.
        if (!CollectionUtils.isEmpty(homework.getAttachments())) {
            List<HomeworkAttachment> attachments = homework.getAttachments();
            _attachmentsLayout.removeAllViews();
            addAttachments(context, _attachmentsLayout, attachments, album, images);
        }
    }

    /**
     * Adds one row per attachment to container; a null list adds nothing. Image attachments are
     * also appended to images, which the shared album shows when any preview is tapped.
     */
    private void addAttachments(Context context, LinearLayout container, List<HomeworkAttachment> attachments, Album album, List<AlbumImage> images) {
        if (attachments == null) return;
        for (HomeworkAttachment attachment : attachments) {
            View v = LayoutInflater.from(context).inflate(R.layout.add_homework_attachment, container, false);
            ImageView _image = v.findViewById(R.id.image);
            View _imageViewLayout = v.findViewById(R.id.imageview_layout);
            TextView _fileName = v.findViewById(R.id.file_name);
            TextView _fileSize = v.findViewById(R.id.file_size);
            TextView _mimeTypeIcon = v.findViewById(R.id.mime_type_icon);
            ImageButton _downloadBtn = v.findViewById(R.id.download_button);
            MaterialButton _openButton = v.findViewById(R.id.button_open);
            View _playIcon = v.findViewById(R.id.play_icon);

            // A source of "youtube", in any letter case, marks a video link. Every other
            // attachment is read through getFile() and must carry a file resource.
            if (attachment.getSource() != null && attachment.getSource().equalsIgnoreCase("youtube")) {
                Glide
                        .with(context)
                        .load(YoutubeHelper.getYoutubeVideoThumbnailUrl(attachment.getLink()))
                        .placeholder(R.drawable.placeholder_image)
                        .into(_image);
                _playIcon.setVisibility(View.VISIBLE);
                _mimeTypeIcon.setVisibility(View.GONE);

                _fileName.setText(attachment.getTitle());
                // For videos, the size slot shows the source name.
                _fileSize.setText(attachment.getSource());
                // Tapping anywhere on the row opens the video through a player intent built from
                // the link.
                v.setOnClickListener(view -> {
                    Intent videoIntent = YouTubeStandalonePlayer.createVideoIntent(context, attachment.getLink());
                    context.startActivity(videoIntent);
                });
                _openButton.setVisibility(View.GONE);
                _imageViewLayout.setVisibility(View.VISIBLE);
                container.addView(v);
            } else {
                _fileSize.setVisibility(View.GONE);
                _playIcon.setVisibility(View.GONE);
                HomeworkAttachment.Resource resource = attachment.getFile();
                // ctype may be null, which skips the image preview below.
                String ctype = resource.getCtype();
                long pk = resource.getPk();
                String originalFileName = resource.getOriginal_file_name();
                String title = attachment.getTitle();
                String url = resource.getUrl();
                // index is this image's position in the shared list when it is added, so the
                // gallery opened from this preview starts at this image. Example: with two earlier
                // images, this one gets index 2.
                int index = images.size();
                Util.setIconByMimeType(context, _mimeTypeIcon, ctype);
                // Any content type containing "image" counts as an image, e.g. "image/png".
                if (ctype != null && ctype.contains("image")) {
                    _imageViewLayout.setVisibility(View.VISIBLE);
                    _imageViewLayout.setOnClickListener(v1 -> {
                        // The list is read at tap time, when it already holds every image on the
                        // page. It is set on the shared album before the album is sent as an
                        // extra.
                        if (images.size() > 0) {
                            album.setImages(images);
                            Intent i = new Intent(context, ScrollableGalleryViewActivity.class);
                            i.putExtra("index", index);
                            i.putExtra("album", album);
                            i.putExtra("editable", false);
                            context.startActivity(i);
                        }
                    });

                    AlbumImage image = new AlbumImage();
                    image.setImage(url);
                    image.setImage_type(ctype);
                    image.setPk(pk);
                    image.setTitle(originalFileName);
                    image.setIndex(index);
                    images.add(image);

                    Glide
                            .with(context)
                            .load(url)
                            .fitCenter()
                            .placeholder(R.drawable.placeholder_image)
                            .into(_image);
                } else {
                    _imageViewLayout.setVisibility(View.GONE);
                }

                // Looks for an already downloaded copy under the Homework_files name. If one is
                // found the row offers Open, otherwise Download. Both buttons get the same
                // DownloadClickListener arguments, and the hidden one has its listener cleared.
                boolean found = FileFinder.findFile(context, originalFileName, ctype, pk, "Homework_files");
                if (found) {
                    _openButton.setVisibility(View.VISIBLE);
                    _downloadBtn.setVisibility(View.GONE);
                    _openButton.setOnClickListener(new DownloadClickListener(context, originalFileName, ctype, pk, "Homework_files", url));
                    _downloadBtn.setOnClickListener(null);
                } else {
                    _downloadBtn.setOnClickListener(new DownloadClickListener(context, originalFileName, ctype, pk, "Homework_files", url));
                    _openButton.setOnClickListener(null);
                    _openButton.setVisibility(View.GONE);
                    _downloadBtn.setVisibility(View.VISIBLE);
                }

                // A blank title falls back to the stored file name.
                _fileName.setText(TextUtils.isEmpty(title) ? originalFileName : title);
                container.addView(v);
            }
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the page view that instantiateItem returned as the key.
        container.removeView((View) object);
    }

    public PageChangeListener<Integer> getPageChangeListener() {
        return pageChangeListener;
    }

    public void setPageChangeListener(PageChangeListener<Integer> pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    @Nullable
    @Override
    public Parcelable saveState() {
        // No adapter state is kept across a restore; pages are rebuilt through instantiateItem.
        return null;
    }
}
