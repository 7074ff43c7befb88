/*
 * Launches camera, gallery and file pickers for results, creates camera output files with content
 * URIs, and opens files for viewing. createNewImageUri makes an empty file through createImageFile
 * and wraps it with the FileProvider authority, and that URI goes to pickFromCamera so the camera
 * app writes the photo into it. open reads the pdf_viewer setting through openInbuiltViewer to
 * choose between the app's own PDF viewer and an external ACTION_VIEW handler.
 */
package com.renrira.ssms.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.renrira.ssms.common.PdfViewerActivity;
import com.renrira.ssms.model.AppSetting;
import com.renrira.ssms.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtility {
    /**
     * Does nothing unless some camera app can handle the intent and a target URI is given; the
     * photo is written to imageUri rather than returned in the result, which arrives under request
     * code 2.
     */
    public static void pickFromCamera(Activity activity, Uri imageUri) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            if(imageUri != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                activity.startActivityForResult(takePictureIntent, 2);
            }
        }
    }
    /**
     * Results arrive under request code 224, the same code pickFile uses, and may hold several
     * images because multiple selection is allowed.
     */
    public static void pickFromGallery(Activity activity){
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, 224);
    }

    public static File createImageFile(Activity activity) throws IOException {
        // The timestamp only shapes the prefix; createTempFile adds its own unique characters
        // before ".jpg", so two calls within the same second still get separate files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
                imageFileName,
                ".jpg",
                storageDir
        );
    }

    /**
     * Returns null when the file cannot be created, and pickFromCamera then does nothing.
     */
    public static Uri createNewImageUri(Activity activity) {
        File photoFile = null;
        try {
            photoFile = createImageFile(activity);
        } catch (IOException ex) {
            Log.e("FilePickerUtility", "File Creation Error");
        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
            return FileProvider.getUriForFile(activity, "com.renrira.ssms.gurukulacademy.fileprovider", photoFile);
        }
        return null;
    }

    public static Uri getFileUri(Context context, File f) {
        if(f == null)
            return null;

        // The file: URI fallback applies only when getUriForFile returns null.
        Uri uri = FileProvider.getUriForFile(context, "com.renrira.ssms.gurukulacademy.fileprovider", f);
        if(uri == null)
            uri = Uri.fromFile(f);

        return uri;
    }

    public static void pickFile(Activity activity) {
        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
        chooseFile.setType("*/*");
        chooseFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(chooseFile, 224);
    }


    public static void open(Context context, Uri uri, String fileType, String title) {
        // Example: fileType "application/pdf" with pdf_viewer "inbuilt" starts PdfViewerActivity
        // with uri, file_type and title extras, while the same type with pdf_viewer "external"
        // falls through to the external viewer intent.
        if(fileType!=null && fileType.contains("pdf") && openInbuiltViewer(context)) {
            Intent intent = new Intent(context, PdfViewerActivity.class);
            intent.putExtra("uri", uri);
            intent.putExtra("file_type", fileType);
            intent.putExtra("title", title);
            context.startActivity(intent);
        }
        else {
            openIntent(context, getViewerIntent(uri, fileType));
        }
    }

    private static void openIntent(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Util.showToast(context, "File is there but viewer not found");
        }
    }

    private static Intent getViewerIntent(Uri uri, String fileType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, fileType==null?"*/*":fileType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static boolean openInbuiltViewer(Context ctx) {
        AppSetting appSetting = Util.getAppSetting(ctx);
        String viewer = appSetting.getPdf_viewer();
        // getPdf_viewer substitutes "default" for an unset value, so an absent setting selects the
        // built-in viewer.
        return viewer.equalsIgnoreCase("default") || viewer.equalsIgnoreCase("inbuilt");
    }
}
