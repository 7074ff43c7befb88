/*
 * Part of the school server stand-in: the threads a user is a member of, the messages of a thread
 * (school threads by their own route) for a member of it, and replies, whose files are kept and
 * served back.
 */
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class CommunicationRoutes {

    static void register(SchoolServer s) {
        s.route("GET", "/api/communications", r -> {
            JsonArray list = new JsonArray();
            synchronized (s.data) {
                for (JsonElement e : s.data.getAsJsonArray("threads")) {
                    JsonObject t = e.getAsJsonObject();
                    if (!t.getAsJsonArray("members").contains(r.user.get("pk"))) continue;
                    JsonObject row = new JsonObject();
                    for (String key : new String[]{"pk", "subject", "school"}) row.add(key, t.get(key));
                    list.add(row);
                }
            }
            return s.envelope("", list);
        });
        s.route("GET", "/api/communications/(\\d+)", r -> messages(s, r, false));
        s.route("GET", "/api/school-communications/(\\d+)", r -> messages(s, r, true));
        s.route("POST", "/api/communications/reply", r -> {
            JsonObject comm = s.gson.fromJson(r.part("commData").text(), JsonObject.class);
            JsonObject thread = thread(s, r, comm.get("communication_pk").getAsLong(), false);
            JsonObject message = newMessage(s, r, r.user.get("pk").getAsLong(), comm.get("message"));
            synchronized (s.data) {
                thread.getAsJsonArray("messages").add(message);
                return chatMessage(s, thread, message, r);
            }
        });
    }

    /** The thread with this pk and kind, for a member of it. */
    private static JsonObject thread(SchoolServer s, Request r, long pk, boolean school) {
        synchronized (s.data) {
            for (JsonElement e : s.data.getAsJsonArray("threads")) {
                JsonObject t = e.getAsJsonObject();
                if (t.get("pk").getAsLong() != pk || t.get("school").getAsBoolean() != school) continue;
                if (t.getAsJsonArray("members").contains(r.user.get("pk"))) return t;
                throw new SchoolServer.Status(403, "You are not a member of this communication");
            }
        }
        throw new SchoolServer.Status(404, "No such communication");
    }

    private static JsonArray messages(SchoolServer s, Request r, boolean school) {
        JsonObject thread = thread(s, r, Long.parseLong(r.path(1)), school);
        JsonArray answer = new JsonArray();
        synchronized (s.data) {
            for (JsonElement m : thread.getAsJsonArray("messages")) {
                answer.add(chatMessage(s, thread, m.getAsJsonObject(), r));
            }
        }
        return answer;
    }

    /** A stored message as the app's ChatMessage, seen by the caller. */
    private static JsonObject chatMessage(SchoolServer s, JsonObject thread, JsonObject m, Request r) {
        long sender = m.get("sender_pk").getAsLong();
        JsonObject c = new JsonObject();
        c.addProperty("pk", m.get("pk").getAsLong());
        c.addProperty("subject", thread.get("subject").getAsString());
        c.addProperty("message", m.get("message").getAsString());
        c.addProperty("timeStamp", m.get("timeStamp").getAsLong());
        c.addProperty("self", sender == r.user.get("pk").getAsLong());
        for (JsonElement u : s.data.getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("pk").getAsLong() == sender) c.add("sender", u.getAsJsonObject().get("name"));
        }
        c.add("attachments", m.get("attachments").deepCopy());
        return c;
    }

    /** A new message from the sender with the request's file parts kept as its attachments. */
    static JsonObject newMessage(SchoolServer s, Request r, long senderPk, JsonElement text) {
        JsonArray attachments = new JsonArray();
        for (Request.Part part : r.parts()) {
            if (part.fileName == null) continue;
            JsonObject a = new JsonObject();
            a.addProperty("attachment", s.storeFile(part.fileName, part.ctype, part.bytes));
            a.addProperty("mimeType", part.ctype);
            a.addProperty("pk", s.nextId());
            a.addProperty("fileName", part.fileName);
            attachments.add(a);
        }
        JsonObject message = new JsonObject();
        message.addProperty("pk", s.nextId());
        message.addProperty("sender_pk", senderPk);
        message.add("message", text);
        message.addProperty("timeStamp", System.currentTimeMillis());
        message.add("attachments", attachments);
        return message;
    }
}
