/*
 * Part of the school server stand-in: the downloads, newest first, paged by offset and limit. A row's
 * "file" (text, or the lines of a one-page PDF made here) is stored on the first call and answered as
 * the "attachment" JSON string (url, ctype, original_file_name, size).
 */
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class DownloadRoutes {

    static void register(SchoolServer s) {
        List<JsonObject> rows = new ArrayList<>();
        s.route("GET", "/api/downloads", r -> {
            int offset = r.queryInt("offset", 0), limit = r.queryInt("limit", 10);
            JsonArray page = new JsonArray();
            synchronized (s.data) {
                if (rows.isEmpty()) {
                    for (JsonElement e : s.data.getAsJsonArray("downloads")) rows.add(answer(s, e.getAsJsonObject()));
                    rows.sort(Comparator.comparingLong((JsonObject o) -> o.get("created_on").getAsLong()).reversed());
                }
                for (int i = Math.max(offset, 0); i < Math.min(offset + limit, rows.size()); i++) page.add(rows.get(i));
            }
            return s.envelope("", page);
        });
    }

    private static JsonObject answer(SchoolServer s, JsonObject seed) {
        JsonObject row = seed.deepCopy();
        JsonObject file = (JsonObject) row.remove("file");
        if (file != null) {
            String name = file.get("name").getAsString(), ctype = file.get("ctype").getAsString();
            byte[] bytes = file.has("pdf") ? pdf(file.getAsJsonArray("pdf"))
                    : file.get("text").getAsString().getBytes(StandardCharsets.UTF_8);
            JsonObject attachment = new JsonObject();
            attachment.addProperty("url", s.storeFile(name, ctype, bytes));
            attachment.addProperty("ctype", ctype);
            attachment.addProperty("original_file_name", name);
            attachment.addProperty("size", String.format("%.1f KB", bytes.length / 1024.0));
            row.addProperty("attachment", attachment.toString());
        }
        return row;
    }

    /** A one-page PDF: the first line as a heading over a rule, the others below (Helvetica). */
    static byte[] pdf(JsonArray lines) {
        StringBuilder text = new StringBuilder("0.1 0.3 0.7 rg 72 700 468 3 re f 0 g BT /F1 24 Tf 72 720 Td ");
        for (int i = 0; i < lines.size(); i++) {
            text.append(i == 0 ? "" : i == 1 ? "/F1 14 Tf 0 -60 Td " : "0 -24 Td ")
                    .append('(').append(lines.get(i).getAsString()).append(") Tj ");
        }
        String[] objects = {"/Type /Catalog /Pages 2 0 R", "/Type /Pages /Kids [3 0 R] /Count 1",
                "/Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >>",
                "/Length " + (text.length() + 2) + " >>\nstream\n" + text + "ET\nendstream",
                "/Type /Font /Subtype /Type1 /BaseFont /Helvetica"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n<< ").append(objects[i]).append(objects[i].contains("stream") ? "" : " >>").append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
