package com.renrira.ssms.util;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.renrira.ssms.common.model.Student;
import com.renrira.ssms.common.model.User;
import com.renrira.ssms.model.AppSetting;
import com.renrira.ssms.model.ZResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import id.zelory.compressor.Compressor;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * App-wide helpers: device storage, Uri and file handling, request bodies and small view helpers.
 */
public class Util {
    private static final String LOG_TAG = "Util";
    private static final String PREFERENCES = "ssms";
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

    /**
     * The one Gson the app uses. Dates travel as "yyyy-MM-dd".
     */
    public static Gson getGson() {
        return GSON;
    }

    // ---- Device storage ----

    /**
     * Stores the value as JSON under key in the "ssms" preferences. A null value removes the key.
     */
    public static void store(Context context, String key, Object value) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, getGson().toJson(value));
        }
        editor.apply();
    }

    public static User getUser(Context context) {
        return read(context, "user", User.class);
    }

    public static Student getStudent(Context context) {
        return read(context, "student", Student.class);
    }

    /**
     * Never null: an absent setting gives a new AppSetting with its defaults.
     */
    public static AppSetting getAppSetting(Context context) {
        AppSetting appSetting = read(context, "app_setting", AppSetting.class);
        return appSetting == null ? new AppSetting() : appSetting;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static <T> T read(Context context, String key, Class<T> clazz) {
        return convert(preferences(context).getString(key, null), clazz);
    }

    // ---- JSON ----

    /**
     * Decodes json into clazz. Null, empty or invalid JSON gives null.
     */
    public static <T> T convert(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            return getGson().fromJson(json, clazz);
        } catch (JsonParseException e) {
            Log.e(LOG_TAG, "invalid JSON for " + clazz.getSimpleName(), e);
            return null;
        }
    }

    /**
     * Reads the error body of an unsuccessful answer as a ZResponse. Gives null when there is no
     * body or it is not a ZResponse. The body is consumed.
     */
    public static ZResponse readError(Response<?> response) {
        ResponseBody errorBody = response == null ? null : response.errorBody();
        if (errorBody == null) {
            return null;
        }
        try {
            return convert(errorBody.string(), ZResponse.class);
        } catch (IOException e) {
            Log.e(LOG_TAG, "error body not readable", e);
            return null;
        }
    }

    /**
     * Toasts the server's message of an unsuccessful answer, or "Something went wrong.".
     */
    public static void showError(Context context, Response<?> response) {
        ZResponse error = readError(response);
        showToast(context, error != null && error.getMessage() != null ? error.getMessage() : "Something went wrong.");
    }

    /**
     * Every primitive member of the object as a string; nested objects, arrays and nulls are left
     * out. A null object gives an empty table.
     */
    public static Hashtable<String, String> populateValues(JsonObject jsonObject) {
        Hashtable<String, String> values = new Hashtable<>();
        if (jsonObject == null) {
            return values;
        }
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            JsonElement value = entry.getValue();
            if (value != null && value.isJsonPrimitive()) {
                values.put(entry.getKey(), value.getAsString());
            }
        }
        return values;
    }

    // ---- Views ----

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the list's height to the sum of its rows' measured heights plus dividers and padding,
     * so the whole list shows inside a ScrollView.
     */
    public static void updateListViewSize(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (adapter == null || params == null) {
            return;
        }
        int width = listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight();
        int widthSpec = width > 0
                ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int count = adapter.getCount();
        int totalHeight = 0;
        for (int i = 0; i < count; i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, heightSpec);
            totalHeight += item.getMeasuredHeight();
        }
        if (count > 1) {
            totalHeight += listView.getDividerHeight() * (count - 1);
        }
        params.height = totalHeight + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Shows a short symbol for the kind of file: image, audio, video, pdf or any other file.
     */
    public static void setIconByMimeType(Context context, TextView textView, String mimeType) {
        String type = mimeType == null ? "" : mimeType.toLowerCase(Locale.ROOT);
        String symbol;
        if (type.startsWith("image")) {
            symbol = "IMG";
        } else if (type.startsWith("audio")) {
            symbol = "AUD";
        } else if (type.startsWith("video")) {
            symbol = "VID";
        } else if (type.contains("pdf")) {
            symbol = "PDF";
        } else {
            symbol = "FILE";
        }
        textView.setText(symbol);
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    // ---- Text ----

    /**
     * Upper-cases the first letter. Null gives an empty string.
     */
    public static String capitalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return text == null ? "" : text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /**
     * Formats with the pattern in the default locale. A null date gives an empty string.
     */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * For example "AUDIO" gives "AUDIO_20240305_142501".
     */
    public static String appendTimestamp(String prefix) {
        return prefix + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    public static String getFormattedShortSize(Context context, long size) {
        return Formatter.formatShortFileSize(context, size);
    }

    public static String getFormattedSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    // ---- Links ----

    /**
     * Opens the link in another app. A link with no scheme gets "http://".
     */
    public static void openLink(Context context, String url) {
        String link = url == null ? "" : url.trim();
        if (link.isEmpty()) {
            showToast(context, "No app to open the link");
            return;
        }
        if (Uri.parse(link).getScheme() == null) {
            link = "http://" + link;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(context, "No app to open the link");
        }
    }

    // ---- Uris and files ----

    /**
     * The display name the provider gives, or else the Uri's last path segment.
     */
    public static String getFileNameFromURI(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0 && !cursor.isNull(index)) {
                        String name = cursor.getString(index);
                        if (!TextUtils.isEmpty(name)) {
                            return name;
                        }
                    }
                }
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "no display name for " + uri, e);
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * The provider's type for a content Uri; otherwise, or when the provider gives none, the type
     * of the name's extension.
     */
    public static String getMimeType(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        boolean content = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
        if (content) {
            try {
                String type = context.getContentResolver().getType(uri);
                if (type != null) {
                    return type;
                }
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "no type for " + uri, e);
            }
        }
        String name = content ? getFileNameFromURI(context, uri) : uri.getLastPathSegment();
        if (name == null || name.lastIndexOf('.') < 0) {
            return null;
        }
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * The size the provider gives; otherwise the file's length (for a content Uri, the number of
     * bytes it reads).
     */
    public static long getFileSizeFromURI(Context context, Uri uri) throws IOException {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver resolver = context.getContentResolver();
            try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (index >= 0 && !cursor.isNull(index)) {
                        return cursor.getLong(index);
                    }
                }
            }
            try (InputStream in = resolver.openInputStream(uri)) {
                if (in == null) {
                    throw new FileNotFoundException(uri.toString());
                }
                long size = 0;
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    size += read;
                }
                return size;
            }
        }
        String path = uri.getPath();
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return new File(path).length();
    }

    /**
     * A file Uri gives its File. A content Uri is copied into the cache dir under its display name
     * (with an extension from mimeType when the name has none). Null when it cannot be read.
     */
    public static File getRealFileFromUri(Context context, Uri uri, String mimeType) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            String path = uri.getPath();
            if (path == null) {
                return null;
            }
            File file = new File(path);
            return file.canRead() ? file : null;
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        String name = getFileNameFromURI(context, uri);
        if (TextUtils.isEmpty(name)) {
            name = appendTimestamp("FILE");
        }
        name = name.replace('/', '_');
        if (name.lastIndexOf('.') < 0 && mimeType != null) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extension != null) {
                name = name + "." + extension;
            }
        }
        File file = new File(context.getCacheDir(), name);
        // Copied through a temp file, so a failed copy leaves no file and a Uri that points at
        // this very file is not truncated before it is read.
        File temp = new File(context.getCacheDir(), name + ".tmp");
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            if (!temp.renameTo(file)) {
                throw new IOException("cannot rename " + temp);
            }
            return file;
        } catch (IOException | SecurityException e) {
            Log.e(LOG_TAG, "cannot read " + uri, e);
            return null;
        } finally {
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    /**
     * JPEG compressor for images up to maxWidth x maxHeight. Its output goes to the "compressed"
     * folder of the cache dir, never over its input.
     */
    public static Compressor getCompressor(int maxWidth, int maxHeight, int quality, Context context) {
        return new Compressor(context)
                .setMaxWidth(maxWidth)
                .setMaxHeight(maxHeight)
                .setQuality(quality)
                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                .setDestinationDirectoryPath(new File(context.getCacheDir(), "compressed").getAbsolutePath());
    }

    // ---- Request bodies ----

    /**
     * The file's bytes typed by mimeType, or application/octet-stream when it is null or invalid.
     */
    public static RequestBody prepareRequestBody(File file, String mimeType) {
        MediaType type = mimeType == null ? null : MediaType.parse(mimeType);
        if (type == null) {
            type = MediaType.parse("application/octet-stream");
        }
        return RequestBody.create(type, file);
    }

    public static RequestBody createPartFromString(String text) {
        return RequestBody.create(MediaType.parse("text/plain"), text == null ? "" : text);
    }
}
