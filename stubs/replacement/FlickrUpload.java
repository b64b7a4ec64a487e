// Replacement for Flickr's OAuth sign-in and photo upload on this machine: the user grants every sign-in;
// keeps the photos it is sent with their titles and descriptions.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlickrUpload implements HttpHandler {

    /** The photos uploaded: each one's fields (title, description, ...), its "photo" as the bytes sent. */
    public static final List<Map<String, Object>> PHOTOS = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    private static final Map<String, String> sCallbacks = new HashMap<String, String>(); // request token -> callback
    private static final Map<String, String> sVerifiers = new HashMap<String, String>(); // request token -> verifier
    private static final Set<String> sAccessTokens = Collections.synchronizedSet(new HashSet<String>());

    public static void start() throws Exception {
        FlickrUpload flickr = new FlickrUpload();
        LocalServer.route("api.flickr.com", "/services/oauth/", flickr);
        LocalServer.route("www.flickr.com", "/services/oauth/", flickr);
        LocalServer.route("api.flickr.com", "/services/upload/", flickr);
        LocalServer.route("up.flickr.com", "/services/upload/", flickr);
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, Object> fields = Form.read(ex);
        String token = (String) fields.get("oauth_token");
        // No OAuth signature, consumer key, nonce or timestamp is checked anywhere here, where
        // Flickr answers 401 with oauth_problem=signature_invalid to a bad signature; a missing
        // oauth_callback is stored as null rather than refused.
        if (path.equals("/services/oauth/request_token")) {
            token = "request" + (sCallbacks.size() + 1);
            sCallbacks.put(token, (String) fields.get("oauth_callback"));
            reply(ex, 200, "oauth_callback_confirmed=true&oauth_token=" + token + "&oauth_token_secret=" + token + "secret");
        } else if (path.equals("/services/oauth/authorize") && sCallbacks.containsKey(token)) {
            // the sign-in page: the user grants, the page goes back to the app's callback with the verifier
            String verifier = "verifier" + (sVerifiers.size() + 1);
            sVerifiers.put(token, verifier);
            ex.getResponseHeaders().set("Location", sCallbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
            ex.sendResponseHeaders(302, -1);
            ex.close();
        } else if (path.equals("/services/oauth/access_token") && fields.get("oauth_verifier") != null
                && fields.get("oauth_verifier").equals(sVerifiers.get(token))) {
            sVerifiers.remove(token);
            String access = "access" + (sAccessTokens.size() + 1);
            sAccessTokens.add(access);
            reply(ex, 200, "fullname=" + URLEncoder.encode("A Traveller", "UTF-8") + "&oauth_token=" + access
                    + "&oauth_token_secret=" + access + "secret&user_nsid=1%40N00&username=traveller");
        } else if (path.equals("/services/upload/") && sAccessTokens.contains(token) && fields.get("photo") instanceof byte[]) {
            PHOTOS.add(fields);
            reply(ex, 200, "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"ok\">\n<photoid>" + PHOTOS.size() + "</photoid>\n</rsp>");
        } else if (path.equals("/services/upload/")) {
            reply(ex, 200, "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"fail\">\n<err code=\"98\" msg=\"Invalid auth token\" />\n</rsp>");
        } else {
            reply(ex, 401, "oauth_problem=token_rejected");
        }
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        LocalServer.reply(ex, code, body.startsWith("<") ? "text/xml" : "text/plain", body.getBytes("UTF-8"));
    }
}
