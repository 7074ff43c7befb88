/*
 * Holds one subject's name, homework text and attachments, decoded from the student homework
 * answer. Gson leaves any missing field null.
 */
package com.renrira.ssms.student.model;

import java.util.List;

/**
 * One subject's homework as the student sees it.
 */
public class SubjectHomework {
    private String subject;
    private String homework;
    private List<HomeworkAttachment> attachments;

    public String getSubject() {
        return subject;
    }

    public String getHomework() {
        return homework;
    }

    public List<HomeworkAttachment> getAttachments() {
        return attachments;
    }
}
