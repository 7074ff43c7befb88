/*
 * Pages the school's downloads from the server into DownloadAdapter, ten at a time. The adapter
 * runs the load-more callback when its end is reached, with its null footer row showing. fetchData
 * requests offset page*limit. Every outcome removes the footer row, and success also advances
 * page, appends the rows and sets hasMoreData from whether the page came back full. page and
 * hasMoreData are shared by the callback and fetchData.
 */
package com.renrira.ssms;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrira.ssms.adapters.DownloadAdapter;
import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.extended.CallbackHandlerImpl;
import com.renrira.ssms.model.Download;
import com.renrira.ssms.model.ZResponse;
import com.renrira.ssms.service.AppService;
import com.renrira.ssms.service.ServiceLoader;
import com.renrira.ssms.util.Util;

import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Response;

/**
 * The school's downloads, newest first, a page more each time the list is scrolled to its end.
 */
public class DownloadsActivity extends BaseActivity {

    private DownloadAdapter mAdapter;
    /**
     * Both the page size and the offset step. Example: after 2 loaded pages the next request asks
     * for offset 20, limit 10.
     */
    private final int limit = 10;
    /**
     * Counts loaded pages and advances only on success, so a failed page is asked for again at the
     * same offset when the end is next reached.
     */
    private int page = 0;
    /**
     * Stays true until a page comes back with fewer than limit rows.
     */
    private boolean hasMoreData = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);
        setupGenericToolbar("Downloads", true);
        RecyclerView recyclerView = findViewById(R.id.downloads_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new DownloadAdapter(this, recyclerView, new ArrayList<>(), () -> {
            // The footer's null row is shown now; with nothing left it goes again.
            if (hasMoreData) {
                fetchData(false);
            } else {
                // No request is made; the footer row is removed through a task posted to the
                // RecyclerView instead of inside this callback.
                recyclerView.post(() -> mAdapter.removeItem(null));
            }
        });
        recyclerView.setAdapter(mAdapter);
        // Only the first page shows the progress indicator; later pages show only the footer row.
        fetchData(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A file downloaded meanwhile now shows Open instead of Download.
        mAdapter.notifyDataSetChanged();
    }

    private void fetchData(boolean showProgress) {
        if (showProgress) showProgress(true);
        ServiceLoader.createService(AppService.class)
                .downloads("mobile", Util.getUser(this).getToken(), page * limit, limit)
                .enqueue(new CallbackHandlerImpl<Download[]>(this, true, true, Download[].class) {
                    @Override
                    protected void failure(Throwable t) {
                        done();
                    }

                    @Override
                    protected void failure(Response<ZResponse> response) {
                        done();
                    }

                    @Override
                    protected void success(Download[] rows) {
                        done();
                        page++;
                        mAdapter.addItems(new ArrayList<>(Arrays.asList(rows)));
                        // A full page means more may follow.
                        hasMoreData = rows.length == limit;
                    }

                    // Shared by all three outcomes. It hides progress only when this call showed
                    // it, and it removes the footer row.
                    private void done() {
                        if (showProgress) showProgress(false);
                        mAdapter.removeItem(null);
                    }
                });
    }
}
