// Host of the replacements for the outside servers the app calls: one HTTP (port 80) and one HTTPS (port 443)
// server on this machine; the run's hosts file points the servers' names here, its trust store holds the certificate.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LocalServer {

    private static final Map<String, HttpHandler> ROUTES = new LinkedHashMap<String, HttpHandler>();
    private static HttpHandler sDispatch;

    /** Serves requests to host (and a path under prefix) with handler; starts the servers on first use. */
    public static synchronized void route(String host, String prefix, HttpHandler handler) throws Exception {
        ROUTES.put(host + prefix, handler);
        if (sDispatch != null && System.getProperties().get("replacement.dispatch") == sDispatch) return;
        if (sDispatch == null) sDispatch = new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String key = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "") + ex.getRequestURI().getPath();
                HttpHandler found = null;
                synchronized (LocalServer.class) {
                    for (Map.Entry<String, HttpHandler> e : ROUTES.entrySet()) {
                        if (key.startsWith(e.getKey())) found = e.getValue();
                    }
                }
                if (found == null) reply(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
                else found.handle(ex);
            }
        };
        // The servers outlive a Robolectric sandbox: each sandbox (its own class loader of this class)
        // takes them over from the JVM-wide properties and serves its own routes.
        HttpsServer https = (HttpsServer) System.getProperties().get("replacement.https");
        HttpServer http = (HttpServer) System.getProperties().get("replacement.http");
        if (http != null) {
            https.removeContext("/");
            http.removeContext("/");
        } else {
            String store = System.getProperty("javax.net.ssl.trustStore");
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new FileInputStream(store), password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            InetAddress here = InetAddress.getByName(host); // where the run's hosts file points the names
            https = HttpsServer.create(new InetSocketAddress(here, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.start();
            http = HttpServer.create(new InetSocketAddress(here, 80), 0);
            http.start();
            System.getProperties().put("replacement.https", https);
            System.getProperties().put("replacement.http", http);
        }
        https.createContext("/", sDispatch);
        http.createContext("/", sDispatch);
        System.getProperties().put("replacement.dispatch", sDispatch);
    }

    /** The query's parameters, decoded. */
    public static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return params;
        for (String pair : q.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return params;
    }

    public static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
