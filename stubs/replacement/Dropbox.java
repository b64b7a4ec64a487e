// Replacement for Dropbox's content server (api-content.dropbox.com) on this machine: keeps each uploaded file.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Dropbox implements HttpHandler {

    private static final String PUT = "/1/files_put/";

    /** The uploaded files, by their path in the account (e.g. "/Rome_xml_backup.zip"). */
    public static final Map<String, byte[]> FILES = new ConcurrentHashMap<String, byte[]>();

    public static void start() throws Exception {
        LocalServer.route("api-content.dropbox.com", PUT, new Dropbox());
    }

    /** files_put/<root>/<path> (the app always overwrites): stores the body under the path, answers its metadata. */
    public void handle(HttpExchange ex) throws IOException {
        String rest = ex.getRequestURI().getPath().substring(PUT.length());
        String root = rest.substring(0, rest.indexOf('/'));
        String path = rest.substring(root.length());
        byte[] body = LocalServer.body(ex);
        FILES.put(path, body);
        String json = "{\"size\":\"" + body.length + " bytes\",\"bytes\":" + body.length + ",\"rev\":\""
                + Long.toHexString(System.nanoTime()) + "\",\"thumb_exists\":false,\"path\":\"" + path.replace("\"", "\\\"")
                + "\",\"is_dir\":false,\"icon\":\"page_white\",\"root\":\"" + root + "\",\"mime_type\":\"application/octet-stream\"}";
        LocalServer.reply(ex, 200, "application/json", json.getBytes("UTF-8"));
    }
}
