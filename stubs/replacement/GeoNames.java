// Replacement for GeoNames' findNearbyWikipediaJSON on this machine: the pages of wikipedia.csv near the point asked.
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

public class GeoNames implements HttpHandler {

    private final List<String[]> mPages;

    public static void start() throws Exception {
        LocalServer.route("api.geonames.org", "/findNearbyWikipediaJSON", new GeoNames());
    }

    GeoNames() throws IOException {
        mPages = DataFile.rows("wikipedia.csv");
    }

    /** lat, lng, radius (km), maxRows and lang as GeoNames takes them; nearest first. */
    public void handle(HttpExchange ex) throws IOException {
        // The username parameter is ignored here, unlike GeoNames, which answers a request without
        // a valid username with an error status instead of results.
        Map<String, String> q = LocalServer.query(ex);
        final double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
        double radius = q.containsKey("radius") ? Double.parseDouble(q.get("radius")) : 10;
        int maxRows = q.containsKey("maxRows") ? Integer.parseInt(q.get("maxRows")) : 5;
        String lang = q.containsKey("lang") ? q.get("lang") : "en";
        List<String[]> found = new ArrayList<String[]>();
        for (String[] p : mPages) {
            if (p[3].equals(lang) && distance(p, lat, lng) <= radius) found.add(p);
        }
        Collections.sort(found, new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                return Double.compare(distance(a, lat, lng), distance(b, lat, lng));
            }
        });
        JSONArray geonames = new JSONArray();
        try {
            for (String[] p : found.subList(0, Math.min(maxRows, found.size()))) {
                geonames.put(new JSONObject().put("lat", Double.parseDouble(p[0])).put("lng", Double.parseDouble(p[1]))
                        .put("elevation", Integer.parseInt(p[2])).put("lang", p[3]).put("title", p[4])
                        .put("wikipediaUrl", p[5]).put("summary", p[6])
                        .put("distance", String.valueOf(Math.round(distance(p, lat, lng) * 10000) / 10000.0)));
            }
            LocalServer.reply(ex, 200, "application/json;charset=UTF-8",
                    new JSONObject().put("geonames", geonames).toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static double distance(String[] p, double lat, double lng) {
        return DataFile.km(lat, lng, Double.parseDouble(p[0]), Double.parseDouble(p[1]));
    }
}
