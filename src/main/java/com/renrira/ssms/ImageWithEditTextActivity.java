/*
 * Previews a file picked elsewhere, given as the "image_uri" extra, and collects a title for it.
 * The MIME type decides the view: a type containing "image" is loaded by Glide into the image
 * view. Any other type, or an unknown one, hides the image and shows the file's name instead. Done
 * returns RESULT_OK with the typed text, which may be empty.
 */
package com.renrira.ssms;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.util.Util;

/**
 * Shows a picked file ("image_uri": its image, or else its name) and returns the typed title as "text".
 */
public class ImageWithEditTextActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_with_edit_text);
        Uri uri = getIntent().getParcelableExtra("image_uri");
        setupGenericToolbar("Title");
        String mimeType = Util.getMimeType(this, uri);
        TextView fileName = findViewById(R.id.file_name);
        ImageView image = findViewById(R.id.image);
        // Example: "image/png" matches and shows the picture. A null type, such as one
        // Util.getMimeType could not find, falls to the file name.
        if (mimeType != null && mimeType.contains("image")) {
            fileName.setVisibility(View.GONE);
            Glide.with(this).load(uri).into(image);
        } else {
            image.setVisibility(View.GONE);
            fileName.setText(Util.getFileNameFromURI(this, uri));
        }
        EditText text = findViewById(R.id.text);
        findViewById(R.id.done).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("text", text.getText().toString()));
            finish();
        });
    }
}
