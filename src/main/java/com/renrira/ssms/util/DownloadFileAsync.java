/*
 * Runs one file download in the background and then opens the finished file with the given content
 * type and title. The path is chosen by FileFinder from the name, pk and folder. The body is
 * streamed into a ".part" file next to the target, which replaces the target only after a complete
 * 2xx transfer. Any failure is logged and shows a "Download failed" toast instead.
 */
package com.renrira.ssms.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renrira.ssms.common.util.FileUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the URL given to execute into FileFinder.getFile(...) and opens it when done. The file
 * is written under a temporary name and renamed at the end, so a failed download leaves no file.
 */
public class DownloadFileAsync extends AsyncTask<String, Void, File> {
    private static final String LOG_TAG = "DownloadFileAsync";

    private final Context context;
    private final String fileName;
    private final String ctype;
    /**
     * The row the caller started this download from.
     */
    private final int position;
    private final long pk;
    private final String folder;
    private final String title;

    public DownloadFileAsync(Context context, String fileName, String ctype, int position, long pk, String folder, String title) {
        this.context = context;
        this.fileName = fileName;
        this.ctype = ctype;
        this.position = position;
        this.pk = pk;
        this.folder = folder;
        this.title = title;
    }

    @Override
    protected File doInBackground(String... urls) {
        // With no URL, the task returns null, which onPostExecute reports as a failed download.
        if (urls.length == 0 || urls[0] == null) {
            return null;
        }
        File target = FileFinder.getFile(context, fileName, pk, folder);
        File dir = target.getParentFile();
        // The target's folder may not exist yet, so it is created before the temporary file is
        // written into it.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            Log.e(LOG_TAG, "cannot create " + dir);
            return null;
        }
        // The temporary file sits in the same folder as the target, so the final rename stays
        // within one directory.
        File temp = new File(dir, target.getName() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // The connect timeout is 15 seconds and the read timeout 30 seconds per read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            // A non-2xx answer is thrown before anything is written, so an error page is never
            // saved as the file.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            // Try-with-resources closes both streams before the rename below.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // An older copy is deleted first, because renameTo can fail when the target already
            // exists.
            if (target.exists() && !target.delete()) {
                throw new IOException("cannot replace " + target);
            }
            if (!temp.renameTo(target)) {
                throw new IOException("cannot rename " + temp);
            }
            return target;
        } catch (IOException | RuntimeException e) {
            Log.e(LOG_TAG, "download of row " + position + " failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the temporary file no longer exists, so this only clears
            // what a failed transfer left behind.
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    @Override
    protected void onPostExecute(File file) {
        // This runs on the main thread, so the toast and the open call can touch the UI.
        if (file == null) {
            Util.showToast(context, "Download failed");
        } else {
            FileUtility.open(context, FileUtility.getFileUri(context, file), ctype, title);
        }
    }
}
