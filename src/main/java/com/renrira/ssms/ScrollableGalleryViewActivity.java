/*
 * Pages through an album's images in a ViewPager. The adapter creates a fresh ImageView per page,
 * loads it with Glide behind a placeholder, and removes it when the pager drops that page. Both
 * the page listener and the setup code set the toolbar title from the current image, so the title
 * follows swipes as well as the first page shown.
 */
package com.renrira.ssms;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.model.Album;
import com.renrira.ssms.model.AlbumImage;

import java.util.List;

/**
 * Shows the "album" extra's images (local paths or URLs) one per page, starting at "index". The
 * title is the shown image's title.
 */
public class ScrollableGalleryViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrollable_gallery_view);
        setupGenericToolbar("", true);
        // The "album" extra must be present, since its images are read without a check.
        List<AlbumImage> images = ((Album) getIntent().getSerializableExtra("album")).getImages();
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page is its own key, because instantiateItem returns the very ImageView it
                // adds.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(ScrollableGalleryViewActivity.this);
                Glide.with(ScrollableGalleryViewActivity.this).load(images.get(position).getImage())
                        .placeholder(R.drawable.placeholder_image).into(image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removing the view here keeps the container to the pages the pager is still
                // holding.
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setToolbarTitle(images.get(position).getTitle());
            }
        });
        // Jumps straight to the requested page without animation, defaulting to the first page.
        pager.setCurrentItem(getIntent().getIntExtra("index", 0), false);
        // Needed because onPageSelected does not fire when the starting page is already current,
        // as with index 0. The title is taken from getCurrentItem rather than from the extra.
        setToolbarTitle(images.get(pager.getCurrentItem()).getTitle());
    }
}
