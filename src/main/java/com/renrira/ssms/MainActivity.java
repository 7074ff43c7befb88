/*
 * Handles sign-in and the home menu. With no stored user the login form stays up. attemptLogin
 * checks both fields and logs in, then stores the user, and the student too when the response
 * includes one. loadSettings then fetches and stores the app settings, and showMenus replaces the
 * form with one button per configured menu. showMenus reads the stored settings, so it follows
 * their storing. onCreate calls it straight away when a user is already stored. classFor picks the
 * screen each button's MenuItemClickListener is given.
 */
package com.renrira.ssms;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.common.VideoGalleryActivity;
import com.renrira.ssms.common.model.Student;
import com.renrira.ssms.common.model.User;
import com.renrira.ssms.extended.CallbackHandlerImpl;
import com.renrira.ssms.extended.MenuItemClickListener;
import com.renrira.ssms.model.AppSetting;
import com.renrira.ssms.model.Menu;
import com.renrira.ssms.model.QuickMenu;
import com.renrira.ssms.model.ZResponse;
import com.renrira.ssms.service.AppService;
import com.renrira.ssms.service.ServiceLoader;
import com.renrira.ssms.student.HomeworkActivity;
import com.renrira.ssms.student.enquiry.EnquiryActivity;
import com.renrira.ssms.util.Util;

import retrofit2.Response;

/**
 * The app's start: the sign-in form without a stored user, then the quick menus of the settings.
 */
public class MainActivity extends BaseActivity {

    private EditText username;
    private EditText password;
    private View loginForm;
    private LinearLayout menuList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loginForm = findViewById(R.id.login_form);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        menuList = findViewById(R.id.menu_list);
        findViewById(R.id.sign_in_button).setOnClickListener(v -> attemptLogin());
        // A stored user skips the form, and the menus come from whatever settings were stored
        // under "app_setting".
        if (Util.getUser(this) != null) {
            showMenus();
        }
    }

    private void attemptLogin() {
        boolean missing = false;
        // Every field is checked before returning, so each empty one shows its own error. Errors
        // from the last attempt are cleared first.
        for (EditText field : new EditText[]{username, password}) {
            field.setError(null);
            if (TextUtils.isEmpty(field.getText())) {
                field.setError(getString(R.string.error_field_required));
                missing = true;
            }
        }
        if (missing) return;
        AppService service = ServiceLoader.createService(AppService.class);
        // Progress stays up across both the login and the settings request. It is hidden when the
        // settings request ends or when the login fails.
        showProgress(true);
        service.login("mobile", username.getText().toString(), password.getText().toString())
                .enqueue(new CallbackHandlerImpl<JsonObject>(this, true, true, JsonObject.class) {
                    @Override
                    protected void success(JsonObject data) {
                        // The user is stored before settings are requested, so if only the
                        // settings request fails, the user is still stored and the next start
                        // skips the form.
                        User user = Util.getGson().fromJson(data.get("user"), User.class);
                        Util.store(MainActivity.this, "user", user);
                        // Only some login responses carry a student; without one, nothing is
                        // stored under "student".
                        if (data.has("student")) {
                            Util.store(MainActivity.this, "student",
                                    Util.getGson().fromJson(data.get("student"), Student.class));
                        }
                        loadSettings(service, user);
                    }

                    @Override
                    protected void failure(Throwable t) {
                        showProgress(false);
                    }

                    @Override
                    protected void failure(Response<ZResponse> response) {
                        showProgress(false);
                    }
                });
    }

    private void loadSettings(AppService service, User user) {
        service.appSetting("mobile", user.getToken())
                .enqueue(new CallbackHandlerImpl<AppSetting>(this, true, true, AppSetting.class) {
                    @Override
                    protected void success(AppSetting setting) {
                        showProgress(false);
                        Util.store(MainActivity.this, "app_setting", setting);
                        showMenus();
                    }

                    @Override
                    protected void failure(Throwable t) {
                        showProgress(false);
                    }

                    @Override
                    protected void failure(Response<ZResponse> response) {
                        showProgress(false);
                    }
                });
    }

    private void showMenus() {
        loginForm.setVisibility(View.GONE);
        // Cleared first so a repeated call does not duplicate the buttons.
        menuList.removeAllViews();
        Menu[] menus = Util.getAppSetting(this).getMenus();
        // Settings without menus leave an empty screen with the form already hidden.
        if (menus == null) return;
        for (Menu menu : menus) {
            // classFor returns null for unknown keys, and that null is passed to the listener as
            // it is.
            QuickMenu quickMenu = new QuickMenu(menu, new MenuItemClickListener(this, classFor(menu), menu));
            Button row = new Button(this);
            row.setText(menu.getTitle());
            row.setOnClickListener(v -> quickMenu.click());
            menuList.addView(row, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * The screen a menu key opens; null for a key this app does not know.
     */
    private Class<?> classFor(Menu menu) {
        // String.valueOf turns a null key into the text "null", which reaches default instead of
        // making the switch throw.
        switch (String.valueOf(menu.getKey())) {
            case "video_gallery":
                return VideoGalleryActivity.class;
            case "homework":
                User user = Util.getUser(this);
                // Only the "student" role gets HomeworkActivity. Any other role, or no stored
                // user, gets UploadHomeworkActivity.
                return user != null && "student".equals(user.getRole())
                        ? HomeworkActivity.class : UploadHomeworkActivity.class;
            case "communications":
                return CommunicationsActivity.class;
            case "downloads":
                return DownloadsActivity.class;
            case "enquiry":
                return EnquiryActivity.class;
            case "facebook":
                return FacebookActivity.class;
            case "youtube":
                return YouTubeActivity.class;
            case "website":
                return WebsiteActivity.class;
            case "instagram":
                return InstagramActivity.class;
            case "weblink":
                return WeblinkActivity.class;
            default:
                return null;
        }
    }
}
