/*
 * Lets a user view and, when the launching intent marks the screen editable, assign homework or
 * classwork for one class on one date, with attachments per subject and in a general list. After
 * creation it fetches the existing subjects and attachments and fills two adapter-backed lists.
 * New files and video links are picked through a bottom sheet, and the picks come back through
 * onActivityResult. The fields subjectPk and attachmentCompleted, set by openBottomSheet, decide
 * whether each new attachment goes to a subject's callback or to the general list, and imageUri
 * carries the picked item across the title-editing round trip. Saving bundles the new attachments,
 * the subject data and the deleted attachment ids into one multipart request and closes the screen
 * on success.
 */
package com.renrira.ssms;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renrira.ssms.Interfaces.BottomActionOpener;
import com.renrira.ssms.adapters.HomeworkAdapter;
import com.renrira.ssms.adapters.HomeworkAttachmentAdapter;
import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.common.VideoIdSelectorActivity;
import com.renrira.ssms.common.model.User;
import com.renrira.ssms.common.util.FileUtility;
import com.renrira.ssms.extended.CallbackHandlerImpl;
import com.renrira.ssms.extended.DataCallback;
import com.renrira.ssms.model.AttachmentData;
import com.renrira.ssms.model.HomeworkSubject;
import com.renrira.ssms.model.SubjectsHomeworkData;
import com.renrira.ssms.model.ZResponse;
import com.renrira.ssms.service.AppService;
import com.renrira.ssms.service.ServiceLoader;
import com.renrira.ssms.util.Util;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

public class UploadHomeworkDetailActivity extends BaseActivity implements BottomActionOpener {

    /**
     * Request code for ImageWithEditTextActivity; its result carries the user's title in the
     * "text" extra, which is paired with whatever imageUri holds at that moment.
     */
    public static final int REQUEST_IMAGE_TITLE_EDIT = 3;

    private ListView homeworkList;
    private ScrollView scrollView;
    /**
     * Read from the intent in onPostCreate and reused unchanged by the save menu item.
     */
    private int pk;
    private String date;
    private boolean editable;
    private Uri imageUri;
    private MenuItem saveMenuItem, attachMenuItem;
    private String type;
    private BottomSheetBehavior<View> mBottomSheetBehaviour;
    private HomeworkAttachmentAdapter attachmentAdapter;
    private HomeworkAdapter homeworkAdapter;
    private ListView attachmentList;
    /**
     * Null means the next picked attachment belongs to the general list; any value stays in place
     * until the next openBottomSheet call replaces it.
     */
    private Long subjectPk;
    private SubjectAttachmentCompleted attachmentCompleted;
    /**
     * Byte cap on totalSize: with 15,000,000 already accepted, a further file can be at most
     * 5,000,000 bytes.
     */
    private final long MAX_SIZE = 20000000;
    /**
     * Running sum of accepted file sizes, raised only in addAttachment (which rolls back on
     * overflow) and lowered only through subtractSizeFromTotalSize.
     */
    private long totalSize = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_homework_detail);

        // Defaults to true when the extra is absent; it drives menu visibility and the edit mode
        // of both adapters.
        editable = getIntent().getBooleanExtra("editable", true);
        type = getIntent().getStringExtra("type");
        String className = getIntent().getStringExtra("class_name");
        boolean deleteHomework = getIntent().getBooleanExtra("deleteHomework",true);

        String title = "";
        // A type other than these two, compared case-insensitively, leaves title empty, so the
        // toolbar reads just "Assign " or nothing.
        if(type !=null){
            if(type.equalsIgnoreCase("Homework")){
                title = "Homework";
            }else if(type.equalsIgnoreCase("Classwork")){
                title = "Classwork";
            }
        }

        setupGenericToolbar(editable ? "Assign " + title : title);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setSubtitle(className);
        }

        homeworkList = findViewById(R.id.homework_detail_list);
        attachmentList = findViewById(R.id.homework_attachment_list);
        scrollView = findViewById(R.id.scroll_view);

        // The callback resizes the list and scrolls to the bottom so the newest attachment is
        // visible; post defers the scroll until after layout.
        attachmentAdapter = new HomeworkAttachmentAdapter(this, new ArrayList<>(), data -> {
            Util.updateListViewSize(attachmentList);
            scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));
        });
        attachmentAdapter.setEditable(editable);
        attachmentAdapter.setDeleteHomework(deleteHomework);
        attachmentList.setAdapter(attachmentAdapter);

        // The activity itself is handed to the adapter, and the lambda re-measures the homework
        // list whenever the adapter reports a change.
        homeworkAdapter = new HomeworkAdapter(this, new ArrayList<>(), this,
                () -> Util.updateListViewSize(homeworkList),deleteHomework);
        homeworkAdapter.setEditable(editable);
        homeworkList.setAdapter(homeworkAdapter);
        // The sheet holds the pick options and stays collapsed until openBottomSheet expands it.
        mBottomSheetBehaviour = BottomSheetBehavior.from(findViewById(R.id.nestedScrollView));
        addListenerForFileSelection();
    }

    private void addListenerForFileSelection() {
        findViewById(R.id.pick_from_camera).setOnClickListener(v -> {
            // The new Uri is stored in imageUri before the camera starts because later handlers
            // read the captured image from that field, not from the returned intent.
            imageUri = FileUtility.createNewImageUri(this);
            FileUtility.pickFromCamera(this, imageUri);
            mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });

        findViewById(R.id.pick_from_gallery).setOnClickListener(v -> {
            FileUtility.pickFromGallery(this);
            mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });

        findViewById(R.id.pick_file).setOnClickListener(v -> {
            FileUtility.pickFile(this);
            mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });

        findViewById(R.id.cancel).setOnClickListener(v -> mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED));

        findViewById(R.id.youtube_video).setOnClickListener(v -> {
            mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
            // 547 is matched in onActivityResult, where the video_id and video_title extras are
            // read.
            startActivityForResult(new Intent(this, VideoIdSelectorActivity.class), 547);
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_attach_save, menu);

        // Hidden in read-only mode; the references are kept so settingLayout can hide both when
        // the class has no subjects.
        menu.findItem(R.id.menu_save).setVisible(editable);
        menu.findItem(R.id.menu_attach).setVisible(editable);

        saveMenuItem = menu.findItem(R.id.menu_save);
        attachMenuItem = menu.findItem(R.id.menu_attach);
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // pk defaults to 0 when the extra is missing; loading starts here, after onCreate has
        // built the views and adapters it fills.
        pk = getIntent().getIntExtra("class_pk", 0);
        date = getIntent().getStringExtra("date");
        getHomework(pk, date);
    }

    public Call<ZResponse> getDataServiceCall(AppService appService, User user, int pk, String date) {
        // Sends the type read from the intent together with the fixed arguments "mobile" and 1.
        return appService.homework("mobile", user.getToken(), pk, date, type, 1);
    }

    public Call<JsonObject> getUploadServiceCall(AppService appService, User user,
                                                 @PartMap Map<String, RequestBody> files, @Part RequestBody data) {
        // A null user sends a null token instead of failing here.
        return appService.newUploadHomework("mobile",
                user != null ? user.getToken() : null, type, files, data
        );
    }

    private void getHomework(int pk, String date) {
        showProgress(true);
        User user = Util.getUser(this);
        Call<ZResponse> dataCall = getDataServiceCall(
                ServiceLoader.createService(AppService.class), user, pk, date
        );
        // CallbackHandlerImpl parses the ZResponse into SubjectsHomeworkData; every outcome hides
        // progress, but only success fills the layout.
        dataCall.enqueue(new CallbackHandlerImpl<SubjectsHomeworkData>(this, true, true,
                SubjectsHomeworkData.class) {
            @Override
            protected void failure(Throwable t) {
                hideProgress();
            }

            @Override
            protected void failure(Response<ZResponse> data) {
                hideProgress();
            }

            @Override
            protected void success(SubjectsHomeworkData data) {
                hideProgress();
                settingLayout(data);
            }
        });

    }

    private void settingLayout(SubjectsHomeworkData data) {
        // Expects onCreateOptionsMenu to have run so that saveMenuItem and attachMenuItem are
        // non-null; with no subjects, saving and attaching are switched off.
        if (data.getHomeworkSubjects().length == 0) {
            Toast.makeText(this, "No Subjects Available For This Class", Toast.LENGTH_LONG).show();
            saveMenuItem.setVisible(false);
            attachMenuItem.setVisible(false);
        } else {
            // Both lists are re-measured after their adapters change, since their height follows
            // their contents.
            homeworkAdapter.addAll(data.getHomeworkSubjects());
            homeworkAdapter.notifyDataSetChanged();
            attachmentAdapter.addAll(data.getHomeworkAttachments());
            attachmentAdapter.notifyDataSetChanged();
            Util.updateListViewSize(homeworkList);
            Util.updateListViewSize(attachmentList);
        }
    }

    /**
     * Lowers the total that addAttachment checks against MAX_SIZE, freeing room for later files.
     */
    public void subtractSizeFromTotalSize(long size) {
        totalSize = totalSize - size;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK clears imageUri, so a cancelled pick leaves no stale Uri
        // behind.
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                // Work runs on a background thread; the title editor is opened for imageUri and a
                // media scan is requested, and any exception message is shown as a toast on the UI
                // thread.
                AsyncTask.execute(() -> {
                    try {
                        startImageTitleEditActivity(imageUri);
                        galleryAddPic();
                    } catch (Exception e) {
                        String message = e.getMessage();
                        runOnUiThread(() -> Util.showToast(UploadHomeworkDetailActivity.this, message));
                    }
                });
            } else if (requestCode == 224) {
                // ClipData is read before the background hop. One clip item goes to the title
                // editor. Several items are each added directly with a null title, so each takes
                // its file name, and an exception stops the loop while items added earlier stay.
                // Otherwise the single data Uri is used.
                ClipData clipData = data.getClipData();
                AsyncTask.execute(() -> {
                    try {
                        if (clipData != null && clipData.getItemCount() > 0) {
                            if (clipData.getItemCount() == 1) {
                                imageUri = clipData.getItemAt(0).getUri();
                                startImageTitleEditActivity(imageUri);
                            } else {
                                for (int i = 0; i < clipData.getItemCount(); i++) {
                                    addAttachmentWithTitle(clipData.getItemAt(i).getUri(), null);
                                }
                            }
                        } else if (data.getData() != null) {
                            imageUri = data.getData();
                            startImageTitleEditActivity(imageUri);
                        }
                    } catch (Exception e) {
                        String message = e.getMessage();
                        runOnUiThread(() -> Util.showToast(UploadHomeworkDetailActivity.this, message));
                    }
                });
            } else if (requestCode == REQUEST_IMAGE_TITLE_EDIT) {
                AsyncTask.execute(() -> {
                    try {
                        // The title comes from the editor's "text" extra, and the file from
                        // imageUri, so that field must still hold the Uri that opened the editor.
                        addAttachmentWithTitle(imageUri, data.getStringExtra("text"));
                    } catch (Exception e) {
                        String message = e.getMessage();
                        runOnUiThread(() -> Util.showToast(UploadHomeworkDetailActivity.this, message));
                    }
                });
            } else if (requestCode == 547) {
                // Video references are added on the main thread and never count toward totalSize.
                addVideoReference("youtube", data.getStringExtra("video_id"),
                        data.getStringExtra("video_title"));
            }
        } else {
            imageUri = null;
        }
    }

    /**
     * A video attachment has no file; the link field carries the video id, and subjectPk routes it
     * to a subject callback or to the general list.
     */
    private void addVideoReference(String source, String link, String title) {
        AttachmentData attachmentData = new AttachmentData();
        attachmentData.setAttachment(null);
        attachmentData.setTitle(title);
        attachmentData.setSource(source);
        attachmentData.setLink(link);
        attachmentData.setSubject_pk(subjectPk);
        if (subjectPk != null) {
            attachmentCompleted.onAttachmentUploaded(subjectPk, attachmentData);
        } else {
            attachmentAdapter.add(attachmentData);
            attachmentAdapter.notifyDataSetChanged();
            Util.updateListViewSize(attachmentList);
            scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));
        }
    }

    private void startImageTitleEditActivity(Uri data) {
        Intent intent = new Intent(this, ImageWithEditTextActivity.class);
        intent.putExtra("image_uri", data);
        // Posted to the UI thread because the callers run on an AsyncTask worker.
        runOnUiThread(() -> startActivityForResult(intent, REQUEST_IMAGE_TITLE_EDIT));
    }

    private void addAttachment(File file, Uri imageUri, long fileSize, String originalFileName,
                               String mimeType, String title) throws Exception {
        // These checks throw to the caller, and onActivityResult's catch turns the message into a
        // toast.
        if (file == null) {
            throw new NullPointerException("File Cannot be Decoded");
        }
        if(mimeType == null || originalFileName == null) {
            throw new NullPointerException("Error: \nMime Type "+mimeType+"\nFile Name "+originalFileName);
        }
        // The size is reserved first and undone on overflow: with 18,000,000 accepted, a
        // 3,000,000-byte file makes 21,000,000, so the total returns to 18,000,000 and the file is
        // rejected.
        totalSize += fileSize;
        if(totalSize > MAX_SIZE) {
            totalSize -= fileSize;
            String msg = "The files you are trying to send exceed the " + Util.getFormattedShortSize(this, MAX_SIZE) + " total attachment limit";
            throw new Exception(msg);
        }
        // Built on the UI thread because adapters and views are touched; the second setTitle
        // overrides the first, falling back to originalFileName when the title is empty.
        runOnUiThread(() -> {
            AttachmentData attachmentData = new AttachmentData();
            attachmentData.setAttachment(null);
            attachmentData.setTitle(title);
            attachmentData.setImageUri(imageUri);
            attachmentData.setSize(fileSize);
            attachmentData.setTitle(TextUtils.isEmpty(title) ? originalFileName : title);
            attachmentData.setMimeType(mimeType);
            attachmentData.setFilePath(file);
            attachmentData.setSubject_pk(subjectPk);
            if (subjectPk != null) {
                attachmentCompleted.onAttachmentUploaded(subjectPk, attachmentData);
            } else {
                attachmentAdapter.add(attachmentData);
                attachmentAdapter.notifyDataSetChanged();
                Util.updateListViewSize(attachmentList);
                scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));
            }
        });
    }

    private void addAttachmentWithTitle(Uri imageUri, String title) throws Exception {
        // Resolves the size, the content resolver's MIME type, a local File and a display name for
        // the Uri; when no display name is found, the File's own name is used.
        long fileSize = Util.getFileSizeFromURI(this, imageUri);
        String mimeType = getContentResolver().getType(imageUri);
        File file = Util.getRealFileFromUri(this, imageUri, mimeType);
        String originalFileName = Util.getFileNameFromURI(this, imageUri);
        if (originalFileName == null && file != null) {
            originalFileName = file.getName();
        }
        addAttachment(file, imageUri, fileSize, originalFileName, mimeType, title);

    }

    private void uploadData(int pk, String date) {
        // Gathers the general attachments first, then each subject's attachments, into one list to
        // send.
        List<HomeworkSubject> homeworkSubjects = homeworkAdapter.getObjects();
        Gson gson = new GsonBuilder().create();
        JsonObject allFiles = new JsonObject();
        JsonObject jsonObject;
        Map<String, RequestBody> requestBodyMap = new HashMap<>();
        List<AttachmentData> attachmentDataList = new ArrayList<>(attachmentAdapter.getObjects());
        for (HomeworkSubject homeworkSubject : homeworkSubjects) {
            attachmentDataList.addAll(homeworkSubject.getAttachments());
        }
        List<AttachmentData> dataList = new ArrayList<>();

        JsonArray videos = new JsonArray();
        for(AttachmentData d : attachmentDataList) {
            // Attachments with a positive pk are skipped; only those with pk 0 or less are sent as
            // videos or file parts.
            if(d.getPk() > 0){
                continue;
            }
            // YouTube entries go into the videos JSON array, and everything else becomes a file
            // part.
            if(d.getSource() != null && d.getSource().equalsIgnoreCase("youtube")) {
                JsonObject video = new JsonObject();
                video.addProperty("source", d.getSource());
                video.addProperty("link", d.getLink());
                video.addProperty("title", d.getTitle());
                if (d.getSubject_pk() != null) {
                    video.addProperty("subject_pk", d.getSubject_pk());
                }
                videos.add(video);
            } else {
                dataList.add(d);
            }
        }
        // Images larger than 200 KiB (204,800 bytes) are compressed first; on an IOException the
        // uncompressed file is sent.
        Compressor compressor = Util.getCompressor(700, 900, 98, this);
        for (int i=0; i < dataList.size(); i++) {
            AttachmentData data = dataList.get(i);
            File file = data.getFilePath();
            if(data.getMimeType() != null && data.getMimeType().contains("image") && ((file.length() / 1024.0) > 200.0)){
                try {
                    file = compressor.compressToFile(file);
                } catch (IOException e) {
                    Log.e("UploadHomework", "error compressing file");
                    e.printStackTrace();
                }
            }

            // The body uses the possibly compressed file, while the part's filename is taken from
            // the original path.
            RequestBody fileBody = RequestBody.create(MediaType.parse(data.getMimeType()), file);
            // the part name also carries the filename for the multipart header
            requestBodyMap.put("file_" + i + "\"; filename=\"" + data.getFilePath().getName(), fileBody);
            jsonObject = new JsonObject();
            // The index ties the entry to the part named "file_" + index, so the third file is
            // part file_2 with index 2. subject_pk is written only inside the titled branch.
            jsonObject.addProperty("index", i);
            if(data.getTitle() != null && data.getTitle().trim().length() > 0){
                jsonObject.addProperty("title", data.getTitle().trim());
                if(data.getSubject_pk() != null) {
                    jsonObject.addProperty("subject_pk", data.getSubject_pk());
                }
            }
            allFiles.add("file_" + i, jsonObject);
        }

        // The subjects are serialized by Gson and sent under "data".
        JsonArray subjectArray = gson.toJsonTree(homeworkSubjects).getAsJsonArray();

        // Deletions recorded by both adapters are merged into one list.
        List<Map<String, Long>> deletedAttachmentList = new ArrayList<>(attachmentAdapter.getDeletedAttachments());
        deletedAttachmentList.addAll(homeworkAdapter.getDeletedAttachments());

        Log.e("deletedAttachments",String.valueOf(deletedAttachmentList.size()));

        JsonArray deletedAttachments = gson.toJsonTree(deletedAttachmentList).getAsJsonArray();

        JsonObject data = new JsonObject();
        data.add("file_detail", allFiles);
        // Each index yields a unique key, so file_count equals the number of file parts.
        data.addProperty("file_count", requestBodyMap.size());
        data.addProperty("section_pk", pk);
        data.addProperty("date", date);
        data.add("data", subjectArray);
        data.add("videos", videos);
        data.add("deleted_attachments", deletedAttachments);
        User user = Util.getUser(getBaseContext());
        Call<JsonObject> uploadCall = getUploadServiceCall(
                ServiceLoader.createService(AppService.class),
                user,
                requestBodyMap,
                RequestBody.create(MediaType.parse("text/plain"), data.toString())
        );
        showProgress(true);
        // On success the screen returns RESULT_OK and closes; a failed response shows a toast,
        // while a thrown failure only hides progress.
        uploadCall.enqueue(new DataCallback<JsonObject>(this, true) {
            @Override
            protected void failure(Throwable t) {
                showProgress(false);
            }

            @Override
            protected void failure(Response<JsonObject> response) {
                showProgress(false);
                Toast.makeText(getBaseContext(), "Uploading Failed", Toast.LENGTH_LONG).show();
            }

            @Override
            protected void success(Response<JsonObject> response) {
                showProgress(false);
                Toast.makeText(getBaseContext(), "Uploaded Successfully", Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up navigation goes through onBackPressed, so an expanded sheet collapses before the
            // screen closes.
            onBackPressed();
            return true;
        } else if (id == R.id.menu_save) {
            uploadData(pk, date);
            return true;
        } else if(id == R.id.menu_attach) {
            // Null arguments send the next picked attachment to the general list, not to a
            // subject.
            openBottomSheet(null, null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void openBottomSheet(Long subjectPk, SubjectAttachmentCompleted attachmentCompleted){
        // Hides the keyboard; any error is ignored so the sheet still opens.
        try {
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ignored) {

        }
        // Kept until the next call; every pick handled later is routed by these two values.
        this.subjectPk = subjectPk;
        this.attachmentCompleted = attachmentCompleted;
        mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void galleryAddPic() {
        // Asks the media scanner to index the file at imageUri; the broadcast is sent from the UI
        // thread.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(imageUri);
        runOnUiThread(() -> this.sendBroadcast(mediaScanIntent));
    }

    @Override
    public void onBackPressed() {
        // An expanded sheet is collapsed first; only a second back press leaves the screen.
        if (mBottomSheetBehaviour.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    public interface AttachmentDeleted {
        void onAttachmentDeleted(AttachmentData data);
    }

    /**
     * Receives an attachment picked for a subject, with that subject's pk, in place of the general
     * list.
     */
    public interface SubjectAttachmentCompleted {
        void onAttachmentUploaded(Long subjectPk, AttachmentData data);
    }

    public interface HomeworkListResize {
        void onResize();
    }
}
