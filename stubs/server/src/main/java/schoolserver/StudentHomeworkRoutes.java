/*
 * Part of the school server stand-in: a student's homework for one day, read from the "homework"
 * store that the teacher's upload fills.
 */
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class StudentHomeworkRoutes {

    static void register(SchoolServer s) {
        s.route("GET", "/api/student/homework", r -> {
            if (!r.user.has("class_pk")) throw new SchoolServer.Status(403, "Only students have homework");
            long classPk = r.user.get("class_pk").getAsLong();
            LocalDate day = LocalDate.now().minusDays(r.queryInt("offset", 0));
            boolean withAttachments = !"false".equals(r.query("with_attachments"));
            synchronized (s.data) {
                return s.envelope("", homework(s, classPk, day, withAttachments));
            }
        });
    }

    private static JsonObject homework(SchoolServer s, long classPk, LocalDate day, boolean withAttachments) {
        JsonObject stored = HomeworkRoutes.find(s, classPk, day.toString(), "Homework");
        JsonObject texts = stored == null ? new JsonObject() : stored.getAsJsonObject("subjects");
        JsonArray files = stored == null || !withAttachments ? new JsonArray() : stored.getAsJsonArray("attachments");
        JsonArray subjects = new JsonArray();
        for (JsonElement e : AccountRoutes.classOf(s, classPk).getAsJsonArray("subjects")) {
            JsonObject subject = e.getAsJsonObject();
            String pk = subject.get("subject_pk").getAsString();
            JsonElement text = texts.get(pk);
            JsonArray attachments = attachments(files, pk);
            boolean hasText = text != null && !text.isJsonNull() && !text.getAsString().trim().isEmpty();
            if (!hasText && attachments.size() == 0) continue;
            JsonObject item = new JsonObject();
            item.addProperty("subject", subject.get("subject_name").getAsString());
            item.addProperty("homework", hasText ? text.getAsString() : "");
            item.add("attachments", attachments);
            subjects.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("date", day.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)));
        answer.add("homework_subjects", subjects);
        answer.add("attachments", attachments(files, null));
        return answer;
    }

    /** The attachments of one subject (by pk), or of the whole class for null. */
    private static JsonArray attachments(JsonArray stored, String subjectPk) {
        JsonArray result = new JsonArray();
        for (JsonElement e : stored) {
            JsonObject a = e.getAsJsonObject();
            JsonElement owner = a.get("subject_pk");
            boolean classWide = owner == null || owner.isJsonNull();
            if (subjectPk == null ? !classWide : classWide || !owner.getAsString().equals(subjectPk)) continue;
            JsonObject item = new JsonObject();
            for (String key : new String[]{"source", "link", "title", "file"}) {
                if (a.has(key)) item.add(key, a.get(key));
            }
            result.add(item);
        }
        return result;
    }
}
