/*
 * Screen for composing a communication: the user types a subject and message, staff pick
 * recipients through a contact book screen, students may pick a subject for some types, and the
 * send button posts everything as one multipart request. Attachments (held voice recordings,
 * camera photos, picked files) live in two parallel sequences, the attachments list and the child
 * views of the flexbox container, kept at matching indexes so a badge's position finds its
 * FileAttachment. Image attachments are also mirrored in albumImages for the gallery viewer.
 * Playback uses one MediaPlayer tracked by lastPlayedIndex, and temporary recordings are deleted
 * after a send or on going back.
 */
package com.renrira.ssms;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.JsonObject;
import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.common.model.FileAttachment;
import com.renrira.ssms.common.model.User;
import com.renrira.ssms.common.util.FileUtility;
import com.renrira.ssms.extended.CallbackHandlerImpl;
import com.renrira.ssms.model.Album;
import com.renrira.ssms.model.AlbumImage;
import com.renrira.ssms.model.CommunicationType;
import com.renrira.ssms.model.Student;
import com.renrira.ssms.model.ZResponse;
import com.renrira.ssms.service.AppService;
import com.renrira.ssms.service.ServiceLoader;
import com.renrira.ssms.util.Util;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Uses inherited helpers such as setupGenericToolbar, showProgress and showSnackBar alongside its
 * own recording, playback and attachment logic.
 */
public class ComposeCommunicationActivity extends BaseActivity {

    private static final String LOG_TAG = "ComposeAudioRecordTest";
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to recognise
     * the microphone request.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private BottomSheetBehavior<View> mBottomSheetBehaviour;
    /**
     * Filled from the server response; read by spinner position to decide whether the subject
     * picker is shown.
     */
    private CommunicationType[] communicationTypes;
    private TextView contactList;
    /**
     * Only values above zero are sent as subject_pk, so 0 and -1 both mean no subject.
     */
    private long subjectPk;
    private View micButtonView;
    private Chronometer chronometer;
    /**
     * True for any role other than student, including a missing role; decides recipient entry and
     * which fields are validated.
     */
    private boolean isThisActivityForStaff = false;
    private FlexboxLayout composeMessageAttachmentContainer;
    /**
     * True only between a long press that started recording and the finger lifting; the touch
     * listener uses it to know a recording must be stopped.
     */
    private boolean isLongClickActivated = false;
    /**
     * Sent to the contact book screen and replaced by the holder it returns; its students and
     * users become the recipient pk arrays.
     */
    private ContactDataHolder dataHolder;

    //Audio Recording
    private static String fileName = null;
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;

    //Image
    private Album album = new Album();
    /**
     * Holds one AlbumImage per image attachment, removed by file path when the attachment is
     * deleted.
     */
    final List<AlbumImage> albumImages = new ArrayList<>();
    /**
     * Created before launching the camera and read back when request code 2 returns, since the
     * camera result carries no file.
     */
    private Uri newImageUri;

    //Permission
    private final int MAX_RECORD_DURATION = 1000 * 60;
    private boolean permissionToRecordAccepted = false;
    private String[] permissions = {
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Container index of the badge whose track is playing, or -1 when none is.
     */
    private int lastPlayedIndex = -1;
    /**
     * Index i here always matches child i of composeMessageAttachmentContainer because every add
     * and delete touches both together.
     */
    List<FileAttachment> attachments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_communication);
        setupGenericToolbar("Compose");
        final Spinner communicationTypeSpinner = findViewById(R.id.communication_type);
        final TextView shortDescriptionET = findViewById(R.id.short_description);
        final TextView messageET = findViewById(R.id.message);
        final View recipientLayout = findViewById(R.id.receipient_layout);
        final View attachmentLayout = findViewById(R.id.attachments_layout);
        final View composeFragmentSendBtn = findViewById(R.id.send_btn);
        final TextView contactIcon = findViewById(R.id.contact_icon);
        chronometer = findViewById(R.id.chronometer);
        chronometer.setVisibility(View.GONE);
        contactList = findViewById(R.id.contact_list);
        composeMessageAttachmentContainer = findViewById(R.id.compose_attach_scroll_view);
        composeMessageAttachmentContainer.removeAllViews();

        View nestedScrollView = findViewById(R.id.nestedScrollView);

        mBottomSheetBehaviour = BottomSheetBehavior.from(nestedScrollView);
        final View attachmentButton = findViewById(R.id.attachment_btn);
        micButtonView = findViewById(R.id.record_btn);

        // Without this extra the attachment row stays hidden and none of the mic or attachment
        // listeners below are installed.
        boolean canSendAttachment = getIntent().getBooleanExtra("canSendAttachment", false);
        if (canSendAttachment) {
            attachmentLayout.setVisibility(View.VISIBLE);
        } else {
            attachmentLayout.setVisibility(View.GONE);
        }


        final User user = Util.getUser(getBaseContext());
        // Without a stored user, setup stops here: no communication types are loaded and the send
        // and contact buttons get no listeners.
        if (user == null) {
            return;
        }

        isThisActivityForStaff = user.getRole() == null || !user.getRole().equalsIgnoreCase("student");
        if (isThisActivityForStaff) {
            recipientLayout.setVisibility(View.VISIBLE);
        } else {
            recipientLayout.setVisibility(View.GONE);
            // Only students get the subject picker; addCommunicationTypeSelectionListener checks
            // the role again itself.
            addCommunicationTypeSelectionListener(communicationTypeSpinner);
        }

        if (dataHolder == null) {
            dataHolder = new ContactDataHolder();
        }
        if (canSendAttachment) {
            // Scales the mic button to twice its size while recording; the same animator is
            // reversed on release to shrink it back.
            PropertyValuesHolder propertyValuesHolderX = PropertyValuesHolder.ofFloat(View.SCALE_X, 2f);
            PropertyValuesHolder propertyValuesHolderY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 2f);
            ObjectAnimator zoomAnim = ObjectAnimator.ofPropertyValuesHolder(micButtonView, propertyValuesHolderX, propertyValuesHolderY);
            zoomAnim.setRepeatMode(ObjectAnimator.REVERSE);


            micButtonView.setOnLongClickListener(v -> {
                // A long press records only once permission is known to be granted; otherwise it
                // asks for the microphone permission and the user must long press again.
                if (!permissionToRecordAccepted || isLongClickActivated) {
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_RECORD_AUDIO_PERMISSION);
                } else {
                    isLongClickActivated = true;
                    startRecordingWithChronometer();
                    zoomAnim.setInterpolator(new OvershootInterpolator(3f));
                    zoomAnim.setDuration(250);
                    zoomAnim.start();
                }
                return true;
            });
            //showing tooltip
            View view = getLayoutInflater().inflate(R.layout.content_record_message, null, false);
            PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                popupWindow.setElevation(4.0f);
            }
            // A plain tap on the mic only shows a hint popup, closed by this runnable one second
            // later.
            Runnable runnable = popupWindow::dismiss;
            micButtonView.setOnClickListener(v -> {
                if (!popupWindow.isShowing()) {
                    popupWindow.showAsDropDown(micButtonView);
                }
                new Handler(Looper.getMainLooper()).postDelayed(runnable, 1000);
            });

            // Lifting the finger ends a recording started by the long press: the button shrinks,
            // the recorder stops and the file at fileName is added as a temporary audio
            // attachment.
            micButtonView.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_UP && isLongClickActivated) {
                    isLongClickActivated = false;
                    zoomAnim.setInterpolator(new LinearInterpolator());
                    zoomAnim.setDuration(150);
                    zoomAnim.reverse();
                    stopRecordingWithChronometer();
                    addAudioAttachment(new File(fileName), true);
                }
                // Returns the activity's onTouchEvent result; when that is false, the button's own
                // click and long-click detection still see the event.
                return super.onTouchEvent(event);
            });
            addListenerForFileSelection();
            attachmentButton.setOnClickListener(view1 -> {
                // The same ten-file limit is checked again in addAudioAttachment and
                // addOtherAttachment for files that arrive by other paths.
                if (attachments.size() >= 10) {
                    Util.showToast(ComposeCommunicationActivity.this, "Max 10 files can be attached.");
                    return;
                }

                // Hides the keyboard so the expanded bottom sheet of pick options is not covered;
                // any failure here is ignored.
                try {
                    View v = getCurrentFocus();
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager) ComposeCommunicationActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                } catch (Exception ignored) {

                }
                mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
            });
        }


        AppService service = ServiceLoader.createService(AppService.class);
        // Loads the communication types for the spinner; failures leave the spinner empty.
        service.communicationTypes("mobile", user.getToken())
                .enqueue(new CallbackHandlerImpl<CommunicationType[]>(
                        ComposeCommunicationActivity.this, true, true, CommunicationType[].class) {

                    @Override
                    protected void success(CommunicationType[] response) {
                        communicationTypes = response;
                        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<CommunicationType>(ComposeCommunicationActivity.this,
                                android.R.layout.simple_spinner_item,
                                response) {
                            // Makes the spinner's selected item id the type's pk, which the send
                            // handler reads through getSelectedItemId.
                            @Override
                            public long getItemId(int position) {
                                return response[position].getPk();
                            }
                        };
                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view
                        communicationTypeSpinner.setAdapter(spinnerArrayAdapter);
                    }

                    @Override
                    protected void failure(Throwable t) {

                    }

                    @Override
                    protected void failure(retrofit2.Response<ZResponse> response) {

                    }
                });


        composeFragmentSendBtn.setOnClickListener(view -> {


            // Staff must also fill the contact field; every listed field is checked so each empty
            // one shows its error.
            boolean isValid;
            if (isThisActivityForStaff) {
                isValid = validateTextFields(contactList, shortDescriptionET, messageET);
            } else {
                isValid = validateTextFields(shortDescriptionET, messageET);
            }
            if (!isValid) {
                return;
            }

            String short_description = shortDescriptionET.getText().toString().trim();
            String description = messageET.getText().toString().trim();

            JSONObject data = new JSONObject();
            // Only staff send recipient lists, as two arrays of pks taken from dataHolder's
            // students and users.
            if (isThisActivityForStaff) {
                JSONArray studentArray = new JSONArray();
                for (Student student : dataHolder.getStudents()) {
                    studentArray.put(student.getPk());
                }
                JSONArray userArray = new JSONArray();
                for (User u : dataHolder.getUserList()) {
                    userArray.put(u.getPk());
                }
                try {
                    data.put("students", studentArray);
                    data.put("staffs", userArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                data.put("communication_type_pk", communicationTypeSpinner.getSelectedItemId());
                data.put("subject", short_description);
                data.put("message", description);
                if (subjectPk > 0) {
                    data.put("subject_pk", subjectPk);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Map<String, RequestBody> finalData = new HashMap<>();
            // All text data travels as one JSON string in the commData part.
            finalData.put("commData", Util.createPartFromString(data.toString()));

            //Attaching any file
            final List<MultipartBody.Part> parts = new ArrayList<>();
            File file;
            // Images over 200 KB are compressed before upload: a 300 KB photo gives 300 > 200 and
            // is compressed, a 150 KB one is sent as is.
            Compressor compressor = Util.getCompressor(700, 900, 98, this);
            for (FileAttachment attachment : attachments) {
                file = new File(attachment.getFilePath());
                String mimeType = attachment.getMimeType();
                if (mimeType != null && mimeType.contains("image")) {
                    double length = file.length() / 1024d;
                    if (length > 200) {
                        try {
                            // If compression throws, file still points at the original, which is
                            // uploaded uncompressed.
                            file = compressor.compressToFile(file);
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "error compressing file");
                            e.printStackTrace();
                        }
                    }
                }
                RequestBody fileBody = Util.prepareRequestBody(file, mimeType);
                // Every attachment, whatever its type, is added under the form field name Audio
                // with its own file name.
                parts.add(MultipartBody.Part.createFormData("Audio", file.getName(), fileBody));
            }


            showProgress(true);
            service.composeCommunication("mobile", user.getToken(), finalData, parts).enqueue(new CallbackHandlerImpl<JsonObject>(
                    this, true, true, JsonObject.class) {
                @Override
                protected void success(JsonObject response) {
                    showProgress(false);
                    // Temporary recordings are deleted once the server answers, before the result
                    // is read.
                    deleteAttachments();
                    Hashtable<String, String> values = Util.populateValues(response);
                    // A missing success value parses as false, so the failure snackbar is shown.
                    boolean status = Boolean.valueOf(values.get("success"));
                    if (status) {
                        showSnackBar("Sent to the server");
                    } else {
                        showSnackBar("Unable to reach server");
                    }
                    // Leaves the screen through onBackPressed, which collapses an expanded bottom
                    // sheet first instead of finishing.
                    onBackPressed();
                }

                @Override
                protected void failure(Throwable t) {
                    showProgress(false);
                }

                @Override
                protected void failure(Response<ZResponse> response) {
                    showProgress(false);

                }
            });
        });


        contactIcon.setOnClickListener(view -> {
            Intent i = new Intent(this, ContactBookCommunicationActivity.class);
            i.putExtra("contacts", dataHolder);
            // The contact book's answer comes back through onActivityResult with result code 201.
            startActivityForResult(i, 201);
        });
    }

    /**
     * Shows the subject picker only for types related to a subject and records the chosen subject
     * pk in subjectPk.
     */
    private void addCommunicationTypeSelectionListener(Spinner communicationTypeSpinner) {

        com.renrira.ssms.common.model.Student student = Util.getStudent(this);
        // Needs a stored student record, since the subjects offered come from it.
        if (student == null || isThisActivityForStaff) {
            return;
        }
        final Spinner spinner = findViewById(R.id.subject);
        communicationTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (communicationTypes != null) {
                    // Changing the type clears any earlier subject, so a subject is never sent
                    // with a type that doesn't use one.
                    subjectPk = 0;
                    spinner.setSelection(-1);
                    if ("Subject".equalsIgnoreCase(communicationTypes[position].getRelated_to())) {
                        findViewById(R.id.subjects_layout).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.subjects_layout).setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                subjectPk = 0;
                spinner.setSelection(-1);
            }
        });
        com.renrira.ssms.common.model.Student.Subject[] subjects = student.getSubjects();
        // Item ids are subject pks, so the id passed to onItemSelected is stored directly as
        // subjectPk.
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, subjects) {

            @Override
            public long getItemId(int position) {
                return subjects[position].getSubject_pk();
            }
        };
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                subjectPk = id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                subjectPk = -1;
            }

        });
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open attachment sheet; the next one deletes
        // temporary files and leaves.
        if (mBottomSheetBehaviour.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return;
        }
        deleteAttachments();
        super.onBackPressed();
    }


    /**
     * Adds an audio badge and its FileAttachment at the same index; isTemp marks files this screen
     * created and may delete.
     */
    private void addAudioAttachment(File file, boolean isTemp) {

        if (attachments.size() >= 10) {
            Util.showToast(this, "Max 10 files can be attached.");
            return;
        }
        if (file == null) {
            return;
        }
        View view = prepareAudioAttachment(file.getName(), isTemp);

        composeMessageAttachmentContainer.addView(view);
        FileAttachment attachment = new FileAttachment();
        attachment.setFile(file);
        attachment.setTemp(isTemp);
        attachment.setType("audio");
        attachment.setFileName(file.getName());
        attachment.setFilePath(file.getAbsolutePath());
        // The MIME type is worked out from a content URI for the file rather than from its name.
        attachment.setMimeType(Util.getMimeType(this, FileUtility.getFileUri(this, file)));
        attachments.add(attachment);
    }


    /**
     * Builds an audio badge; tap plays and the close button deletes, both looking up the badge's
     * current index at click time because deleting earlier badges shifts it.
     */
    private View prepareAudioAttachment(String fileName, boolean isTemp) {

        View view = getLayoutInflater().inflate(R.layout.layout_file_badge, composeMessageAttachmentContainer, false);
        ImageButton button = view.findViewById(R.id.close_button);
        TextView name = view.findViewById(R.id.name);
        view.setOnClickListener(v -> {
            int position = composeMessageAttachmentContainer.indexOfChild(view);
            playTrackAt(position);
        });
        name.setText(fileName);
        button.setOnClickListener(v -> {
            int position = composeMessageAttachmentContainer.indexOfChild(view);
            deleteAttachmentAt(position, isTemp);

        });
        return view;
    }

    /**
     * Removes the badge and its FileAttachment at the same position, plus any gallery image with
     * that file path.
     */
    private void deleteAttachmentAt(int position, boolean isTemp) {

        // Playback is stopped before removal so lastPlayedIndex still points at the right badge
        // when its icon is reset.
        stopTrack();
        composeMessageAttachmentContainer.removeViewAt(position);
        FileAttachment attachment = attachments.remove(position);
        albumImages.removeIf(image -> image.getImage().equals(attachment.getFilePath()));
        // Only temporary files are deleted from storage; picked files are left in place.
        if (attachment.getFile() != null && isTemp) {
            attachment.getFile().delete();
        }
    }

    /**
     * Plays the attachment at position, switches its icon to stop and remembers it in
     * lastPlayedIndex; completion resets it through stopTrack.
     */
    private void playTrackAt(int position) {
        File audioFile = attachments.get(position).getFile();

        // Stops any track already playing, so only one MediaPlayer exists at a time.
        if (player != null && player.isPlaying()) {
            stopTrack();
        }
        if (audioFile != null) {
            startPlaying(audioFile, mp -> {
                stopTrack();
            });

            View view = composeMessageAttachmentContainer.getFlexItemAt(position);
            if (view != null) {
                final ImageView imageView = view.findViewById(R.id.imageView);
                imageView.setImageResource(R.drawable.ic_stop);
            }
        }
        lastPlayedIndex = position;
    }

    /**
     * Resets the play icon of the badge at lastPlayedIndex and releases the player; the player is
     * released here only when a badge is found at that index.
     */
    private void stopTrack() {
        View view = composeMessageAttachmentContainer.getFlexItemAt(lastPlayedIndex);
        if (view != null) {
            final ImageView imageView = view.findViewById(R.id.imageView);
            imageView.setImageResource(R.drawable.ic_play);
            stopPlaying();
        }
        lastPlayedIndex = -1;
    }

    /**
     * Checks every field instead of stopping at the first empty one: with subject and message both
     * empty, both show an error and focus ends on the message field.
     */
    private boolean validateTextFields(TextView... textViews) {

        boolean cancel = false;
        for (TextView editText : textViews) {
            String message = editText.getText().toString().trim();

            if (TextUtils.isEmpty(message)) {
                editText.setError(getString(R.string.error_field_required));
                cancel = true;
                editText.requestFocus();
            } else {
                editText.setError(null);
            }
        }
        return !cancel;
    }

    private void addListenerForFileSelection() {
        // Each option collapses the sheet right after launching its picker; results return to
        // onActivityResult.
        findViewById(R.id.pick_from_camera).setOnClickListener(view -> {

            newImageUri = FileUtility.createNewImageUri(this);
            FileUtility.pickFromCamera(this, newImageUri);
            mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });
        findViewById(R.id.pick_from_gallery).setOnClickListener(view -> {

            FileUtility.pickFromGallery(this);
            mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });
        findViewById(R.id.pick_file).setOnClickListener(view -> {
            FileUtility.pickFile(this);
            mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });
        findViewById(R.id.cancel).setOnClickListener(view -> mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED));
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume so a grant made while the screen was away is seen before the
        // next long press.
        permissionToRecordAccepted = PermissionChecker.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            // the results are empty when the request was interrupted
            permissionToRecordAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Prepares synchronously and starts at once; on failure the player is released and set back to
     * null.
     */
    private void startPlaying(File audioFile, MediaPlayer.OnCompletionListener onCompletionListener) {
        player = new MediaPlayer();
        try {
            player.setDataSource(audioFile.getAbsolutePath());
            player.setOnCompletionListener(onCompletionListener);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
            player.release();
            player = null;
        }
    }

    private void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void prepareTempFilePath() {
        // Each recording gets a timestamped name in the external cache directory, overwriting the
        // static fileName.
        fileName = getExternalCacheDir().getAbsolutePath();
        String name = Util.appendTimestamp("AUDIO");
        fileName += "/" + name + ".mp3";
    }

    /**
     * Creates a recorder writing to a fresh cache file; on prepare failure recorder is null and no
     * recording runs.
     */
    private void startRecording() {

        recorder = new MediaRecorder();
        prepareTempFilePath();
        // MediaRecorder needs the source, then the output format, then the encoder set in this
        // order before prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        recorder.setMaxDuration(MAX_RECORD_DURATION);
        recorder.setOutputFile(fileName);
        // Any info event, including reaching the one-minute cap, stops and releases the recorder.
        recorder.setOnInfoListener((mr, what, extra) -> stopRecording());
        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
            recorder.release();
            recorder = null;
            return;
        }
        recorder.start();
    }

    private void stopRecording() {
        if (recorder != null) {
            try {
                // MediaRecorder.stop throws when no valid audio was captured, such as after a very
                // short hold; the recorder is still released.
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases resources on stop without finalising a recording, so a recording cut off here
        // is not added.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        chronometer.stop();
        stopTrack();
        if (player != null) {
            player.release();
            player = null;
        }
    }


    /**
     * Deletes only temporary files and leaves the attachments list unchanged.
     */
    final void deleteAttachments() {
        for (FileAttachment attachment : attachments) {
            if (attachment.isTemp() && attachment.getFile() != null) {
                File file = attachment.getFile();
                file.delete();
            }
        }
    }

    private void stopRecordingWithChronometer() {
        stopRecording();
        chronometer.stop();
        chronometer.setVisibility(View.GONE);
    }

    private void startRecordingWithChronometer() {
        startRecording();

        chronometer.setVisibility(View.VISIBLE);
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }


    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // Clears only the no-enter-action bit of imeOptions, leaving the other IME flags as they
        // were.
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return conn;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The contact book answers with result code 201 and a contacts holder, which replaces
        // dataHolder.
        if (resultCode == 201 && data != null) {
            dataHolder = data.getParcelableExtra("contacts");
            if (dataHolder != null) {

                List<User> users = dataHolder.getUserList();
                List<Student> students = dataHolder.getStudents();
                StringBuilder sb = new StringBuilder();
                contactList.setError(null);
                // A separator follows each name and the last one is cut off below: users A and B
                // give "A, B, " and then "A, B".
                for (User u : users) {

                    sb.append(u.getName());
                    if (!sb.toString().equals("")) {
                        sb.append(", ");
                    }
                }
                for (Student st : students) {
                    sb.append(st.getName());
                    if (!sb.toString().equals("")) {
                        sb.append(", ");
                    }
                }
                // No recipients shows the word Recipient in the hint colour instead of a list.
                if (sb.toString().length() == 0) {
                    sb.append("Recipient");
                }


                if (!sb.toString().equals("Recipient") && sb.length() > 0) {
                    sb = new StringBuilder(sb.substring(0, (sb.length() - 2)));

                }
                contactList.setText(sb.toString());
                int color = !sb.toString().equals("Recipient") ? Color.BLACK
                        : contactList.getHintTextColors().getDefaultColor();
                contactList.setTextColor(color);
            }
        } else if (resultCode == RESULT_OK) {

            switch (requestCode) {
                // image captured with the camera
                case 2: {
                    addOtherAttachment(newImageUri);
                    break;
                }
                // files picked from the gallery or the document browser
                case 224: {
                    // Multi-select results come in ClipData, a single pick may come only in
                    // getData; both are read off the main thread.
                    ClipData itemsUri = data.getClipData();
                    AsyncTask.execute(() -> {

                        try {
                            if (itemsUri != null && itemsUri.getItemCount() > 0) {
                                int itemCount = itemsUri.getItemCount();

                                if (itemCount == 1) {
                                    Uri uri = itemsUri.getItemAt(0).getUri();
                                    // Each attachment is added on the UI thread because it
                                    // inflates and adds views.
                                    runOnUiThread(() -> addOtherAttachment(uri));

                                } else {
                                    for (int i = 0; i < itemsUri.getItemCount(); i++) {
                                        Uri uri = itemsUri.getItemAt(i).getUri();
                                        runOnUiThread(() -> addOtherAttachment(uri));
                                    }
                                }
                            } else if (data.getData() != null) {
                                Uri uri = data.getData();
                                runOnUiThread(() -> addOtherAttachment(uri));
                            }
                        } catch (Exception e) {
                            // Any failure while reading the picked items is shown as a toast with
                            // its message.
                            final String error = e.getMessage();
                            runOnUiThread(() -> Util.showToast(ComposeCommunicationActivity.this, error));
                        }
                    });
                    break;
                }

            }
        }
    }

    /**
     * Adds a photo or picked file; audio goes through addAudioAttachment as non-temporary,
     * everything else gets an image thumbnail or a file badge.
     */
    private void addOtherAttachment(Uri uri) {
        if (attachments.size() >= 10) {
            Util.showToast(this, "Max 10 files can be attached.");
            return;
        }
        if (uri == null) {
            return;
        }
        String mimeType = Util.getMimeType(this, uri);
        if (mimeType != null) {
            if (mimeType.contains("audio")) {
                // If the audio file can't be resolved, the general path below tries again and adds
                // nothing when that also fails.
                File file = Util.getRealFileFromUri(this, uri, mimeType);
                if (file != null) {
                    addAudioAttachment(file, false);
                    return;
                }
            }
        }
        FileAttachment attachment = new FileAttachment();

        File file = Util.getRealFileFromUri(this, uri, mimeType);
        if (file == null) {
            return;
        }

        attachment.setFileName(file.getName());
        attachment.setFilePath(file.getAbsolutePath());
        attachment.setMimeType(mimeType);
        attachment.setUri(uri);

        View view = null;
        // Images also get an AlbumImage so the gallery viewer can page through all attached
        // images.
        if (mimeType != null && mimeType.contains("image")) {
            view = prepareImageAttachment(uri);
            composeMessageAttachmentContainer.addView(view);
            attachment.setType("image");
            AlbumImage albumImage = new AlbumImage();
            albumImage.setImage(attachment.getFilePath());
            albumImage.setImage_type(mimeType);
            albumImage.setTitle(attachment.getFileName());
            // Tapping the thumbnail opens the gallery at this image's position in albumImages at
            // that moment, since removing an image shifts the ones after it.
            int index = albumImages.size();
            albumImage.setIndex(index);
            albumImages.add(albumImage);
            view.setOnClickListener(v -> {
                album.setImages(albumImages);
                Intent i = new Intent(this, ScrollableGalleryViewActivity.class);
                i.putExtra("album", album);
                i.putExtra("editable", false);
                // The gallery opens at the image's current index in albumImages, which may differ
                // from its stored index after earlier images were removed.
                i.putExtra("index", albumImages.indexOf(albumImage));
                startActivity(i);
            });
        } else {
            view = prepareOtherAttachment(uri, mimeType);
            composeMessageAttachmentContainer.addView(view);
            attachment.setType(mimeType);
            view.setOnClickListener(v -> {
                // Non-image files open through FileUtility with their content URI and MIME type.
                FileUtility.open(this, uri, mimeType, null);
            });
        }
        attachments.add(attachment);
    }

    /**
     * Builds an image thumbnail with a placeholder until Glide loads the URI; its close button
     * deletes the entry without deleting the file.
     */
    private View prepareImageAttachment(Uri uri) {

        View view = getLayoutInflater().inflate(R.layout.layout_thumbnail_image, composeMessageAttachmentContainer, false);
        RoundedImageView imageView = view.findViewById(R.id.image);
        ImageButton button = view.findViewById(R.id.close_button);

        Glide
                .with(ComposeCommunicationActivity.this)
                .load("")
                .placeholder(R.drawable.no_thumbnail)
                .load(uri)
                .into(imageView);
        button.setOnClickListener(v -> {
            int position = composeMessageAttachmentContainer.indexOfChild(view);
            deleteAttachmentAt(position, false);

        });
        return view;
    }

    /**
     * Builds a file badge with an icon chosen by MIME type instead of the play image; the name
     * comes from the URI, falling back to the resolved file's name.
     */
    private View prepareOtherAttachment(Uri uri, String mimeType) {
        View view = getLayoutInflater().inflate(R.layout.layout_file_badge, composeMessageAttachmentContainer, false);
        TextView icon = view.findViewById(R.id.icon);
        Util.setIconByMimeType(this, icon, mimeType);
        icon.setVisibility(View.VISIBLE);
        view.findViewById(R.id.imageView).setVisibility(View.GONE);
        ImageButton button = view.findViewById(R.id.close_button);
        String name = Util.getFileNameFromURI(this, uri);
        if (name == null) {
            File file = Util.getRealFileFromUri(this, uri, mimeType);
            if (file != null) {
                name = file.getName();
            }
        }
        TextView nameView = view.findViewById(R.id.name);
        nameView.setText(name);
        button.setOnClickListener(v -> {
            int position = composeMessageAttachmentContainer.indexOfChild(view);
            // Picked files are not temporary, so deletion removes only the badge and entry.
            deleteAttachmentAt(position, false);
        });

        return view;
    }
}
