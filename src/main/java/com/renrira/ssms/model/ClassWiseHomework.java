package com.renrira.ssms.model;

/**
 * One class in the staff homework list: whether homework is assigned for the day, whether it has
 * attachments, and the subjects that have homework.
 */
public class ClassWiseHomework {
    /**
     * An int, because UploadHomeworkDetailActivity reads the "class_pk" extra with getIntExtra.
     */
    private int pk;
    private String class_name;
    private boolean assigned;
    private boolean attachment;
    private HomeworkSubject[] homework_subjects;

    public int getPk() {
        return pk;
    }

    public String getClass_name() {
        return class_name;
    }

    public boolean isAssigned() {
        return assigned;
    }

    public boolean isAttachment() {
        return attachment;
    }

    /**
     * Never null: a missing list reads as no subjects.
     */
    public HomeworkSubject[] getHomework_subjects() {
        return homework_subjects == null ? new HomeworkSubject[0] : homework_subjects;
    }
}
