/*
 * Part of the school server stand-in: the staff's class-wise homework list, one class's homework
 * for a day, and the upload that stores it under "homework".
 */
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

public class HomeworkRoutes {

    static void register(SchoolServer s) {
        s.route("GET", "/api/homework/classes", r -> {
            JsonArray list = new JsonArray();
            synchronized (s.data) {
                for (JsonElement pk : r.user.getAsJsonArray("class_pks")) {
                    JsonObject c = AccountRoutes.classOf(s, pk.getAsLong()).deepCopy();
                    JsonObject hw = find(s, pk.getAsLong(), r.query("date"), r.query("type"));
                    JsonArray subjects = new JsonArray();
                    for (JsonElement e : (JsonArray) c.remove("subjects")) {
                        o(e).add("homework", text(hw, e));
                        if (!text(hw, e).isJsonNull()) subjects.add(e);
                    }
                    boolean files = hw != null && hw.getAsJsonArray("attachments").size() > 0;
                    c.addProperty("assigned", files || subjects.size() > 0);
                    c.addProperty("attachment", files);
                    c.add("homework_subjects", subjects);
                    list.add(c);
                }
            }
            return s.envelope("", list);
        });
        s.route("GET", "/api/homework", r -> {
            long classPk = r.queryInt("class_pk", 0);
            JsonObject data = new JsonObject();
            JsonArray subjects = AccountRoutes.classOf(s, classPk).getAsJsonArray("subjects").deepCopy();
            JsonArray general = new JsonArray();
            synchronized (s.data) {
                JsonObject hw = find(s, classPk, r.query("date"), r.query("type"));
                for (JsonElement e : subjects) {
                    o(e).add("pk", o(e).get("subject_pk"));
                    o(e).add("homework", text(hw, e));
                    o(e).add("attachments", new JsonArray());
                }
                boolean with = hw != null && r.queryInt("with_attachments", 1) != 0;
                for (JsonElement a : with ? hw.getAsJsonArray("attachments").deepCopy() : new JsonArray()) {
                    JsonElement file = o(a).get("file");
                    o(a).add("attachment", file == null || file.isJsonNull() ? null : o(file).get("url"));
                    JsonArray target = general;
                    for (JsonElement e : subjects) {
                        if (o(e).get("subject_pk").equals(o(a).get("subject_pk"))) {
                            target = o(e).getAsJsonArray("attachments");
                        }
                    }
                    target.add(a);
                }
            }
            data.add("homeworkSubjects", subjects);
            data.add("homeworkAttachments", general);
            return s.envelope("", data);
        });
        s.route("POST", "/api/homework", r -> {
            JsonObject body = s.gson.fromJson(r.part("data").text(), JsonObject.class);
            JsonObject hw;
            synchronized (s.data) {
                hw = find(s, body.get("section_pk").getAsLong(), body.get("date").getAsString(), r.query("type"));
                if (hw == null) {
                    hw = s.gson.fromJson("{\"subjects\": {}, \"attachments\": []}", JsonObject.class);
                    hw.add("class_pk", body.get("section_pk"));
                    hw.add("date", body.get("date"));
                    hw.addProperty("type", r.query("type"));
                    s.data.getAsJsonArray("homework").add(hw);
                }
                for (JsonElement e : body.getAsJsonArray("data")) {
                    JsonElement text = o(e).get("homework");
                    String key = o(e).get("subject_pk").getAsString();
                    hw.getAsJsonObject("subjects").remove(key);
                    if (text != null && !text.getAsString().isBlank()) hw.getAsJsonObject("subjects").add(key, text);
                }
                JsonArray attachments = hw.getAsJsonArray("attachments");
                for (JsonElement d : body.getAsJsonArray("deleted_attachments")) {
                    for (int i = attachments.size() - 1; i >= 0; i--) {
                        if (o(attachments.get(i)).get("pk").equals(o(d).get("pk"))) attachments.remove(i);
                    }
                }
                JsonObject details = body.getAsJsonObject("file_detail");
                for (Request.Part part : r.parts()) {
                    if (part.fileName == null || !details.has(part.name)) continue;
                    JsonObject a = details.getAsJsonObject(part.name), file = new JsonObject();
                    file.addProperty("pk", s.nextId());
                    file.addProperty("ctype", part.ctype);
                    file.addProperty("size", String.format("%.1f KB", part.bytes.length / 1024.0));
                    file.addProperty("url", s.storeFile(part.fileName, part.ctype, part.bytes));
                    file.addProperty("original_file_name", part.fileName);
                    a.addProperty("source", "file");
                    if (!a.has("title")) a.addProperty("title", part.fileName);
                    a.add("file", file);
                    attachments.add(stored(s, a));
                }
                for (JsonElement v : body.getAsJsonArray("videos")) attachments.add(stored(s, o(v)));
            }
            return s.gson.fromJson("{\"message\": \"Homework saved\"}", JsonObject.class);
        });
    }

    private static JsonObject o(JsonElement e) {
        return e.getAsJsonObject();
    }

    /** The stored homework of a class, day and type, or null. */
    static JsonObject find(SchoolServer s, long classPk, String date, String type) {
        for (JsonElement hw : s.data.getAsJsonArray("homework")) {
            if (o(hw).get("class_pk").getAsLong() == classPk && o(hw).get("date").getAsString().equals(date)
                    && o(hw).get("type").getAsString().equalsIgnoreCase(type)) return o(hw);
        }
        return null;
    }

    /** The stored text of a class subject, or JsonNull. */
    private static JsonElement text(JsonObject hw, JsonElement subject) {
        String key = o(subject).get("subject_pk").getAsString();
        JsonElement t = hw == null ? null : hw.getAsJsonObject("subjects").get(key);
        return t == null ? JsonNull.INSTANCE : t;
    }

    /** An attachment as stored: pk, subject_pk, source, link, title, file. */
    private static JsonObject stored(SchoolServer s, JsonObject from) {
        JsonObject a = new JsonObject();
        a.addProperty("pk", s.nextId());
        for (String key : new String[]{"subject_pk", "source", "link", "title", "file"}) a.add(key, from.get(key));
        return a;
    }
}
