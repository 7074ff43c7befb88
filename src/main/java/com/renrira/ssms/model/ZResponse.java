package com.renrira.ssms.model;

import com.google.gson.JsonElement;

/**
 * The envelope of every server answer: a message for the user and the data, whose shape depends on
 * the call.
 */
public class ZResponse {
    private String message;
    private JsonElement data;

    public String getMessage() {
        return message;
    }

    public JsonElement getData() {
        return data;
    }
}
