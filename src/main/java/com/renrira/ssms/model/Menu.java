package com.renrira.ssms.model;

import com.google.gson.JsonObject;

/**
 * One entry of the start screen's menu, from the app settings. key names the screen it opens. A
 * dummy entry opens nothing and shows message instead. options is passed to the screen as JSON
 * text (for example {"gallery_category_pk": 3}).
 */
public class Menu {
    private String key;
    private String title;
    private boolean dummy;
    private String message;
    private JsonObject options;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDummy() {
        return dummy;
    }

    public String getMessage() {
        return message;
    }

    public JsonObject getOptions() {
        return options;
    }
}
