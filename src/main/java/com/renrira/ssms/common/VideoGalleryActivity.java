/*
 * Shows a paged list of video albums, optionally limited to the gallery category named in the
 * "options" JSON extra. The first page is fetched in onPostCreate with a progress indicator, and
 * later pages are asked for by the adapter's load-more callback while hasMoreData is true. page,
 * limit and hasMoreData are shared between that callback and fetchData, and each request's outcome
 * updates them. A null entry in the adapter is removed whenever a request ends.
 */
package com.renrira.ssms.common;

import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renrira.ssms.R;
import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.common.adaptors.VideoGalleryAdapter;
import com.renrira.ssms.common.model.User;
import com.renrira.ssms.extended.CallbackHandlerImpl;
import com.renrira.ssms.model.VideoGallery;
import com.renrira.ssms.model.ZResponse;
import com.renrira.ssms.service.AppService;
import com.renrira.ssms.service.ServiceLoader;
import com.renrira.ssms.util.Util;

import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Response;

public class VideoGalleryActivity extends BaseActivity {

    private VideoGalleryAdapter mAdapter;
    /**
     * Stays null when options is missing, does not convert to a JSON object, or lacks
     * gallery_category_pk; it is sent to the request as is.
     */
    private Long categoryPk;
    int limit = 10, page = 0;
    boolean hasMoreData = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_gallery);
        setupGenericToolbar("Video Gallery", true);
        String options = getIntent().getStringExtra("options");
        if (options != null) {
            JsonObject obj = Util.convert(options, JsonObject.class);
            if (obj != null) {
                JsonElement e = obj.get("gallery_category_pk");
                if (e != null) {
                    categoryPk = e.getAsLong();
                }
            }
        }
        RecyclerView recyclerView = findViewById(R.id.gallery_list_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // limit, page and hasMoreData are reset on every create, so limit is 20 for all requests,
        // not the 10 set above.
        limit = 20;
        page = 0;
        hasMoreData = true;
        mAdapter = new VideoGalleryAdapter(this, recyclerView,
                new ArrayList<>(), getLifecycle(), () -> {
            // Load-more callback: fetches the next page without the progress indicator while more
            // data may exist; otherwise the null entry is removed on a later pass of the main
            // thread's message loop.
            if (hasMoreData) {
                fetchData(false);
            } else {
                new Handler().postDelayed(() -> mAdapter.removeItem(null), 1);
            }
        });
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so mAdapter exists before the first request is sent.
        fetchData(true);
    }

    private void fetchData(boolean showProgress) {
        User user = Util.getUser(this);
        AppService appService = ServiceLoader.createService(AppService.class);
        // Offset is page times limit. With limit 20, page 2 asks for rows 40 to 59. page is
        // advanced as soon as the request is sent, and goes back when the request fails, so the
        // next scroll asks for the same page again.
        Call<ZResponse> call = appService.videoAlbum("mobile", user.getToken(),
                categoryPk, page * limit, limit);
        page++;
        if (showProgress) showProgress(true);
        call.enqueue(new CallbackHandlerImpl<VideoGallery[]>(this,
                true, true, VideoGallery[].class) {
            @Override
            protected void failure(Throwable ex) {
                if (showProgress) showProgress(false);
                page--;
                // hasMoreData is left unchanged, so with page rolled back a later load-more asks
                // for the same page again.
                mAdapter.removeItem(null);
            }

            @Override
            protected void failure(Response<ZResponse> response) {
                if (showProgress) showProgress(false);
                page--;
                mAdapter.removeItem(null);
            }

            @Override
            protected void success(VideoGallery[] albums) {
                if (showProgress) showProgress(false);
                // Drops the null entry before any new rows are appended.
                mAdapter.removeItem(null);
                // An empty page ends the paging; the toast shows only when the list is empty.
                if (albums.length > 0) {
                    // The notification status is updated only when at least one album arrives.
                    user.updateNotificationStatus(getBaseContext(), "NewVideoGallery");
                    mAdapter.addItems(new ArrayList<>(Arrays.asList(albums)));
                    // A full page means more data may follow
                    hasMoreData = limit == albums.length;
                } else {
                    hasMoreData = false;
                    if (mAdapter.getItemCount() == 0) {
                        Toast.makeText(VideoGalleryActivity.this, "No video gallery available", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}
