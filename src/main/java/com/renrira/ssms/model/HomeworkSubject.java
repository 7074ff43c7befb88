package com.renrira.ssms.model;

import java.util.List;

/**
 * One subject's homework for a class and day, with that subject's attachments. It is sent back to
 * the server as part of the upload, so the names of its fields are its JSON keys.
 */
public class HomeworkSubject {
    private long pk;
    private Long subject_pk;
    private String subject_name;
    private String homework;
    private List<AttachmentData> attachments;

    public long getPk() {
        return pk;
    }

    public Long getSubject_pk() {
        return subject_pk;
    }

    public String getSubject_name() {
        return subject_name;
    }

    public String getHomework() {
        return homework;
    }

    public void setHomework(String homework) {
        this.homework = homework;
    }

    public List<AttachmentData> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<AttachmentData> attachments) {
        this.attachments = attachments;
    }
}
