package com.renrira.ssms.student.model;

import java.util.List;

/**
 * A student's homework for one day: each subject's homework and the attachments of the whole day.
 */
public class Homework {
    private String date;
    private List<SubjectHomework> homework_subjects;
    private List<HomeworkAttachment> attachments;

    public String getDate() {
        return date;
    }

    public List<SubjectHomework> getHomework_subjects() {
        return homework_subjects;
    }

    public List<HomeworkAttachment> getAttachments() {
        return attachments;
    }
}
