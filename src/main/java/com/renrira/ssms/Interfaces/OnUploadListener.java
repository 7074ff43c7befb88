package com.renrira.ssms.Interfaces;

/**
 * Told when an upload ends: status true with the server's answer, or false with null.
 */
public interface OnUploadListener<T> {
    void onUploadFinished(boolean status, T response);
}
