/*
 * Sets ServiceLoader's base URL from the server_url string resource when the application process
 * starts.
 */
package com.renrira.ssms;

import android.app.Application;

import com.renrira.ssms.service.ServiceLoader;

public class SSMSApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ServiceLoader.setBaseUrl(getString(R.string.server_url));
    }
}
