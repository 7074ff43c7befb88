package com.renrira.ssms.model;

/**
 * One message of a communication thread. self is true for the user's own messages. messageStatus
 * is device-only (10 sending, 11 sent, 12 failed) and never travels.
 */
public class ChatMessage {
    private long pk;
    private String subject;
    private String message;
    private long timeStamp;
    private boolean self;
    private String sender;
    private Attachment[] attachments;
    private transient int messageStatus;

    public long getPk() {
        return pk;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Epoch millis.
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isSelf() {
        return self;
    }

    public void setSelf(boolean self) {
        this.self = self;
    }

    public String getSender() {
        return sender;
    }

    /**
     * Never null: a message without attachments gives an empty array.
     */
    public Attachment[] getAttachments() {
        return attachments == null ? new Attachment[0] : attachments;
    }

    public void setAttachments(Attachment[] attachments) {
        this.attachments = attachments;
    }

    public int getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(int messageStatus) {
        this.messageStatus = messageStatus;
    }

    /**
     * A file of a message. attachment is the server URL, or the local path while the message is
     * being sent.
     */
    public static class Attachment {
        private String attachment;
        private String mimeType;
        private Long pk;
        private String fileName;

        public Attachment() {
        }

        public Attachment(String mimeType, String attachment, Long pk, String fileName) {
            this.mimeType = mimeType;
            this.attachment = attachment;
            this.pk = pk;
            this.fileName = fileName;
        }

        public String getAttachment() {
            return attachment;
        }

        public String getMimeType() {
            return mimeType;
        }

        public Long getPk() {
            return pk;
        }

        public String getFileName() {
            return fileName;
        }
    }
}
