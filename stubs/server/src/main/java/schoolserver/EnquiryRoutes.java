/*
 * Part of the school server stand-in: the station look-up of the enquiry form and the enquiries
 * it submits.
 */
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

public class EnquiryRoutes {

    static void register(SchoolServer s) {
        s.route("GET", "/api/stations", r -> {
            String q = r.query("q") == null ? "" : r.query("q").toLowerCase(Locale.ROOT);
            JsonArray found = new JsonArray();
            synchronized (s.data) {
                for (JsonElement e : s.data.getAsJsonArray("stations")) {
                    if (e.getAsJsonObject().get("station").getAsString().toLowerCase(Locale.ROOT).contains(q)) {
                        found.add(e);
                    }
                }
            }
            return s.envelope("", found);
        });
        s.route("POST", "/api/enquiries", r -> {
            JsonObject enquiry = r.jsonBody();
            enquiry.addProperty("pk", s.nextId());
            synchronized (s.data) {
                if (!s.data.has("enquiries")) s.data.add("enquiries", new JsonArray());
                s.data.getAsJsonArray("enquiries").add(enquiry);
            }
            return s.envelope("Enquiry submitted", enquiry);
        });
    }
}
