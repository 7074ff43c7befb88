package com.renrira.ssms.model;

/**
 * One video of a gallery. id is the YouTube video id.
 */
public class Video {
    private String id;
    private String title;
    private String type;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }
}
