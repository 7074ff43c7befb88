/*
 * Lets a list hand a chosen video, by type, id and title, to the screen that plays it.
 */
package com.renrira.ssms.common;

public interface VideoPlayer {

    public void loadVideo(String type, String id, String title);

    public void cueVideo(String type, String id, String title);
}
