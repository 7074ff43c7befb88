package com.renrira.ssms.common.model;

import android.content.Context;

/**
 * The logged-in user, stored on the device under the key "user". role is "student" or "staff".
 */
public class User {
    private String token;
    private String role;
    private String name;
    private long pk;

    public String getToken() {
        return token;
    }

    public String getRole() {
        return role;
    }

    public String getName() {
        return name;
    }

    public long getPk() {
        return pk;
    }

    /**
     * Records on the device that this user has seen the item named by key, as the time it was seen
     * (epoch millis) under "seen_" + key in the "ssms" preferences.
     */
    public void updateNotificationStatus(Context context, String key) {
        context.getSharedPreferences("ssms", Context.MODE_PRIVATE)
                .edit()
                .putLong("seen_" + key, System.currentTimeMillis())
                .apply();
    }
}
