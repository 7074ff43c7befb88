package com.renrira.ssms.common.model;

import android.net.Uri;

import java.io.File;

/**
 * A file attached to a message being composed. It lives only on the device. temp marks a recording
 * made in the app, which is deleted once it is no longer needed; picked files are never deleted.
 */
public class FileAttachment {
    private File file;
    private boolean temp;
    /**
     * "audio", "image" or the file's MIME type.
     */
    private String type;
    private String fileName;
    private String filePath;
    private String mimeType;
    private Uri uri;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isTemp() {
        return temp;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
