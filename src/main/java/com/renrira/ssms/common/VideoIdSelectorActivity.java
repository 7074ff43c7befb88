/*
 * Collects a YouTube video id and an optional title and returns them to the caller with RESULT_OK;
 * leaving in any other way sends no result.
 */
package com.renrira.ssms.common;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.renrira.ssms.R;
import com.renrira.ssms.base.BaseActivity;

/**
 * Asks for a YouTube video id and a title, returned as "video_id" and "video_title".
 */
public class VideoIdSelectorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_id_selector);
        setupGenericToolbar("YouTube Video");
        EditText id = findViewById(R.id.video_id);
        EditText title = findViewById(R.id.video_title);
        findViewById(R.id.done).setOnClickListener(v -> {
            // An empty or all-whitespace id shows an error on the field and keeps the screen open.
            if (id.getText().toString().trim().isEmpty()) {
                id.setError(getString(R.string.error_field_required));
                return;
            }
            // The id is trimmed but the title is passed on exactly as typed, possibly empty.
            setResult(RESULT_OK, new Intent().putExtra("video_id", id.getText().toString().trim())
                    .putExtra("video_title", title.getText().toString()));
            finish();
        });
    }
}
