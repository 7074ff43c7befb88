package com.renrira.ssms.common.youtube;

import android.net.Uri;

public class YoutubeHelper {

    /**
     * The video id of a YouTube link (watch?v=ID, youtu.be/ID, embed/ID or shorts/ID), or the
     * text itself when it is a bare id.
     */
    public static String getVideoId(String link) {
        if (link == null) return null;
        String text = link.trim();
        if (!text.contains("/")) return text;
        Uri uri = Uri.parse(text.contains("://") ? text : "https://" + text);
        String v = uri.getQueryParameter("v");
        if (v != null) return v;
        return uri.getLastPathSegment();
    }

    public static String getYoutubeVideoThumbnailUrl(String link) {
        return String.format("https://img.youtube.com/vi/%s/0.jpg", getVideoId(link));
    }
}
