package com.renrira.ssms.model;

/**
 * A class's homework for one day: the homework of each subject and the attachments of the whole
 * homework.
 */
public class SubjectsHomeworkData {
    private HomeworkSubject[] homeworkSubjects;
    private AttachmentData[] homeworkAttachments;

    /**
     * Never null: a missing list reads as no subjects.
     */
    public HomeworkSubject[] getHomeworkSubjects() {
        return homeworkSubjects == null ? new HomeworkSubject[0] : homeworkSubjects;
    }

    /**
     * Never null: a missing list reads as no attachments.
     */
    public AttachmentData[] getHomeworkAttachments() {
        return homeworkAttachments == null ? new AttachmentData[0] : homeworkAttachments;
    }
}
