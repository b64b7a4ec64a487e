// Reads what a client posts to the replacements: the query, and a form body (URL-encoded, gzipped or multipart).
package replacement;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class Form {

    /** The query's and the body's fields: a String each, or the bytes of a multipart file. */
    public static Map<String, Object> read(HttpExchange ex) throws IOException {
        Map<String, Object> fields = new LinkedHashMap<String, Object>(LocalServer.query(ex));
        byte[] body = LocalServer.body(ex);
        if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            body = out.toByteArray();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            readMultipart(body, ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes("ISO-8859-1"), fields);
        } else if (body.length > 0) {
            for (String pair : new String(body, "ISO-8859-1").split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return fields;
    }

    /** The OAuth parameters of the request's Authorization header. */
    public static Map<String, String> oauth(HttpExchange ex) throws IOException {
        return oauth(ex, "Authorization");
    }

    /** The OAuth parameters of the request's header of that name. */
    public static Map<String, String> oauth(HttpExchange ex, String name) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        String header = ex.getRequestHeaders().getFirst(name);
        if (header == null || !header.startsWith("OAuth ")) return params;
        for (String pair : header.substring(6).split(",")) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2) params.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), "UTF-8"));
        }
        return params;
    }

    private static void readMultipart(byte[] body, byte[] boundary, Map<String, Object> fields) throws IOException {
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length + 2; // past the boundary and its line end
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
            int next = indexOf(body, boundary, start);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, "UTF-8");
            byte[] value = Arrays.copyOfRange(body, headersEnd + 4, next - 2); // less the line end before the boundary
            String name = attribute(headers, "name");
            if (name != null) {
                fields.put(name, attribute(headers, "filename") != null ? value : new String(value, "UTF-8"));
            }
            at = next;
        }
    }

    private static String attribute(String headers, String name) {
        int i = headers.indexOf(" " + name + "=\"");
        if (i < 0) i = headers.indexOf(";" + name + "=\"");
        if (i < 0) return null;
        int from = i + name.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
