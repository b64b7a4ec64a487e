// Replacement for the Google Elevation API on this machine: answers the altitude of the nearest point of elevation.csv.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Elevation implements HttpHandler {

    private final List<double[]> mPoints = new ArrayList<double[]>();

    public static void start() throws Exception {
        LocalServer.route("maps.googleapis.com", "/maps/api/elevation/", new Elevation());
    }

    Elevation() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(Elevation.class.getResourceAsStream("elevation.csv"), "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            String[] f = line.split(",");
            mPoints.add(new double[] {Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2])});
        }
        in.close();
    }

    public void handle(HttpExchange ex) throws IOException {
        // Reads a single lat,lng pair, unlike the Elevation API, which takes several joined by '|'
        // and answers one result each; the elevation given is the nearest listed point's, not an
        // interpolated one.
        String[] at = LocalServer.query(ex).get("locations").split(",");
        double lat = Double.parseDouble(at[0]), lon = Double.parseDouble(at[1]);
        double[] best = null;
        for (double[] p : mPoints) {
            if (best == null || distance(p, lat, lon) < distance(best, lat, lon)) best = p;
        }
        String json = "{\"results\":[{\"elevation\":" + best[2] + ",\"location\":{\"lat\":" + lat + ",\"lng\":" + lon
                + "},\"resolution\":1000.0}],\"status\":\"OK\"}";
        LocalServer.reply(ex, 200, "application/json", json.getBytes("UTF-8"));
    }

    private static double distance(double[] p, double lat, double lon) {
        return Math.hypot(p[0] - lat, (p[1] - lon) * Math.cos(Math.toRadians(lat)));
    }
}
