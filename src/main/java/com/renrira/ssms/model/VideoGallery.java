package com.renrira.ssms.model;

import java.util.Date;

/**
 * A video album. id is the YouTube id of the cover video and count the number of videos in it.
 */
public class VideoGallery {
    private long pk;
    private String title;
    private String id;
    private int count;
    private Date date;

    public long getPk() {
        return pk;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public Date getDate() {
        return date;
    }
}
