package com.renrira.ssms.model;

import java.io.Serializable;

/**
 * One entry of the downloads list. source is "youtube", "link", "vimeo" or "attachment"; link holds
 * the video link, the web address or the Vimeo id. attachment is a JSON string with url, ctype,
 * original_file_name and size. It travels as the Serializable intent extra "download".
 */
public class Download implements Serializable {
    private static final long serialVersionUID = 1L;

    private long pk;
    private String source;
    private String title;
    private long created_on;
    private String link;
    private String file_pk;
    private String attachment;
    private String description;

    public long getPk() {
        return pk;
    }

    public String getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Epoch millis; 0 when unknown.
     */
    public long getCreated_on() {
        return created_on;
    }

    public String getLink() {
        return link;
    }

    public String getFile_pk() {
        return file_pk;
    }

    public String getAttachment() {
        return attachment;
    }

    public String getDescription() {
        return description;
    }
}
