package com.renrira.ssms.Interfaces;

import com.renrira.ssms.UploadHomeworkDetailActivity;

/**
 * Opens the attachment picker sheet. subjectPk is the subject the picked attachment belongs to and
 * attachmentCompleted receives it; both are null for attachments of the whole homework.
 */
public interface BottomActionOpener {
    void openBottomSheet(Long subjectPk, UploadHomeworkDetailActivity.SubjectAttachmentCompleted attachmentCompleted);
}
