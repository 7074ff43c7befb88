package com.renrira.ssms;

import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.renrira.ssms.base.BaseActivity;

/**
 * Shows one picture, from the "image" URL or else the "image_uri", with "imageInfo" as its caption.
 */
public class ProfilePictureActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        setContentView(image);
        setupGenericToolbar(getIntent().getStringExtra("imageInfo"));
        String url = getIntent().getStringExtra("image");
        Glide.with(this).load(url != null ? url : getIntent().getParcelableExtra("image_uri")).into(image);
    }
}
