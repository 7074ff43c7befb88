package com.renrira.ssms.model;

import java.io.Serializable;
import java.util.List;

/**
 * The images shown by the gallery screen. It travels as the Serializable intent extra "album".
 */
public class Album implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<AlbumImage> images;

    public List<AlbumImage> getImages() {
        return images;
    }

    public void setImages(List<AlbumImage> images) {
        this.images = images;
    }
}
