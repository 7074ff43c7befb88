/*
 * Part of the school server stand-in: sign-in, which checks the password and hands out a token,
 * and the app settings with the quick menus.
 */
package schoolserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class AccountRoutes {

    static void register(SchoolServer s) {
        s.openRoute("POST", "/api/login", r -> {
            String username = r.form("username");
            String password = r.form("password");
            for (JsonElement e : s.data.getAsJsonArray("users")) {
                JsonObject account = e.getAsJsonObject();
                if (account.get("username").getAsString().equals(username)
                        && account.get("password").getAsString().equals(password)) {
                    return s.envelope("Signed in", signedIn(s, account));
                }
            }
            throw new SchoolServer.Status(401, "Invalid username or password");
        });
        s.route("GET", "/api/settings", r -> s.envelope("", s.data.get("settings")));
    }

    private static JsonObject signedIn(SchoolServer s, JsonObject account) {
        JsonObject user = new JsonObject();
        user.addProperty("token", s.newToken(account));
        user.addProperty("role", account.get("role").getAsString());
        user.addProperty("name", account.get("name").getAsString());
        user.addProperty("pk", account.get("pk").getAsLong());
        JsonObject answer = new JsonObject();
        answer.add("user", user);
        if (account.has("class_pk")) {
            JsonObject student = new JsonObject();
            student.addProperty("pk", account.get("pk").getAsLong());
            student.addProperty("name", account.get("name").getAsString());
            JsonObject schoolClass = classOf(s, account.get("class_pk").getAsLong());
            student.addProperty("class_name", schoolClass.get("class_name").getAsString());
            student.add("subjects", schoolClass.get("subjects"));
            answer.add("student", student);
        }
        return answer;
    }

    /** The class with this pk from the data file. */
    public static JsonObject classOf(SchoolServer s, long classPk) {
        for (JsonElement e : s.data.getAsJsonArray("classes")) {
            if (e.getAsJsonObject().get("pk").getAsLong() == classPk) return e.getAsJsonObject();
        }
        throw new SchoolServer.Status(404, "No such class");
    }
}
