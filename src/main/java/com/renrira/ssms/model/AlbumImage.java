package com.renrira.ssms.model;

import java.io.Serializable;

/**
 * One gallery image. image is a URL or a local file path, image_type its MIME type and index its
 * position in the album.
 */
public class AlbumImage implements Serializable {
    private static final long serialVersionUID = 1L;

    private long pk;
    private String image;
    private String image_type;
    private String title;
    private int index;

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImage_type() {
        return image_type;
    }

    public void setImage_type(String image_type) {
        this.image_type = image_type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
