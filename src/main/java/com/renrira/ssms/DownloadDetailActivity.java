/*
 * Displays one download passed as the Serializable "download" extra: its title, creation date,
 * description and the original file name read from its attachment JSON.
 */
package com.renrira.ssms;

import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.model.Download;
import com.renrira.ssms.util.Util;

import java.util.Date;

/**
 * One download's title, date, description and file name, from the "download" extra.
 */
public class DownloadDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_detail);
        setupGenericToolbar("Download", true);
        // The extra must be present, because the getters below are called on it unchecked.
        // created_on is read as epoch milliseconds through new Date(long), and a value of zero or
        // less shows an empty date.
        Download download = (Download) getIntent().getSerializableExtra("download");
        ((TextView) findViewById(R.id.title)).setText(download.getTitle());
        ((TextView) findViewById(R.id.date)).setText(download.getCreated_on() > 0
                ? Util.formatDate(new Date(download.getCreated_on()), "dd MMM yyyy hh:mm a") : "");
        ((TextView) findViewById(R.id.description)).setText(download.getDescription());
        // Only a file's attachment JSON carries a file name.
        JsonObject attachment = Util.convert(download.getAttachment(), JsonObject.class);
        ((TextView) findViewById(R.id.file_name)).setText(attachment == null || !attachment.has("original_file_name")
                ? "" : attachment.get("original_file_name").getAsString());
    }
}
