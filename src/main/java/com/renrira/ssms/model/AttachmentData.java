package com.renrira.ssms.model;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

/**
 * A homework attachment. A saved one comes from the server with pk > 0 and its file in file. A new
 * one has pk 0 and carries the picked file in the device-only fields, which are transient so Gson
 * never writes them. A YouTube reference has source "youtube" and its address in link.
 */
public class AttachmentData {
    private long pk;
    private String source;
    private String link;
    private String title;
    private Long subject_pk;
    private String attachment;
    private long size;
    private String mimeType;
    private Resource file;

    private transient Uri imageUri;
    private transient File filePath;
    private transient boolean fromCamera;
    private transient boolean fromGallery;
    private transient Bitmap bitmapImage;

    public long getPk() {
        return pk;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Null for an attachment of the whole homework rather than of one subject.
     */
    public Long getSubject_pk() {
        return subject_pk;
    }

    public void setSubject_pk(Long subject_pk) {
        this.subject_pk = subject_pk;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    /**
     * Size in bytes of a newly picked file.
     */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public File getFilePath() {
        return filePath;
    }

    public void setFilePath(File filePath) {
        this.filePath = filePath;
    }

    public void setFromCamera(boolean fromCamera) {
        this.fromCamera = fromCamera;
    }

    public void setFromGallery(boolean fromGallery) {
        this.fromGallery = fromGallery;
    }

    public void setBitmapImage(Bitmap bitmapImage) {
        this.bitmapImage = bitmapImage;
    }

    public Resource getFile() {
        return file;
    }

    /**
     * The stored file of a saved attachment. size is already formatted for display.
     */
    public static class Resource {
        private long pk;
        private String ctype;
        private String size;
        private String url;
        private String original_file_name;

        public long getPk() {
            return pk;
        }

        public String getCtype() {
            return ctype;
        }

        public String getSize() {
            return size;
        }

        public String getUrl() {
            return url;
        }

        public String getOriginal_file_name() {
            return original_file_name;
        }
    }
}
