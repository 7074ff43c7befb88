/*
 * Part of the school server stand-in: the communication types, the contact book and a new
 * communication, stored as a thread whose members are the sender and the recipients.
 */
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ComposeRoutes {

    static void register(SchoolServer s) {
        s.route("GET", "/api/communication-types", r -> s.envelope("", s.data.get("communication_types")));
        s.route("GET", "/api/contacts", r -> {
            JsonArray staff = new JsonArray();
            JsonArray students = new JsonArray();
            for (JsonElement e : s.data.getAsJsonArray("users")) {
                JsonObject u = e.getAsJsonObject();
                JsonObject c = new JsonObject();
                c.add("pk", u.get("pk"));
                c.add("name", u.get("name"));
                if (isStudent(u)) {
                    students.add(c);
                } else {
                    c.add("role", u.get("role"));
                    staff.add(c);
                }
            }
            JsonObject contacts = new JsonObject();
            contacts.add("userList", staff);
            contacts.add("students", students);
            return s.envelope("", contacts);
        });
        s.route("POST", "/api/communications", r -> {
            Request.Part part = r.part("commData");
            if (part == null) throw new SchoolServer.Status(400, "commData is missing");
            JsonObject comm = s.gson.fromJson(part.text(), JsonObject.class);
            long sender = r.user.get("pk").getAsLong();
            JsonArray members = new JsonArray();
            members.add(sender);
            if (isStudent(r.user)) {
                for (JsonElement e : s.data.getAsJsonArray("users")) {
                    if (!isStudent(e.getAsJsonObject())) addMember(members, e.getAsJsonObject().get("pk"));
                }
            } else {
                for (String key : new String[]{"staffs", "students"}) {
                    if (comm.has(key)) comm.getAsJsonArray(key).forEach(pk -> addMember(members, pk));
                }
            }
            JsonObject message = CommunicationRoutes.newMessage(s, r, sender, comm.get("message"));
            JsonArray messages = new JsonArray();
            messages.add(message);
            JsonObject thread = new JsonObject();
            long pk = s.nextId();
            thread.addProperty("pk", pk);
            thread.add("subject", comm.get("subject"));
            thread.addProperty("school", false);
            thread.add("communication_type_pk", comm.get("communication_type_pk"));
            if (comm.has("subject_pk")) thread.add("subject_pk", comm.get("subject_pk"));
            thread.add("members", members);
            thread.add("messages", messages);
            synchronized (s.data) {
                s.data.getAsJsonArray("threads").add(thread);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("success", true);
            answer.addProperty("pk", pk);
            return s.envelope("Sent", answer);
        });
    }

    private static boolean isStudent(JsonObject user) {
        return "student".equalsIgnoreCase(user.get("role").getAsString());
    }

    private static void addMember(JsonArray members, JsonElement pk) {
        for (JsonElement m : members) {
            if (m.getAsLong() == pk.getAsLong()) return;
        }
        members.add(pk.getAsLong());
    }
}
