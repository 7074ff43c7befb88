package com.renrira.ssms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.renrira.ssms.common.model.Student;
import com.renrira.ssms.common.model.User;
import com.renrira.ssms.model.AppSetting;
import com.renrira.ssms.model.ZResponse;
import com.renrira.ssms.service.AppService;
import com.renrira.ssms.service.ServiceLoader;
import com.renrira.ssms.util.Util;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import retrofit2.Response;
import schoolserver.SchoolServer;

/**
 * Starts the school server stand-in in-process on a free port and points the app at it; signs a
 * seeded user in the way the start screen does; waits for answers on the main looper.
 */
public class TestServer {

    public static SchoolServer start() throws Exception {
        // FileProvider caches the first test's folders statically; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        SchoolServer server = SchoolServer.start(0);
        System.setProperty("ssms.server.url", "http://127.0.0.1:" + server.getPort() + "/");
        return server;
    }

    /** Signs in and stores the user, the student profile and the settings as the app does. */
    public static User signIn(Context context, String username, String password) throws Exception {
        AppService service = ServiceLoader.createService(AppService.class);
        Response<ZResponse> login = service.login("mobile", username, password).execute();
        assertEquals(200, login.code());
        JsonObject data = login.body().getData().getAsJsonObject();
        User user = Util.getGson().fromJson(data.get("user"), User.class);
        Util.store(context, "user", user);
        if (data.has("student")) {
            Util.store(context, "student", Util.getGson().fromJson(data.get("student"), Student.class));
        }
        ZResponse settings = service.appSetting("mobile", user.getToken()).execute().body();
        Util.store(context, "app_setting", Util.getGson().fromJson(settings.getData(), AppSetting.class));
        return user;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}
