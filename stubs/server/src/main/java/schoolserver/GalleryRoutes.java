/*
 * Part of the school server stand-in: the video albums (in the data file's order, optionally of
 * one category, paged by offset and limit) and the videos of one album.
 */
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class GalleryRoutes {

    static void register(SchoolServer s) {
        s.route("GET", "/api/video-albums", r -> {
            String category = r.query("category_pk");
            int offset = r.queryInt("offset", 0), limit = r.queryInt("limit", 20);
            JsonArray page = new JsonArray();
            int index = 0;
            for (JsonElement e : s.data.getAsJsonArray("video_albums")) {
                JsonObject album = e.getAsJsonObject();
                if (category != null && album.get("category_pk").getAsLong() != Long.parseLong(category)) continue;
                if (index++ < offset || page.size() >= limit) continue;
                JsonArray videos = album.getAsJsonArray("videos");
                JsonObject row = new JsonObject();
                row.add("pk", album.get("pk"));
                row.add("title", album.get("title"));
                row.add("id", videos.size() > 0 ? videos.get(0).getAsJsonObject().get("id") : null);
                row.addProperty("count", videos.size());
                row.add("date", album.get("date"));
                page.add(row);
            }
            return s.envelope("", page);
        });
        s.route("GET", "/api/video-albums/(\\d+)/videos", r -> {
            for (JsonElement e : s.data.getAsJsonArray("video_albums")) {
                JsonObject album = e.getAsJsonObject();
                if (album.get("pk").getAsString().equals(r.path(1))) return album.get("videos");
            }
            throw new SchoolServer.Status(404, "No such album");
        });
    }
}
