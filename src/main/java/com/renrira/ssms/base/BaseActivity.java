/*
 * Base for the app's screens. It sets up the toolbar through three overloads that default to
 * showing the back button and the title, and reuses one lazily created, non-cancelable progress
 * dialog across calls. It also shows snackbar messages and maps the toolbar's home button to back.
 * onDestroy dismisses the dialog before the activity goes away.
 */
package com.renrira.ssms.base;

import android.app.ProgressDialog;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

/**
 * Toolbar, progress and message helpers shared by the app's screens.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Created on the first showProgress call and then kept; later calls only change its message.
     */
    private ProgressDialog progressDialog;

    protected void setupGenericToolbar(String title) {
        setupGenericToolbar(title, true);
    }

    protected void setupGenericToolbar(String title, boolean showBackButton) {
        setupGenericToolbar(title, showBackButton, true);
    }

    protected void setupGenericToolbar(String title, boolean showBackButton, boolean showTitle) {
        ActionBar actionBar = getSupportActionBar();
        // With a theme that has no action bar, toolbar setup does nothing.
        if (actionBar == null) return;
        actionBar.setDisplayHomeAsUpEnabled(showBackButton);
        actionBar.setDisplayShowTitleEnabled(showTitle);
        actionBar.setTitle(title);
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
        // Once setupGenericToolbar has set a title, the bar no longer follows the window title.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(title);
    }

    public void showProgress(boolean show) {
        if (show) {
            showProgress("Please wait...");
        } else {
            hideProgress();
        }
    }

    public void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            // Not cancelable, so the user cannot dismiss it; only hideProgress closes it.
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        // No dialog is shown once the activity is finishing, since it would outlive its window.
        if (!isFinishing()) progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showSnackBar(String message) {
        // Anchored on the window's content root, so it works whatever layout the screen uses.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * An activity has no input connection of its own; screens adjust the editor info passed in.
     */
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow acts exactly like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog is not left attached to a destroyed
        // window.
        hideProgress();
        super.onDestroy();
    }
}
