/*
 * A click handler tied to one stored file. It checks the local folder through FileFinder and opens
 * the file with FileUtility if it is there; otherwise it starts a DownloadFileAsync for the url.
 * All inputs are fixed at construction, so one listener can serve repeated taps.
 */
package com.renrira.ssms.extended;

import android.content.Context;
import android.view.View;

import com.renrira.ssms.common.util.FileUtility;
import com.renrira.ssms.util.DownloadFileAsync;
import com.renrira.ssms.util.FileFinder;

import java.io.File;

/**
 * Opens the file when it has already been downloaded into folder, otherwise downloads it from url
 * (and then opens it).
 */
public class DownloadClickListener implements View.OnClickListener {
    private final Context context;
    private final String fileName;
    private final String ctype;
    private final long pk;
    private final String folder;
    private final String url;

    public DownloadClickListener(Context context, String fileName, String ctype, long pk, String folder, String url) {
        this.context = context;
        this.fileName = fileName;
        this.ctype = ctype;
        this.pk = pk;
        this.folder = folder;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        // The lookup uses name, type, pk and folder; getFile then builds the local path from name,
        // pk and folder.
        if (FileFinder.findFile(context, fileName, ctype, pk, folder)) {
            File file = FileFinder.getFile(context, fileName, pk, folder);
            // The local File is turned into a Uri before it is handed to the viewer along with its
            // content type.
            FileUtility.open(context, FileUtility.getFileUri(context, file), ctype, fileName);
        } else {
            // The download gets the same name, pk and folder used for the lookup above, with -1 as
            // the fourth argument.
            new DownloadFileAsync(context, fileName, ctype, -1, pk, folder, fileName).execute(url);
        }
    }
}
