// Replacement for Google Places (nearby search, place photos and icons, autocomplete, place details) on this
// machine, answering from places.csv; the photos and icons are plain pictures made here.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Places implements HttpHandler {

    private static final String ICONS = "/mapfiles/place_api/icons/";

    private final List<String[]> mPlaces;

    public static void start() throws Exception {
        LocalServer.route("maps.googleapis.com", "/maps/api/place/", new Places());
        LocalServer.route("maps.gstatic.com", ICONS, Places::icon);
    }

    Places() throws IOException {
        mPlaces = DataFile.rows("places.csv");
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/maps/api/place/".length());
        // No key parameter is read here, unlike Google Places, which answers a request without a
        // valid key with status REQUEST_DENIED.
        Map<String, String> q = LocalServer.query(ex);
        try {
            if (path.equals("photo")) {
                photo(ex, q);
                return;
            }
            JSONObject answer;
            if (path.equals("nearbysearch/json")) answer = nearby(q);
            else if (path.equals("autocomplete/json")) answer = autocomplete(q.get("input"));
            else if (path.equals("details/json")) answer = details(q.containsKey("placeid") ? q.get("placeid") : q.get("place_id"));
            else answer = new JSONObject().put("status", "INVALID_REQUEST");
            LocalServer.reply(ex, 200, "application/json;charset=UTF-8", answer.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** location=lat,lng, radius in metres, types joined with '|' (none: every type); nearest first. */
    private JSONObject nearby(Map<String, String> q) throws JSONException {
        String[] at = q.get("location").split(",");
        final double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]);
        double radiusKm = Double.parseDouble(q.get("radius")) / 1000;
        List<String> types = new ArrayList<String>();
        for (String t : (q.containsKey("types") ? q.get("types") : "").split("\\|")) {
            if (!t.isEmpty()) types.add(t);
        }
        List<String[]> found = new ArrayList<String[]>();
        for (String[] p : mPlaces) {
            if (distance(p, lat, lng) <= radiusKm && (types.isEmpty() || !Collections.disjoint(types, Arrays.asList(p[4].split(","))))) {
                found.add(p);
            }
        }
        // Results are sorted by distance here, whereas Google Places ranks nearby results by
        // prominence unless rankby=distance is asked.
        Collections.sort(found, new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                return Double.compare(distance(a, lat, lng), distance(b, lat, lng));
            }
        });
        JSONArray results = new JSONArray();
        // Only the first 20 are given, and there is never a next_page_token, unlike Google Places,
        // which pages further results through that token.
        for (String[] p : found.subList(0, Math.min(20, found.size()))) {
            JSONObject place = place(p).put("id", p[0]).put("vicinity", p[6]);
            if (!p[7].isEmpty()) {
                place.put("photos", new JSONArray().put(new JSONObject().put("photo_reference", p[7])
                        .put("width", 800).put("height", 600).put("html_attributions", new JSONArray())));
            }
            results.put(place);
        }
        return new JSONObject().put("results", results).put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    /** The places whose name or vicinity holds the text typed. */
    private JSONObject autocomplete(String input) throws JSONException {
        JSONArray predictions = new JSONArray();
        for (String[] p : mPlaces) {
            String description = p[1] + ", " + p[6];
            // Any substring of name or vicinity matches and every match is returned, whereas
            // Google's autocomplete gives at most five predictions.
            if (description.toLowerCase().contains(input.toLowerCase())) {
                predictions.put(new JSONObject().put("description", description).put("place_id", p[0])
                        .put("types", new JSONArray(Arrays.asList(p[4].split(",")))));
            }
        }
        return new JSONObject().put("predictions", predictions).put("status", predictions.length() == 0 ? "ZERO_RESULTS" : "OK");
    }

    private JSONObject details(String placeId) throws JSONException {
        for (String[] p : mPlaces) {
            if (p[0].equals(placeId)) {
                return new JSONObject().put("result", place(p).put("formatted_address", p[6])).put("status", "OK");
            }
        }
        return new JSONObject().put("status", "NOT_FOUND");
    }

    private static JSONObject place(String[] p) throws JSONException {
        JSONObject place = new JSONObject().put("place_id", p[0]).put("name", p[1])
                .put("icon", "https://maps.gstatic.com" + ICONS + p[4].split(",")[0] + "-71.png")
                .put("types", new JSONArray(Arrays.asList(p[4].split(","))))
                .put("geometry", new JSONObject().put("location",
                        new JSONObject().put("lat", Double.parseDouble(p[2])).put("lng", Double.parseDouble(p[3]))));
        if (!p[5].isEmpty()) place.put("rating", Double.parseDouble(p[5]));
        return place;
    }

    /** photoreference of places.csv, maxwidth and maxheight: a JPEG that fits them (800x600 at most). */
    private void photo(HttpExchange ex, Map<String, String> q) throws IOException {
        for (String[] p : mPlaces) {
            if (!p[7].isEmpty() && p[7].equals(q.get("photoreference"))) {
                // With neither maxwidth nor maxheight, this gives the full 800x600 picture, where
                // Google Places Photo refuses the request; the JPEG is sent directly with 200
                // rather than through a redirect.
                double scale = Math.min(1, Math.min(size(q.get("maxwidth")) / 800.0, size(q.get("maxheight")) / 600.0));
                LocalServer.reply(ex, 200, "image/jpeg", DataFile.picture((int) (800 * scale), (int) (600 * scale), p[0].hashCode()));
                return;
            }
        }
        LocalServer.reply(ex, 400, "text/plain", "invalid photo reference".getBytes("UTF-8"));
    }

    /** ICONS + type + "-71.png": a PNG of 71 px in the type's colour. */
    private static void icon(HttpExchange ex) throws IOException {
        String type = ex.getRequestURI().getPath().substring(ICONS.length()).replace("-71.png", "");
        LocalServer.reply(ex, 200, "image/png", DataFile.picture(71, 71, type.hashCode(), "png"));
    }

    private static int size(String value) {
        return value == null ? 1600 : Integer.parseInt(value);
    }

    private static double distance(String[] p, double lat, double lng) {
        return DataFile.km(lat, lng, Double.parseDouble(p[2]), Double.parseDouble(p[3]));
    }
}
