// Replacement for Flickr's REST API (photo search by place, photo location) and its photo hosts on this machine,
// answering from flickr.csv; the photos are plain pictures made here in the size asked for.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Flickr implements HttpHandler {

    private final List<String[]> mPhotos;

    public static void start() throws Exception {
        Flickr flickr = new Flickr();
        LocalServer.route("api.flickr.com", "/services/rest", flickr);
        for (int farm = 1; farm <= 9; farm++) {
            LocalServer.route("farm" + farm + ".staticflickr.com", "/", flickr.new PhotoHost());
        }
    }

    Flickr() throws IOException {
        mPhotos = DataFile.rows("flickr.csv");
    }

    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = LocalServer.query(ex);
        try {
            JSONObject answer;
            if ("flickr.photos.search".equals(q.get("method"))) answer = search(q);
            else if ("flickr.photos.geo.getLocation".equals(q.get("method"))) answer = location(q.get("photo_id"));
            else answer = new JSONObject().put("stat", "fail").put("code", 112).put("message", "Method \"" + q.get("method") + "\" not found");
            // Always answers plain JSON, whatever the format parameter asks, whereas Flickr
            // answers XML by default and wraps JSON in jsonFlickrApi(...) unless nojsoncallback=1.
            LocalServer.reply(ex, 200, "application/json", answer.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** lat, lon, radius (km unless radius_units says mi) and per_page; nearest first. */
    private JSONObject search(Map<String, String> q) throws JSONException {
        final double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
        double radius = q.containsKey("radius") ? Double.parseDouble(q.get("radius")) : 5;
        if ("mi".equals(q.get("radius_units"))) radius *= 1.609344;
        int perPage = q.containsKey("per_page") ? Integer.parseInt(q.get("per_page")) : 100;
        List<String[]> found = new ArrayList<String[]>();
        for (String[] p : mPhotos) {
            if (distance(p, lat, lon) <= radius) found.add(p);
        }
        Collections.sort(found, new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                return Double.compare(distance(a, lat, lon), distance(b, lat, lon));
            }
        });
        JSONArray photo = new JSONArray();
        // The page parameter is ignored, and neither per_page nor radius is capped at Flickr's
        // limits of 500 and 32 km, so every match up to per_page comes back as page 1.
        for (String[] p : found.subList(0, Math.min(perPage, found.size()))) {
            photo.put(new JSONObject().put("id", p[0]).put("owner", p[1]).put("secret", p[2]).put("server", p[3])
                    .put("farm", Integer.parseInt(p[4])).put("title", p[5]).put("ispublic", 1));
        }
        return new JSONObject().put("photos", new JSONObject().put("page", 1).put("pages", 1).put("perpage", perPage)
                .put("total", String.valueOf(found.size())).put("photo", photo)).put("stat", "ok");
    }

    private JSONObject location(String id) throws JSONException {
        for (String[] p : mPhotos) {
            if (p[0].equals(id)) {
                return new JSONObject().put("photo", new JSONObject().put("id", id).put("location",
                        new JSONObject().put("latitude", p[6]).put("longitude", p[7]).put("accuracy", "16")))
                        .put("stat", "ok");
            }
        }
        return new JSONObject().put("stat", "fail").put("code", 1).put("message", "Photo not found");
    }

    private static double distance(String[] p, double lat, double lon) {
        return DataFile.km(lat, lon, Double.parseDouble(p[6]), Double.parseDouble(p[7]));
    }

    /** /server/id_secret_size.jpg of a photo of flickr.csv: a JPEG of that size (s: 75 px square, else 500 px wide). */
    class PhotoHost implements HttpHandler {
        public void handle(HttpExchange ex) throws IOException {
            String[] path = ex.getRequestURI().getPath().split("/");
            for (String[] p : mPhotos) {
                String name = p[0] + "_" + p[2] + "_";
                // A size suffix after the secret is required, so the suffixless id_secret.jpg that
                // Flickr serves at 500 px gives 404 here; every suffix but s gets 500 by 375.
                if (path.length == 3 && path[1].equals(p[3]) && path[2].startsWith(name) && path[2].endsWith(".jpg")) {
                    boolean square = path[2].equals(name + "s.jpg");
                    LocalServer.reply(ex, 200, "image/jpeg", DataFile.picture(square ? 75 : 500, square ? 75 : 375, p[0].hashCode()));
                    return;
                }
            }
            LocalServer.reply(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
        }
    }
}
