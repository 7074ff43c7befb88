/*
 * Opens the "uri" extra through the content resolver, loads it as a PDDocument, and lists its
 * pages in a RecyclerView whose adapter renders each page to a bitmap when it is bound. The
 * document stays open for the activity's life because binding reads pages from it, and onDestroy
 * closes it. If loading fails, the screen shows a toast and finishes without setting an adapter.
 */
package com.renrira.ssms.common;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrira.ssms.R;
import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.util.Util;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.IOException;
import java.io.InputStream;

/**
 * The PDF at the "uri" extra, one image per page drawn by PdfBox-Android, "title" in the toolbar.
 */
public class PdfViewerActivity extends BaseActivity {

    /**
     * Set in onCreate, read by the adapter on every bind, and closed in onDestroy; it stays null
     * when loading failed.
     */
    private PDDocument document;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        setupGenericToolbar(getIntent().getStringExtra("title"), true);
        // PdfBox-Android must be initialised with a context before a document is loaded.
        PDFBoxResourceLoader.init(getApplicationContext());
        // Try-with-resources closes the input stream however loading ends.
        try (InputStream in = getContentResolver().openInputStream(getIntent().getParcelableExtra("uri"))) {
            document = PDDocument.load(in);
        } catch (IOException | RuntimeException e) {
            Log.e("PdfViewerActivity", "cannot read the file", e);
            Util.showToast(this, "Cannot open the file");
            finish();
            // Returning here means no adapter is ever built around a null document.
            return;
        }
        PDFRenderer renderer = new PDFRenderer(document);
        // Every page is sized from the screen width, read once here.
        int width = getResources().getDisplayMetrics().widthPixels;
        RecyclerView pages = findViewById(R.id.pdf_pages);
        pages.setLayoutManager(new LinearLayoutManager(this));
        pages.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                ImageView image = new ImageView(parent.getContext());
                image.setAdjustViewBounds(true);
                // MATCH_PARENT by WRAP_CONTENT; with adjustViewBounds the height follows the page
                // bitmap's aspect ratio.
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, -2);
                // The gap between pages is 1/60 of the screen width, e.g. 1080 px gives 18 px.
                params.bottomMargin = width / 60;
                image.setLayoutParams(params);
                return new RecyclerView.ViewHolder(image) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ImageView image = (ImageView) holder.itemView;
                // Clearing first means a recycled view shows nothing, not the previous page, if
                // rendering fails.
                image.setImageDrawable(null);
                // The scale is screen width divided by the crop box width in points, e.g. 1080 /
                // 612 ≈ 1.76 for a letter-size page; rendering runs on the UI thread during
                // binding.
                try {
                    // Drawn at the screen's width.
                    image.setImageBitmap(renderer.renderImage(position,
                            width / document.getPage(position).getCropBox().getWidth()));
                } catch (IOException e) {
                    // A page that cannot be drawn is left blank, and the other pages still show.
                    Log.e("PdfViewerActivity", "cannot draw page " + position, e);
                }
            }

            @Override
            public int getItemCount() {
                // The document is non-null here, because the adapter is set only after a
                // successful load.
                return document.getNumberOfPages();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // document is null when loading failed; an error while closing is ignored because the
            // screen is already gone.
            if (document != null) document.close();
        } catch (IOException ignored) {
        }
    }
}
