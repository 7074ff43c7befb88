/*
 * Shows one conversation's message history and lets the user reply with text plus up to ten
 * attachments: voice notes recorded by holding the mic button, camera photos, and picked images or
 * files. onCreate reads the intent extras and wires the recording and picker controls, and
 * onPostCreate wires the send button and fetches the history. Pending attachments live in two
 * parallel structures kept in the same order, the attachments list and the child views of
 * composeMessageAttachmentContainer, so a view's index is its attachment's index. Images are also
 * mirrored into albumImages for the gallery viewer. Sending inserts a local copy marked as
 * sending, clears the compose area, uploads a multipart request and then updates that copy's
 * status.
 */
package com.renrira.ssms;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renrira.ssms.Interfaces.OnUploadListener;
import com.renrira.ssms.adapters.CommunicationDetailMessagesAdapter;
import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.common.model.FileAttachment;
import com.renrira.ssms.common.model.User;
import com.renrira.ssms.common.util.FileUtility;
import com.renrira.ssms.extended.CallbackHandlerImpl;
import com.renrira.ssms.model.Album;
import com.renrira.ssms.model.AlbumImage;
import com.renrira.ssms.model.AppSetting;
import com.renrira.ssms.model.ChatMessage;
import com.renrira.ssms.model.ZResponse;
import com.renrira.ssms.service.AppService;
import com.renrira.ssms.service.ServiceLoader;
import com.renrira.ssms.util.Util;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class CommunicationDetailActivity extends BaseActivity {

    private static final String LOG_TAG = "CommunicationDetailActi";
    /**
     * Parsed from the communication_pk string extra; sent with the history request and inside each
     * reply's commData JSON.
     */
    private long communicationPk;
    private User user;
    /**
     * From the isCommunication extra, defaulting to true; false selects the school communication
     * endpoint and hides the compose area.
     */
    private boolean isCommunication;

    /**
     * album wraps albumImages only when an image thumbnail is tapped; albumImages holds one entry
     * per pending image attachment in the order added, and is cleared with the compose area.
     */
    private Album album = new Album();
    final List<AlbumImage> albumImages = new ArrayList<>();
    /**
     * Loaded from AppSetting in onCreate; when true, each send goes through a confirmation dialog
     * first.
     */
    private boolean replyConfirmationRequired = false;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    /**
     * Static, so shared across instances; prepareTempFilePath sets it to a new cache path each
     * time recording starts, and the ACTION_UP handler reads it to attach the finished recording.
     */
    private static String fileName = null;
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;

    /**
     * 60,000 ms; when MediaRecorder reaches it, the info listener set in startRecording stops the
     * recording.
     */
    private final int MAX_RECORD_DURATION = 1000 * 60; //1 MINUTE

    /**
     * Refreshed in onResume and onRequestPermissionsResult; the long press starts recording only
     * while this is true.
     */
    private boolean permissionToRecordAccepted = false;
    private String[] permissions = {Manifest.permission.RECORD_AUDIO};

    private RecyclerView messagesRecyclerView;
    private EditText messageEditText;
    private HorizontalScrollView composeMessageAttachmentScrollView;
    private LinearLayout composeMessageAttachmentContainer;
    private View micButtonView;
    /**
     * Index of the attachment view whose play button shows the stop icon, or -1 when none;
     * stopTrack reads it to reset that view.
     */
    private int lastPlayedIndex = -1;
    /**
     * Capped at 10 entries by the checks in the button handlers and the add methods; entry i
     * matches child i of composeMessageAttachmentContainer.
     */
    private List<FileAttachment> attachments = new ArrayList<>();
    /**
     * Set when a long press starts recording and cleared on the next ACTION_UP, so a plain tap's
     * ACTION_UP does not try to stop and attach a recording.
     */
    boolean isInLongGesture = false;
    private Chronometer chronometer;
    /**
     * Holds the camera output URI between launching the camera and onActivityResult with request
     * code 2.
     */
    private Uri newImageUri;
    private BottomSheetBehavior<View> mBottomSheetBehaviour;
    private CommunicationDetailMessagesAdapter messagesAdapter;

    /**
     * Mixed list shared with the adapter: Long timestamps act as day separators and ChatMessage
     * objects are the messages themselves.
     */
    private ArrayList<Object> messages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_communication_detail);

        setupGenericToolbar("", true, true);

        String pk = getIntent().getStringExtra("communication_pk");
        // Long.parseLong throws if the communication_pk extra is missing or not a number, so
        // callers must supply it as a numeric string.
        communicationPk = Long.parseLong(pk);
        user = Util.getUser(getBaseContext());
        // Defaults to true; false hides the compose area further down, as a school communication
        // does.
        boolean editable = getIntent().getBooleanExtra("editable", true);
        isCommunication = getIntent().getBooleanExtra("isCommunication", true);
        AppSetting appSetting = Util.getAppSetting(this);
        // This single setting controls both the mic and attachment buttons and whether any of
        // their listeners are wired at all.
        boolean sendComAudio = appSetting.isSend_comm_attachment();
        replyConfirmationRequired = appSetting.isCommunication_reply_confirmation();

        messagesRecyclerView = findViewById(R.id.messages_recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        messagesRecyclerView.setLayoutManager(mLayoutManager);
        messagesRecyclerView.setHasFixedSize(true);
        // The adapter receives this same messages list instance, so later inserts into it only
        // need a notify call to appear.
        messagesAdapter = new CommunicationDetailMessagesAdapter(this, messages);
        messagesRecyclerView.setAdapter(messagesAdapter);

        composeMessageAttachmentContainer = findViewById(R.id.compose_attach_container);
        composeMessageAttachmentScrollView = findViewById(R.id.compose_attach_scroll_view);
        View btnAttachment = findViewById(R.id.attachment_btn);
        micButtonView = findViewById(R.id.record_btn);
        chronometer = findViewById(R.id.chronometer);

        // Hidden until a recording starts; startRecordingWithChronometer shows it and
        // stopRecordingWithChronometer hides it again.
        chronometer.setVisibility(View.GONE);

        if (sendComAudio) {
            micButtonView.setVisibility(View.VISIBLE);
            btnAttachment.setVisibility(View.VISIBLE);
        } else {
            micButtonView.setVisibility(View.GONE);
            btnAttachment.setVisibility(View.GONE);
        }

        if (sendComAudio) {
            View popupView = getLayoutInflater().inflate(R.layout.content_record_message, null, false);

            // The popup wraps content_record_message and is shown briefly on a plain tap of the
            // mic button, since recording itself needs a long press.
            final PopupWindow window = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            PropertyValuesHolder xScale = PropertyValuesHolder.ofFloat(View.SCALE_X, 2f);
            PropertyValuesHolder yScale = PropertyValuesHolder.ofFloat(View.SCALE_Y, 2f);

            ObjectAnimator zoomAnim = ObjectAnimator.ofPropertyValuesHolder(micButtonView, xScale, yScale);
            zoomAnim.setRepeatMode(ValueAnimator.REVERSE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setElevation(4);
            }

            // One Runnable instance is reused for every tap; each tap posts it to dismiss the
            // popup after 1000 ms.
            final Runnable dismissCallback = window::dismiss;
            micButtonView.setOnClickListener(v -> {
                // The 10-attachment cap is checked before showing the hint, so a full compose area
                // gets the toast instead.
                if (attachments.size() >= 10) {
                    Util.showToast(this, "Max 10 files can be attached.");
                    return;
                }
                // The negative y offset of twice the button height lifts the popup above the mic
                // button instead of below it; for a 48-pixel button it moves up 96 pixels.
                window.showAsDropDown(micButtonView, 0, -(micButtonView.getHeight() * 2));
                new Handler(Looper.getMainLooper()).postDelayed(dismissCallback, 1000);
            });
            micButtonView.setOnTouchListener((v, event) -> {
                // Only the release that ends a recording long press is handled; the flag is
                // cleared first so a repeated ACTION_UP cannot attach the same file twice.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && isInLongGesture) {
                    isInLongGesture = false;
                    // The work goes to a background thread that immediately posts back, so the
                    // block runs on the UI thread after this touch event has returned.
                    AsyncTask.execute(() -> runOnUiThread(() -> {
                        // Stopping comes before attaching so the recorder has finalised the file
                        // at fileName; if the max-duration listener already stopped it,
                        // stopRecording sees a null recorder and does nothing.
                        stopRecordingWithChronometer();
                        addAudioAttachment(fileName, true);
                        // Posted so the scroll runs after the new chip has been laid out, bringing
                        // the newest attachment into view.
                        composeMessageAttachmentScrollView.post(() -> composeMessageAttachmentScrollView.fullScroll(View.FOCUS_RIGHT));
                    }));
                }
                return super.onTouchEvent(event);
            });
            micButtonView.setOnLongClickListener(v -> {
                // Recording starts only when permission is already known to be granted and no
                // gesture is active; otherwise the permission dialog is requested, and its result
                // updates permissionToRecordAccepted for the next long press.
                if (!permissionToRecordAccepted || isInLongGesture) {
                    ActivityCompat.requestPermissions(CommunicationDetailActivity.this, permissions, REQUEST_RECORD_AUDIO_PERMISSION);
                } else {
                    isInLongGesture = true;
                    startRecordingWithChronometer();
                }
                // Returning true consumes the long press, so the click listener's popup does not
                // also fire on release.
                return true;
            });

            addListenerForFileSelection();
            btnAttachment.setOnClickListener(v -> {
                if (attachments.size() >= 10) {
                    Util.showToast(this, "Max 10 files can be attached.");
                    return;
                }
                // The keyboard is hidden before the sheet expands; any failure here is swallowed
                // so the sheet still opens.
                try {
                    View view = this.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                }
                // mBottomSheetBehaviour is assigned at the end of onCreate, but this listener
                // reads it only on a click, after onCreate has finished.
                mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
            });
        }


        // School communications and non-editable ones are read-only here, so the whole compose
        // area is hidden.
        if (isSchoolCommunicationActivity() || !editable) {
            findViewById(R.id.type_message_area).setVisibility(View.GONE);
        }
        View bottomSheet = findViewById(R.id.nestedScrollView);
        mBottomSheetBehaviour = BottomSheetBehavior.from(bottomSheet);
    }

    /**
     * Each picker launches its activity and collapses the sheet right away; the chosen item comes
     * back through onActivityResult.
     */
    private void addListenerForFileSelection() {
        findViewById(R.id.pick_from_camera).setOnClickListener(view -> {
            // The URI is stored before the camera opens because the result handler attaches
            // newImageUri rather than reading a URI from the returned Intent.
            newImageUri = FileUtility.createNewImageUri(this);
            FileUtility.pickFromCamera(CommunicationDetailActivity.this, newImageUri);
            mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });
        findViewById(R.id.pick_from_gallery).setOnClickListener(view -> {
            FileUtility.pickFromGallery(CommunicationDetailActivity.this);
            mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });
        findViewById(R.id.pick_file).setOnClickListener(view -> {
            FileUtility.pickFile(CommunicationDetailActivity.this);
            mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });
        findViewById(R.id.cancel).setOnClickListener(view -> {
            mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });
    }

    /**
     * The chronometer is stopped and hidden together with the recorder so the timer does not keep
     * counting after release.
     */
    private void stopRecordingWithChronometer() {
        stopRecording();
        chronometer.stop();
        chronometer.setVisibility(View.GONE);
    }

    /**
     * The base is reset to the current elapsed time so the chronometer counts from zero for each
     * recording.
     */
    private void startRecordingWithChronometer() {
        startRecording();
        chronometer.setVisibility(View.VISIBLE);
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }

    /**
     * True when the isCommunication extra was false; it picks the school endpoint in onPostCreate
     * and hides the compose area in onCreate.
     */
    public boolean isSchoolCommunicationActivity() {
        return !isCommunication;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume so a permission granted or revoked in system settings while the
        // screen was in the background is picked up.
        permissionToRecordAccepted = PermissionChecker.checkSelfPermission(this, permissions[0]) == PermissionChecker.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            // An empty grantResults, which happens when the request is interrupted, counts as
            // denied.
            permissionToRecordAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Prepares asynchronously and starts in the prepared callback, so this returns before playback
     * begins; the completion listener runs when the media ends.
     */
    private void startPlaying(String path, MediaPlayer.OnCompletionListener onCompletionListener) {
        player = new MediaPlayer();
        try {
            player.setOnCompletionListener(onCompletionListener);
            player.setDataSource(path);
            player.setOnPreparedListener(MediaPlayer::start);
            player.prepareAsync();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
        }
    }

    /**
     * Prepares synchronously on the calling thread; playback errors and a failed prepare are both
     * reported through the completion listener when one is given, so callers can reset their UI
     * the same way for every outcome.
     */
    public void startPlaying(FileDescriptor fileDescriptor, MediaPlayer.OnCompletionListener onCompletionListener) {
        player = new MediaPlayer();
        try {
            player.setDataSource(fileDescriptor);
            player.setOnCompletionListener(onCompletionListener);
            // Returning true marks the error as handled; with no listener it returns false and
            // leaves MediaPlayer to its default handling.
            player.setOnErrorListener((mediaPlayer, i, i1) -> {
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(mediaPlayer);
                    return true;
                }
                return false;
            });
            player.prepare();
            player.start();
        } catch (IOException e) {
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(player);
            }
            Log.e(LOG_TAG, "prepare() failed");
        }
    }

    /**
     * Used by playTrackAt for pending voice notes; on a failed prepare the player is released and
     * cleared so isPlayingMedia and stopPlaying see no player.
     */
    public void startPlaying(File file, MediaPlayer.OnCompletionListener onCompletionListener) {
        player = new MediaPlayer();
        try {
            player.setDataSource(file.getAbsolutePath());
            player.setOnCompletionListener(onCompletionListener);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
            player.release();
            player = null;
        }
    }

    public boolean isPlayingMedia() {
        // Null-checked first because player is cleared whenever playback is stopped or fails to
        // prepare.
        return player != null && player.isPlaying();
    }

    public void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Builds a path in the external cache directory from Util.appendTimestamp with the prefix
     * AUDIO and an .mp3 extension, so each recording gets its own timestamped name.
     */
    private void prepareTempFilePath() {
        fileName = getExternalCacheDir().getAbsolutePath();
        String appendTimestamp = Util.appendTimestamp("AUDIO");
        fileName = fileName + "/" + appendTimestamp + ".mp3";
    }

    /**
     * The temp path is generated before setOutputFile reads fileName, and MediaRecorder requires
     * source, format and encoder to be set, in that order, before prepare.
     */
    private void startRecording() {
        recorder = new MediaRecorder();
        prepareTempFilePath();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        recorder.setMaxDuration(MAX_RECORD_DURATION);
        recorder.setOutputFile(fileName);
        // Any info event, including reaching MAX_RECORD_DURATION, stops and releases the recorder;
        // the later ACTION_UP then only stops the chronometer and attaches the file.
        recorder.setOnInfoListener((mr, what, extra) -> stopRecording());
        try {
            recorder.prepare();
        } catch (IOException e) {
            // On failure the recorder is released and cleared, so a later stopRecording has
            // nothing to stop.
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
                // MediaRecorder.stop throws when no valid data was recorded, as after a very short
                // press; the exception is printed and the recorder is released regardless.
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
        // stopTrack resets any play icon first; the player is then released here as well, because
        // stopTrack only releases it when it finds the matching view.
        super.onStop();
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

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate has set up the views and adapter; it wires sending and starts the
        // history request.
        super.onPostCreate(savedInstanceState);

        final AppService service = ServiceLoader.createService(AppService.class);
        View sendMessageButton = findViewById(R.id.send_btn);
        messageEditText = findViewById(R.id.message_edit_view);
        sendMessageButton.setOnClickListener(view -> {
            Editable text = messageEditText.getText();
            String message = "";
            // The text is trimmed, so whitespace alone counts as empty; a send with no text and no
            // attachments does nothing.
            if (text != null) {
                message = text.toString().trim();
            }
            if (TextUtils.isEmpty(message) && attachments.isEmpty()) {
                return;
            }
            if (replyConfirmationRequired) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle("Are you sure you want to send this message?");
                builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
                // Copied into an effectively final local so the dialog lambda can capture it.
                String finalMessage = message;
                builder.setPositiveButton("Ok", (dialog, which) -> {
                    sendMessage(finalMessage);
                });
                builder.show();
            } else {
                sendMessage(message);
            }
        });

        Call<ChatMessage[]> call;
        // The progress indicator is hidden in each of the three callbacks, so it goes away on
        // success and on either kind of failure.
        showProgress("");
        if (isSchoolCommunicationActivity()) {
            call = service.schoolCommunicationDetail("mobile", user.getToken(), communicationPk);
        } else {
            call = service.communicationDetail("mobile", user.getToken(), communicationPk);
        }
        call.enqueue(new CallbackHandlerImpl<ChatMessage[]>(this, true, true, ChatMessage[].class) {
            @Override
            protected void failure(Throwable t) {
                CommunicationDetailActivity.this.hideProgress();
            }

            @Override
            protected void failure(Response<ZResponse> zResponse) {
                CommunicationDetailActivity.this.hideProgress();
            }

            @Override
            protected void success(ChatMessage[] response) {
                CommunicationDetailActivity.this.hideProgress();
                // Every loaded message is given the sent status so the adapter draws them all as
                // delivered.
                for (ChatMessage chatMessage : response) {
                    // 11: sent
                    chatMessage.setMessageStatus(11);
                }
                if (response.length == 0) {
                    Util.showToast(CommunicationDetailActivity.this, "Messages Not Found...");
                } else {
                    // The subject of the first returned message becomes the screen title.
                    setToolbarTitle(response[0].getSubject());
                    // insertMessages adds without per-item notifications, so one
                    // notifyDataSetChanged follows, and the list then jumps to the last item
                    // without posting.
                    insertMessages(Arrays.asList(response));
                    messagesAdapter.notifyDataSetChanged();
                    scrollToMessage(messagesAdapter.getItemCount() - 1, false);
                }
            }
        });
    }

    private void sendMessage(String message) {
        // Builds the outgoing attachments from the pending ones before emptyMessageArea clears
        // them; each ChatMessage.Attachment carries the local file path, which the upload method
        // opens as a File.
        List<ChatMessage.Attachment> attachments = new ArrayList<>();
        for (FileAttachment fileAttachment : this.attachments) {
            ChatMessage.Attachment attachment = new ChatMessage.Attachment(fileAttachment.getMimeType(), fileAttachment.getFilePath(), -4L, fileAttachment.getFileName());
            attachments.add(attachment);
        }
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setMessage(message);
        chatMessage.setAttachments(attachments.toArray(new ChatMessage.Attachment[0]));
        chatMessage.setTimeStamp(new Date().getTime());
        chatMessage.setSelf(true);
        // 10: sending
        chatMessage.setMessageStatus(10);
        // Cleared before the insert so the compose area empties at once while the upload is still
        // running.
        emptyMessageArea();
        // Inserted with updateAdapter true so the row appears immediately with the sending status;
        // on a new day a timestamp row is inserted with it.
        insertMessage(chatMessage, true);
        scrollToMessage(messagesAdapter.getItemCount() - 1, false);
        sendMessage(chatMessage, new OnUploadListener<ChatMessage>() {
            @Override
            public void onUploadFinished(boolean status, ChatMessage response) {
                if (status) {
                    chatMessage.setMessageStatus(11);
                    // On success the local paths are replaced by the server's attachment data; on
                    // failure response is null, so it is only read when status is true.
                    chatMessage.setAttachments(response.getAttachments());
                } else {
                    // 12: failed
                    chatMessage.setMessageStatus(12);
                }
                // The row is located by value, searching from the end where this recently inserted
                // message sits, because other rows may have been added before the upload finishes.
                int idx = messages.lastIndexOf(chatMessage);
                messagesAdapter.notifyItemChanged(idx);
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Adds a single Copy item using the view's id and puts the pressed view's text on the
        // clipboard while the menu is built; v must be a TextView or the cast throws.
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "Copy");
        TextView textView = (TextView) v;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", textView.getText());
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Defaults to posting, for callers that may run before the list has laid out newly inserted
     * items.
     */
    public void scrollToMessage(int position) {
        scrollToMessage(position, true);
    }

    public void scrollToMessage(int position, boolean shouldPost) {
        Runnable r = () -> messagesRecyclerView.scrollToPosition(position);
        // -1 comes from getItemCount() - 1 on an empty adapter, so nothing is scrolled in that
        // case.
        if (position == -1) {
            return;
        }
        // Posting defers the scroll until after the current layout pass; running directly scrolls
        // at once.
        if (shouldPost) {
            messagesRecyclerView.post(r);
        } else {
            r.run();
        }
    }

    public void sendMessage(ChatMessage chatMessage, final OnUploadListener<ChatMessage> onUploadListener) {
        // Uploads one reply: the text and communication_pk travel as a JSON string in the commData
        // part, and each attachment becomes a file part. Each of the three callbacks calls
        // onUploadFinished once, with false and a null response on both failure paths.
        final AppService appService = ServiceLoader.createService(AppService.class);
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("communication_pk", communicationPk);
            jsonObject.put("message", chatMessage.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        List<MultipartBody.Part> parts = new ArrayList<>();
        Compressor compressor = Util.getCompressor(800, 1000, 98, this);
        for (ChatMessage.Attachment attachment : chatMessage.getAttachments()) {
            File file = new File(attachment.getAttachment());
            String mimeType = attachment.getMimeType();
            if (mimeType != null && mimeType.contains("image")) {
                // file.length() is in bytes, so dividing by 1024 gives kilobytes: a 307,200-byte
                // image is 300 KB, above the 200 KB limit, and is compressed, while a 150 KB image
                // is sent unchanged.
                double sizeInKb = file.length();
                sizeInKb = sizeInKb / 1024;
                if (sizeInKb > 200) {
                    try {
                        file = compressor.compressToFile(file);
                    } catch (IOException e) {
                        // If compression fails the original file is still uploaded.
                        Log.e(LOG_TAG, "error compressing file");
                        e.printStackTrace();
                    }
                }
            }
            RequestBody requestBody = Util.prepareRequestBody(file, mimeType);
            // Every file part uses the form field name Audio, whatever its type, with the file's
            // own name, which after compression is the compressed file's name.
            MultipartBody.Part part = MultipartBody.Part.createFormData("Audio", file.getName(), requestBody);
            parts.add(part);
        }
        Map<String, RequestBody> params = new HashMap<>();
        params.put("commData", Util.createPartFromString(jsonObject.toString()));
        Call<ChatMessage> call = appService.replyCommunication("mobile", this.user.getToken(), params, parts);
        call.enqueue(new CallbackHandlerImpl<ChatMessage>(this, true, true, ChatMessage.class) {
            @Override
            protected void failure(Throwable t) {
                onUploadListener.onUploadFinished(false, null);
            }

            @Override
            protected void failure(Response<ZResponse> zResponse) {
                onUploadListener.onUploadFinished(false, null);
            }

            @Override
            protected void success(ChatMessage response) {
                onUploadListener.onUploadFinished(true, response);
            }
        });
    }

    private void insertMessage(ChatMessage chatMessage) {
        // Used for bulk loading, where the caller notifies the adapter once afterwards.
        insertMessage(chatMessage, false);
    }

    private void insertMessage(ChatMessage chatMessage, boolean updateAdapter) {
        // Compares calendar days as dd-MM-yyyy strings and adds a Long timestamp separator before
        // the message when the day changes; each branch ends by adding a ChatMessage, so these
        // inserts never leave a separator last.
        int index = messages.size() - 1;
        if (index >= 0) {
            Object lastMsg = messages.get(index);
            if (lastMsg instanceof ChatMessage) {
                ChatMessage c = (ChatMessage) lastMsg;
                long lastTs = c.getTimeStamp();
                long newTs = chatMessage.getTimeStamp();
                String lastTsD = Util.formatDate(new Date(lastTs), "dd-MM-yyyy");
                String newTsD = Util.formatDate(new Date(newTs), "dd-MM-yyyy");
                int prevCount = messages.size();
                // Example: with 5 items and the last message earlier the same day, only the
                // message is added and one item is notified at position 5; on a new day the
                // separator and message are added, prevCount 5 and newItems 2.
                if (lastTsD.equals(newTsD)) {
                    messages.add(chatMessage);
                } else {
                    messages.add(chatMessage.getTimeStamp());
                    messages.add(chatMessage);
                }
                if (updateAdapter) {
                    int newItems = messages.size() - prevCount;
                    messagesAdapter.notifyItemRangeInserted(prevCount, newItems);
                }
            }
        } else {
            // The first message always gets a separator, so an empty list becomes a timestamp
            // followed by the message and both rows are notified from 0.
            messages.add(chatMessage.getTimeStamp());
            messages.add(chatMessage);
            if (updateAdapter) {
                messagesAdapter.notifyItemRangeInserted(0, messages.size());
            }
        }
    }

    private void insertMessages(List<ChatMessage> chatMessages) {
        for (ChatMessage chatMessage : chatMessages) {
            insertMessage(chatMessage);
        }
    }

    private void updateScrollViewVisibility() {
        // The scroll strip is visible only while at least one attachment view is present; every
        // add and remove path calls this afterwards.
        if (composeMessageAttachmentContainer.getChildCount() <= 0) {
            composeMessageAttachmentScrollView.setVisibility(View.GONE);
        } else {
            composeMessageAttachmentScrollView.setVisibility(View.VISIBLE);
        }
    }

    private void addAudioAttachment(String path, boolean isTemporaryFile) {
        // fileName is null when no recording has been prepared yet, and then nothing is attached.
        if (path == null) {
            return;
        }
        File file = new File(path);
        addAudioAttachment(file, isTemporaryFile);
    }

    private void addAudioAttachment(File file, boolean isTemporaryFile) {
        // The cap is rechecked here because a recording started by long press reaches this method
        // without passing the click handler's check.
        if (attachments.size() >= 10) {
            Util.showToast(this, "Max 10 files can be attached.");
            return;
        }
        if (file == null) {
            return;
        }
        // The view and the FileAttachment are appended together so their positions stay aligned
        // for the index lookups in playTrackAt and deleteAttachmentAt.
        View view = prepareAudioAttachment();
        composeMessageAttachmentContainer.addView(view);
        FileAttachment fileAttachment = new FileAttachment();
        fileAttachment.setFile(file);
        // isTemporaryFile is true for recordings made on this screen; deleteAttachments removes
        // only those files when leaving.
        fileAttachment.setTemp(isTemporaryFile);
        fileAttachment.setType("audio");
        fileAttachment.setFileName(file.getName());
        fileAttachment.setFilePath(file.getAbsolutePath());
        fileAttachment.setMimeType(Util.getMimeType(this, FileUtility.getFileUri(this, file)));
        attachments.add(fileAttachment);
        updateScrollViewVisibility();
    }

    private View prepareAudioAttachment() {
        View view = getLayoutInflater().inflate(R.layout.layout_audio, composeMessageAttachmentContainer, false);
        ImageButton playPauseButton = view.findViewById(R.id.play_pause_button);
        ImageButton cancelButton = view.findViewById(R.id.close_button);

        // Both listeners look up the view's current index on each click instead of capturing it,
        // because deleting an earlier attachment shifts the later ones down.
        playPauseButton.setOnClickListener(v -> {
            int index = composeMessageAttachmentContainer.indexOfChild(view);
            playTrackAt(index);
        });

        cancelButton.setOnClickListener(v -> {
            int index = composeMessageAttachmentContainer.indexOfChild(view);
            // Audio removal passes deleteFile true, so the underlying file is deleted along with
            // the chip.
            deleteAttachmentAt(index, true);
        });
        return view;
    }

    private void addOtherAttachment(final Uri uri) {
        // Classifies a picked or captured URI by MIME type: audio becomes a playable chip when a
        // real file can be resolved, images get a thumbnail and a gallery entry, and anything else
        // gets a file badge that opens the file.
        if (attachments.size() >= 10) {
            Util.showToast(this, "Max 10 files can be attached.");
            return;
        }
        if (uri == null) {
            return;
        }
        final String mimeType = Util.getMimeType(this, uri);
        // If the audio file cannot be resolved, control falls through and the URI is resolved
        // again below as a generic attachment, where a null file stops it.
        if (mimeType != null && mimeType.contains("audio")) {
            final File file = Util.getRealFileFromUri(this, uri, mimeType);
            if (file != null) {
                addAudioAttachment(file, false);
                return;
            }
        }

        FileAttachment fileAttachment = new FileAttachment();
        final File file = Util.getRealFileFromUri(this, uri, mimeType);
        // A URI that cannot be resolved to a file is dropped before any view is added, so the view
        // and attachment lists stay aligned.
        if (file == null) {
            return;
        }
        fileAttachment.setFileName(file.getName());
        fileAttachment.setFilePath(file.getAbsolutePath());
        fileAttachment.setMimeType(mimeType);
        fileAttachment.setUri(uri);

        if (mimeType != null && mimeType.contains("image")) {
            View view = prepareImageAttachment(uri);
            composeMessageAttachmentContainer.addView(view);
            fileAttachment.setType("image");
            AlbumImage albumImage = new AlbumImage();
            albumImage.setImage(fileAttachment.getFilePath());
            albumImage.setImage_type(mimeType);
            albumImage.setTitle(fileAttachment.getFileName());
            // The gallery opens at this image's position in albumImages when it is tapped, since
            // removing an image shifts the ones after it.
            int index = albumImages.size();
            albumImage.setIndex(index);
            albumImages.add(albumImage);
            // setImages runs on each tap so the viewer gets the current albumImages contents,
            // including later additions and removals.
            view.setOnClickListener(v -> {
                album.setImages(albumImages);
                Intent intent = new Intent(this, ScrollableGalleryViewActivity.class);
                intent.putExtra("album", album);
                intent.putExtra("editable", false);
                intent.putExtra("index", albumImages.indexOf(albumImage));
                startActivity(intent);
            });
        } else {
            View view = prepareOtherAttachment(uri, mimeType);
            composeMessageAttachmentContainer.addView(view);
            // Non-image attachments store the MIME type itself as their type.
            fileAttachment.setType(mimeType);
            // Tapping a file badge hands the URI and MIME type to FileUtility.open.
            view.setOnClickListener(v -> FileUtility.open(this, uri, mimeType, null));
        }

        // Added after the view in both branches, matching the order used for audio attachments.
        attachments.add(fileAttachment);
        updateScrollViewVisibility();
    }

    private View prepareImageAttachment(Uri uri) {
        View view = getLayoutInflater().inflate(R.layout.layout_thumbnail_image, composeMessageAttachmentContainer, false);
        RoundedImageView roundedImageView = view.findViewById(R.id.image);
        ImageButton cancelButton = view.findViewById(R.id.close_button);
        // Glide shows the no_thumbnail placeholder until the image at uri loads into the rounded
        // view.
        Glide.with(this).load("").placeholder(R.drawable.no_thumbnail).load(uri).into(roundedImageView);
        cancelButton.setOnClickListener(v -> {
            int index = composeMessageAttachmentContainer.indexOfChild(view);
            // Image removal passes deleteFile false, so the file stays on disk.
            deleteAttachmentAt(index, false);
        });
        return view;
    }

    private View prepareOtherAttachment(Uri uri, String mimeType) {
        // Shows a MIME-type icon in place of the image, plus a name taken from the URI or, when
        // that lookup returns null, from the resolved file.
        View view = getLayoutInflater().inflate(R.layout.layout_file_badge, composeMessageAttachmentContainer, false);
        TextView icon = view.findViewById(R.id.icon);
        Util.setIconByMimeType(this, icon, mimeType);
        icon.setVisibility(View.VISIBLE);
        view.findViewById(R.id.imageView).setVisibility(View.GONE);
        ImageButton cancelButton = view.findViewById(R.id.close_button);
        String fileName = Util.getFileNameFromURI(this, uri);
        // If neither source yields a name, the label is set to null, which TextView shows as
        // empty.
        if (fileName == null) {
            File file = Util.getRealFileFromUri(this, uri, mimeType);
            if (file != null) {
                fileName = file.getName();
            }
        }
        ((TextView) view.findViewById(R.id.name)).setText(fileName);
        cancelButton.setOnClickListener(v -> {
            int index = composeMessageAttachmentContainer.indexOfChild(view);
            deleteAttachmentAt(index, false);
        });
        return view;
    }

    /**
     * Playback is stopped before the views go, because stopTrack looks up the playing view by
     * index. The pending attachments and gallery entries go with the views; the outgoing message
     * keeps its own copies.
     */
    private void emptyMessageArea() {
        stopTrack();
        messageEditText.setText(null);
        composeMessageAttachmentContainer.removeAllViews();
        attachments.clear();
        albumImages.clear();
        updateScrollViewVisibility();
    }

    private void deleteAttachmentAt(int index, boolean deleteFile) {
        // stopTrack runs before the view is removed so lastPlayedIndex still points at the playing
        // view when its icon is reset.
        stopTrack();
        composeMessageAttachmentContainer.removeViewAt(index);
        // index comes from the view's position, which equals its position in attachments because
        // both are always appended together.
        FileAttachment attachment = attachments.remove(index);
        // albumImages holds only images, so entries are matched by file path rather than by index;
        // two attachments with the same path would both lose their gallery entry.
        albumImages.removeIf(image -> image.getImage().equals(attachment.getFilePath()));
        File file = attachment.getFile();
        // Only audio chips ask for deletion; images and other files are left on disk.
        if (deleteFile && file != null) {
            file.delete();
        }
        updateScrollViewVisibility();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open attachment sheet; only a later press leaves, after
        // temporary recordings are deleted.
        if (mBottomSheetBehaviour.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return;
        }
        deleteAttachments();
        super.onBackPressed();
    }

    private void deleteAttachments() {
        // Walks from the end while removing so earlier indices stay valid; only files flagged
        // temporary, the recordings made on this screen, are deleted.
        for (int i = attachments.size() - 1; i >= 0; i--) {
            FileAttachment attachment = attachments.remove(i);
            if (attachment.isTemp() && attachment.getFile() != null) {
                attachment.getFile().delete();
            }
        }
    }

    private void playTrackAt(int index) {
        // Acts as a toggle: if anything is playing it is stopped, whichever chip was tapped;
        // otherwise the tapped file starts and that chip shows the stop icon. For example, with
        // chip 0 playing, tapping chip 2 only stops chip 0.
        FileAttachment attachment = attachments.get(index);
        final File file = attachment.getFile();

        if (player != null && player.isPlaying()) {
            stopTrack();
        } else {
            if (file != null) {
                // On completion stopTrack restores the play icon and releases the player.
                startPlaying(file, mediaPlayer -> stopTrack());
                View view = composeMessageAttachmentContainer.getChildAt(index);
                if (view != null) {
                    ImageButton playing = view.findViewById(R.id.play_pause_button);
                    playing.setImageResource(R.drawable.ic_stop);
                }
                // Recorded only when playback was started, so stopTrack knows which view to reset.
                lastPlayedIndex = index;
            }
        }
    }

    private void stopTrack() {
        // getChildAt returns null for -1 or any out-of-range index, so with nothing playing this
        // only resets lastPlayedIndex; the player is released only when the view is found.
        View view = composeMessageAttachmentContainer.getChildAt(lastPlayedIndex);
        if (view != null) {
            ImageButton playing = view.findViewById(R.id.play_pause_button);
            playing.setImageResource(R.drawable.ic_play);
            stopPlaying();
        }
        lastPlayedIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed pickers return here, so the newImageUri of a cancelled camera
        // capture is never attached.
        if (resultCode != RESULT_OK) {
            return;
        }
        // 2: camera capture, 224: picked from gallery or files
        if (requestCode == 2) {
            addOtherAttachment(newImageUri);
        } else if (requestCode == 224) {
            // Multi-select results arrive in ClipData and single picks in getData, so ClipData is
            // checked first.
            final ClipData clipData = data.getClipData();
            // The background task only posts each URI back to the UI thread, where
            // addOtherAttachment runs in selection order; with 12 files picked and none attached,
            // the first 10 that resolve are added and each later one shows the cap toast.
            AsyncTask.execute(() -> {
                try {
                    if (clipData != null && clipData.getItemCount() > 0) {
                        if (clipData.getItemCount() == 1) {
                            final Uri uri = clipData.getItemAt(0).getUri();
                            runOnUiThread(() -> addOtherAttachment(uri));
                        } else {
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                final Uri uri = clipData.getItemAt(i).getUri();
                                runOnUiThread(() -> addOtherAttachment(uri));
                            }
                        }
                    } else if (data.getData() != null) {
                        final Uri uri = data.getData();
                        runOnUiThread(() -> addOtherAttachment(uri));
                    }
                } catch (final Exception e) {
                    // Any exception while reading the result is shown to the user as a toast with
                    // its message.
                    runOnUiThread(() -> Util.showToast(CommunicationDetailActivity.this, e.getMessage()));
                }
            });
        }
    }
}
