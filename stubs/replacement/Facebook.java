// Replacement for Facebook's Graph API on this machine: one user, who grants what the login dialog asks;
// keeps the posts (me/feed) and the photos (me/photos) it is sent.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook implements HttpHandler {

    /** The user's id, as "me" answers it. */
    public static final String USER_ID = "1";
    /** The posts written on the user's wall: each post's fields (message, description, link, ...). */
    public static final List<Map<String, Object>> FEED = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    /** The photos uploaded: each one's fields, its "picture" as the bytes sent. */
    public static final List<Map<String, Object>> PHOTOS = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    private static final Set<String> sGranted = Collections.synchronizedSet(new LinkedHashSet<String>());
    private static final Set<String> sTokens = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static void start() throws Exception {
        LocalServer.route("graph.facebook.com", "/", new Facebook());
    }

    /** The login dialog's part: the user grants the permissions of scope (comma-separated); returns a new access token. */
    public static String grant(String scope) {
        if (scope != null) {
            for (String permission : scope.split(",")) sGranted.add(permission);
        }
        String token = "token" + (sTokens.size() + 1);
        sTokens.add(token);
        return token;
    }

    public void handle(HttpExchange ex) throws IOException {
        Map<String, Object> fields = Form.read(ex);
        try {
            String answer;
            if (fields.containsKey("batch")) {
                JSONArray batch = new JSONArray((String) fields.get("batch"));
                JSONArray results = new JSONArray();
                for (int i = 0; i < batch.length(); i++) {
                    JSONObject entry = batch.getJSONObject(i);
                    String[] url = entry.getString("relative_url").split("\\?", 2);
                    Map<String, Object> params = new LinkedHashMap<String, Object>();
                    if (url.length > 1) {
                        for (String pair : url[1].split("&")) {
                            String[] kv = pair.split("=", 2);
                            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                        }
                    }
                    String body = answer(entry.getString("method"), url[0], params);
                    results.put(new JSONObject().put("code", body == null ? 400 : 200).put("body", body == null ? error() : body));
                }
                answer = results.toString();
            } else {
                answer = answer(ex.getRequestMethod(), ex.getRequestURI().getPath(), fields);
            }
            if (answer == null) LocalServer.reply(ex, 400, "application/json", error().getBytes("UTF-8"));
            else LocalServer.reply(ex, 200, "application/json", answer.getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The answer to one request, or null when its token was not granted or its path is unknown. */
    private String answer(String method, String path, Map<String, Object> params) throws JSONException {
        if (!sTokens.contains(params.get("access_token"))) return null;
        path = path.replaceFirst("^/?(v\\d+\\.\\d+/?)?", "");
        if (path.equals("me")) return new JSONObject().put("id", USER_ID).toString();
        if (path.equals("me/permissions")) {
            JSONArray data = new JSONArray();
            for (String permission : sGranted) data.put(new JSONObject().put("permission", permission).put("status", "granted"));
            return new JSONObject().put("data", data).toString();
        }
        if (method.equals("POST") && path.equals("me/feed")) {
            FEED.add(params);
            return new JSONObject().put("id", USER_ID + "_" + FEED.size()).toString();
        }
        if (method.equals("POST") && path.equals("me/photos")) {
            PHOTOS.add(params);
            return new JSONObject().put("id", String.valueOf(PHOTOS.size())).put("post_id", USER_ID + "_p" + PHOTOS.size()).toString();
        }
        return null;
    }

    private static String error() {
        return "{\"error\":{\"message\":\"Invalid OAuth access token or path.\",\"type\":\"OAuthException\",\"code\":190}}";
    }
}
