// Replacement for Twitter's API (OAuth sign-in, statuses/update) and TwitPic's upload on this machine:
// the user grants every sign-in; keeps the tweets and the pictures it is sent.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Twitter implements HttpHandler {

    /** The tweets posted, in order. */
    public static final List<String> TWEETS = Collections.synchronizedList(new ArrayList<String>());
    /** The pictures uploaded to TwitPic: each one's fields, its "media" as the bytes sent. */
    public static final List<Map<String, Object>> TWITPIC = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    private static final Map<String, String> sCallbacks = new HashMap<String, String>(); // request token -> callback
    private static final Map<String, String> sVerifiers = new HashMap<String, String>(); // request token -> verifier
    private static final Set<String> sAccessTokens = Collections.synchronizedSet(new HashSet<String>());

    public static void start() throws Exception {
        Twitter twitter = new Twitter();
        LocalServer.route("api.twitter.com", "/", twitter);
        LocalServer.route("twitpic.com", "/api/2/upload.json", twitter);
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, Object> fields = Form.read(ex);
        // OAuth signatures and consumer keys are never checked here, unlike Twitter, which rejects
        // a request whose signature does not verify.
        Map<String, String> oauth = Form.oauth(ex);
        if (path.equals("/oauth/request_token")) {
            String token = "request" + (sCallbacks.size() + 1);
            sCallbacks.put(token, oauth.containsKey("oauth_callback") ? oauth.get("oauth_callback") : (String) fields.get("oauth_callback"));
            reply(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + token + "secret&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authorize") || path.equals("/oauth/authenticate")) {
            // the sign-in page: the user grants, the page goes back to the app's callback with the verifier
            String token = (String) fields.get("oauth_token");
            if (!sCallbacks.containsKey(token)) {
                reply(ex, 401, "unknown request token");
                return;
            }
            // No sign-in page is shown: the grant is immediate and the browser is redirected
            // straight to the callback, whereas Twitter first asks the user to sign in and
            // approve.
            String verifier = "verifier" + (sVerifiers.size() + 1);
            sVerifiers.put(token, verifier);
            ex.getResponseHeaders().set("Location", sCallbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
            ex.sendResponseHeaders(302, -1);
            ex.close();
        } else if (path.equals("/oauth/access_token")) {
            String token = oauth.get("oauth_token");
            String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : (String) fields.get("oauth_verifier");
            if (verifier == null || !verifier.equals(sVerifiers.get(token))) {
                reply(ex, 401, "invalid verifier");
                return;
            }
            sVerifiers.remove(token);
            String access = "1-access" + (sAccessTokens.size() + 1);
            sAccessTokens.add(access);
            reply(ex, 200, "oauth_token=" + access + "&oauth_token_secret=" + access + "secret&user_id=1&screen_name=traveller");
        } else if (path.equals("/1.1/statuses/update.json") && sAccessTokens.contains(oauth.get("oauth_token"))) {
            // A repeated status is accepted here, while Twitter rejects a duplicate of a recent
            // tweet.
            TWEETS.add((String) fields.get("status"));
            try {
                String created = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(new Date());
                JSONObject user = new JSONObject().put("id", 1).put("screen_name", "traveller").put("created_at", created);
                reply(ex, 200, new JSONObject().put("id", TWEETS.size()).put("text", fields.get("status"))
                        .put("created_at", created).put("user", user).toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else if (path.equals("/api/2/upload.json") && fields.get("media") instanceof byte[]
                && sAccessTokens.contains(Form.oauth(ex, "X-Verify-Credentials-Authorization").get("oauth_token"))) {
            TWITPIC.add(fields);
            reply(ex, 200, "{\"id\":\"" + TWITPIC.size() + "\",\"url\":\"http://twitpic.com/" + TWITPIC.size() + "\"}");
        } else {
            // Unknown paths also get 401 here, where Twitter answers 404.
            reply(ex, 401, "{\"errors\":[{\"message\":\"Could not authenticate you\",\"code\":32}]}");
        }
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        LocalServer.reply(ex, code, body.startsWith("{") ? "application/json" : "text/plain", body.getBytes("UTF-8"));
    }
}
