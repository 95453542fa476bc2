/*
 * Native HTTP for the page, without the WebView's CORS and mixed-content limits: fetch serves the
 * /__fhta_proxy path of ShellWebViewClient and fetchJson serves AndroidApp.http. Requests go out
 * through HttpURLConnection with the page's method, headers (Authorization and Cookie are never
 * forwarded), body and user agent. Hosts that resolve to a private, loopback or link-local address
 * are refused unless allowPrivate (config httpProxyPrivate) is set.
 */
package app.bridge;

import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpProxy {
    public static final Map<String, String> corsHeaders = new LinkedHashMap<>();

    static {
        corsHeaders.put("Access-Control-Allow-Origin", "*");
        corsHeaders.put("Access-Control-Allow-Methods", "GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS");
        corsHeaders.put("Access-Control-Allow-Headers", "*");
        corsHeaders.put("Access-Control-Expose-Headers", "*");
    }

    public static WebResourceResponse errorResponse(String message, int status) {
        String reason = status == 400 ? "Bad Request" : status == 403 ? "Forbidden" : status == 502 ? "Bad Gateway" : "Error";
        return new WebResourceResponse("text/plain", "utf-8", status, reason, new LinkedHashMap<>(corsHeaders),
                new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)));
    }

    public static WebResponse fetch(String url, String method, Map<String, String> headers, byte[] body, String userAgent, int timeoutMs, boolean allowPrivate) throws IOException {
        URL target = new URL(url);
        if (!allowPrivate) {
            for (InetAddress address : InetAddress.getAllByName(target.getHost())) {
                if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress()
                        || (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc)) {
                    throw new IOException("private address refused: " + target.getHost());
                }
            }
        }
        HttpURLConnection conn = (HttpURLConnection) target.openConnection();
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setRequestMethod(method != null ? method.toUpperCase(Locale.ROOT) : "GET");
        if (headers != null) {
            TextTransformer blocked = new TextTransformer(3);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getKey() != null && !(Boolean) blocked.invoke(header.getKey())) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
        }
        if (userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        if (body != null && body.length > 0) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        int status = conn.getResponseCode();
        LinkedHashMap<String, String> responseHeaders = new LinkedHashMap<>();
        // The body is handed on already de-chunked and may be rewritten (HLS playlists), so the
        // length and transfer headers are not passed on; the proxy's own CORS headers replace the
        // target's.
        for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
            String name = header.getKey() != null ? header.getKey().toLowerCase(Locale.ROOT) : null;
            if (name != null && !name.startsWith("access-control-") && !name.equals("content-length") && !name.equals("transfer-encoding")) {
                responseHeaders.put(header.getKey(), TextUtils.join(", ", header.getValue()));
            }
        }
        responseHeaders.putAll(corsHeaders);
        // "text/html; charset=ISO-8859-1" gives mime text/html and encoding ISO-8859-1.
        String mime = "application/octet-stream";
        String encoding = null;
        String contentType = conn.getContentType();
        if (contentType != null && !contentType.trim().isEmpty()) {
            String[] parts = contentType.split(";");
            mime = parts[0].trim().toLowerCase(Locale.ROOT);
            for (int i = 1; i < parts.length; i++) {
                String part = parts[i].trim();
                if (part.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                    encoding = part.substring(8).replace("\"", "").trim();
                }
            }
        }
        InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (stream == null) {
            stream = new ByteArrayInputStream(new byte[0]);
        }
        String reason = conn.getResponseMessage();
        return new WebResponse(status, reason != null ? reason : "", responseHeaders, mime, encoding, stream);
    }

    /**
     * optionsJson is {method, headers, body}, all optional; the answer is {ok, status, headers,
     * body} with the body as text.
     */
    public static JSONObject fetchJson(String url, String optionsJson, boolean allowPrivate) throws IOException, JSONException {
        JSONObject options = optionsJson == null || optionsJson.trim().isEmpty() ? new JSONObject() : new JSONObject(optionsJson);
        Map<String, String> headers = new LinkedHashMap<>();
        JSONObject headerJson = options.optJSONObject("headers");
        if (headerJson != null) {
            for (Iterator<String> keys = headerJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                headers.put(key, headerJson.optString(key));
            }
        }
        byte[] body = options.isNull("body") ? null : options.optString("body").getBytes(StandardCharsets.UTF_8);
        WebResponse response = fetch(url, options.optString("method", "GET"), headers, body, null, 20000, allowPrivate);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = response.stream) {
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                bytes.write(buffer, 0, read);
            }
        }
        Charset charset = StandardCharsets.UTF_8;
        try {
            if (response.encoding != null) charset = Charset.forName(response.encoding);
        } catch (RuntimeException ignored) {
            // An unknown charset name falls back to UTF-8.
        }
        return new JSONObject()
                .put("ok", response.statusCode >= 200 && response.statusCode < 300)
                .put("status", response.statusCode)
                .put("headers", new JSONObject(response.headers))
                .put("body", new String(bytes.toByteArray(), charset));
    }
}
