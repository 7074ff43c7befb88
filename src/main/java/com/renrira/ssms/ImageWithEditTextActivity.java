package com.renrira.ssms;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.util.Util;

/**
 * Shows a picked file ("image_uri": its image, and its name as the title) and returns the typed
 * title as "text".
 */
public class ImageWithEditTextActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_with_edit_text);
        Uri uri = getIntent().getParcelableExtra("image_uri");
        setupGenericToolbar(Util.getFileNameFromURI(this, uri));
        String mimeType = Util.getMimeType(this, uri);
        if (mimeType != null && mimeType.contains("image")) {
            Glide.with(this).load(uri).into((ImageView) findViewById(R.id.image));
        }
        EditText text = findViewById(R.id.text);
        findViewById(R.id.done).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("text", text.getText().toString()));
            finish();
        });
    }
}
