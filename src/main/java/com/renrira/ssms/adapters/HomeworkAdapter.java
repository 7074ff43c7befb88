/*
 * Shows one row per HomeworkSubject in a ListView: a coloured subject header, a homework text
 * field, a nested attachment list and an attach button. When editable is set, text typed into the
 * field is written back into the HomeworkSubject held in the shared objects list. Attachments
 * picked through BottomActionOpener are appended to the subject's list. Deleted attachments are
 * recorded as {"pk": id} maps that the caller reads through getDeletedAttachments. After any
 * attachment change, the nested list is resized and homeworkListResize is told, so the outer list
 * can lay out again. editable is read on every getView, so it must be set before the rows are
 * built.
 */
package com.renrira.ssms.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renrira.ssms.Interfaces.BottomActionOpener;
import com.renrira.ssms.R;
import com.renrira.ssms.UploadHomeworkDetailActivity;
import com.renrira.ssms.model.AttachmentData;
import com.renrira.ssms.model.HomeworkSubject;
import com.renrira.ssms.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeworkAdapter extends ArrayAdapter<HomeworkSubject> {
    private final List<HomeworkSubject> objects;
    private boolean editable;
    private BottomActionOpener bottomActionOpener;
    private UploadHomeworkDetailActivity.HomeworkListResize homeworkListResize;
    private boolean deleteHomework;
    /**
     * Collects deletions from every row. Entries are only ever added, and the getter returns this
     * same list.
     */
    private List<Map<String, Long>> deletedAttachments;

    public HomeworkAdapter(Context context, List<HomeworkSubject> objects,
                           BottomActionOpener bottomActionOpener,
                           UploadHomeworkDetailActivity.HomeworkListResize homeworkListResize,
                           boolean deleteHomework) {
        super(context, 0, objects);
        this.objects = objects;
        this.bottomActionOpener = bottomActionOpener;
        this.homeworkListResize = homeworkListResize;
        this.deleteHomework = deleteHomework;
        this.deletedAttachments = new ArrayList<>();
    }

    /**
     * Header palette of eleven colours. Math.random() is in [0,1), so multiplying by 11 and
     * truncating gives an index from 0 to 10, which is always valid.
     */
    private int[] backgrounds = {R.color.material_red_500, R.color.material_cyan_500, R.color.material_green_500, R.color.material_indigo_500,
            R.color.material_deep_purple_500, R.color.material_lime_900, R.color.material_pink_500, R.color.material_brown_500,
            R.color.material_teal_500, R.color.material_grey_500, R.color.material_deep_orange_500};

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public List<HomeworkSubject> getObjects() {
        return objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final HomeworkSubject homework = getItem(position);
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.upload_homework_detail_item, parent, false);
            viewHolder.homeworkTitle =  convertView.findViewById(R.id.homework_detail_item_header_text);
            viewHolder.homework = convertView.findViewById(R.id.homework_detail_item_edit_text);
            viewHolder.attachmentBtn = convertView.findViewById(R.id.attachment_btn);
            viewHolder.subjectAttachmentList = convertView.findViewById(R.id.subject_attachment_list);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.homeworkTitle.setText(Util.capitalize(homework.getSubject_name()).trim());

        // A fresh random colour is chosen on each bind, so a row's header colour can change when
        // the row is rebound.
        viewHolder.homeworkTitle.setBackgroundResource(backgrounds[(int) (Math.random() * backgrounds.length)]);


        // A recycled row drops the watcher of the subject it showed before its text is replaced.
        viewHolder.homework.removeTextChangedListener(viewHolder.watcher);
        // This runs after the removal, so setting the text here does not fire the previous
        // subject's watcher and overwrite that subject's homework.
        viewHolder.homework.setText(homework.getHomework());
        List<AttachmentData> attachments = homework.getAttachments();
        // A missing list is replaced by an empty one stored on the subject, so the attach callback
        // below always has a list to append to.
        if(attachments == null) {
            attachments = new ArrayList<>();
            homework.setAttachments(attachments);
        }

        // A new nested adapter is built on every bind around the subject's own attachment list.
        // Its delete callback records the attachment's pk and then resizes both lists.
        HomeworkAttachmentAdapter homeworkAttachmentAdapter = new HomeworkAttachmentAdapter(getContext(), attachments, new UploadHomeworkDetailActivity.AttachmentDeleted() {
            @Override
            public void onAttachmentDeleted(AttachmentData attachmentData) {
                Map<String, Long> deleted = new HashMap<>();
                deleted.put("pk", attachmentData.getPk());
                deletedAttachments.add(deleted);
                Util.updateListViewSize(viewHolder.subjectAttachmentList);
                homeworkListResize.onResize();
            }
        });
        homeworkAttachmentAdapter.setDeleteHomework(deleteHomework);
        viewHolder.subjectAttachmentList.setAdapter(homeworkAttachmentAdapter);

        viewHolder.attachmentBtn.setOnClickListener(v -> {
            // The pk argument of the callback is not used; the attachment is appended to the
            // subject that was captured for this row.
            bottomActionOpener.openBottomSheet(homework.getSubject_pk(), (pk, attachmentData) -> {
                homework.getAttachments().add(attachmentData);
                homeworkAttachmentAdapter.notifyDataSetChanged();
                Util.updateListViewSize(viewHolder.subjectAttachmentList);
                homeworkListResize.onResize();
            });
        });

        // A new watcher is made on every bind, capturing this position and subject. It is stored
        // in the holder so the next bind can remove it.
        if (editable) {
            viewHolder.watcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    homework.setHomework(viewHolder.homework.getText().toString());
                    objects.set(position, homework);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            viewHolder.homework.addTextChangedListener(viewHolder.watcher);
        } else {
            // Read-only rows get a hint and lose focus, key input and selection.
            viewHolder.homework.setHint("Not Assigned");
            viewHolder.homework.setFocusableInTouchMode(false);
            viewHolder.homework.setFocusable(false);
            viewHolder.homework.setKeyListener(null);
            viewHolder.homework.setTextIsSelectable(false);
        }
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the subject's pk rather than its position.
        return getItem(position).getPk();
    }

    public List<Map<String, Long>> getDeletedAttachments() {
        return deletedAttachments;
    }

    /**
     * Caches the row's views together with the watcher that is currently attached to the text
     * field.
     */
    private static class ViewHolder {
        TextView homeworkTitle;
        EditText homework;
        View attachmentBtn;
        ListView subjectAttachmentList;
        TextWatcher watcher;
    }
}
