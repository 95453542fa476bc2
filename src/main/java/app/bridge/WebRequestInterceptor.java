/*
 * Answers WebView requests for the app's asset host from bundled or downloaded files, adding path
 * fallbacks, MIME types, headers and optional HTML rewriting. interceptRequest turns the URL path
 * into candidate asset paths and hands each one to loadAsset. loadAsset first tries a downloaded
 * bundle of kind "files" from RollupManager; otherwise it reads through the AssetCache, decodes
 * files that carry a header marker and caches small decoded ones. HTML responses may get the
 * injected script placed after the head or html tag, and their links rewritten when httpProxy is
 * on. Returning null leaves a request to the WebView's own loading.
 */
package app.bridge;

import android.content.Context;
import android.net.Uri;
import android.util.LruCache;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import app.assets.AssetCache;
import app.shell.ShellUtils;
import com.garvora.shell.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.NoSuchPaddingException;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Result;
import kotlin.collections.MapsKt;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class WebRequestInterceptor {
    public final MainActivity activity;
    public final Lazy<String> configScript;
    /**
     * The getValue() string is embedded in a script tag in HTML responses.
     */
    public final Lazy<String> injectedScript;
    public final Lazy<String> userScript;
    public final Lazy lruCacheFactory;
    /**
     * loadAsset reads this through getValue() and casts it to AssetCache, which supplies the byte cache,
     * the asset source and the key.
     */
    public final Lazy assetCacheProvider;
    public boolean bridgeScriptAtDocumentStart;
    public boolean userScriptAtDocumentStart;
    public boolean configScriptAtDocumentStart;

    public WebRequestInterceptor(MainActivity activity) {
        this.activity = activity;
        ProviderFactory configScriptFactory = new ProviderFactory(this, 0);
        this.configScript = LazyKt.lazy(configScriptFactory);
        ProviderFactory scriptFactory = new ProviderFactory(this, 1);
        this.injectedScript = LazyKt.lazy(scriptFactory);
        ProviderFactory userScriptFactory = new ProviderFactory(this, 2);
        this.userScript = LazyKt.lazy(userScriptFactory);
        LruCacheFactory lruFactory = new LruCacheFactory(2);
        this.lruCacheFactory = LazyKt.lazy(lruFactory);
        ProviderFactory providerFactory = new ProviderFactory(this, 3);
        this.assetCacheProvider = LazyKt.lazy(providerFactory);
    }

    public static String mimeTypeFor(String path) {
        // Locale.ROOT keeps the lowercasing independent of the device language, so upper-case keys
        // such as "HTML" still match their cases.
        Locale locale = Locale.ROOT;
        String extension = StringsKt.substringAfterLast(path, '.', "").toLowerCase(locale);
        // Known web types are mapped directly, so for them the result never depends on the
        // platform MimeTypeMap table.
        switch (extension) {
            case "htm": case "html": return "text/html";
            case "css": return "text/css";
            case "js": case "mjs": case "cjs": return "text/javascript";
            case "json": case "map": return "application/json";
            case "webmanifest": return "application/manifest+json";
            case "xml": return "application/xml";
            case "txt": return "text/plain";
            case "py": return "text/x-python";
            case "svg": return "image/svg+xml";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "ttf": return "font/ttf";
            case "otf": return "font/otf";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "wav": return "audio/wav";
            case "mp4": return "video/mp4";
            case "webm": return "video/webm";
            case "wasm": return "application/wasm";
            default:
                // Any other key is looked up in the platform table, and anything still unknown is
                // served as generic application/octet-stream.
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mime == null) mime = "application/octet-stream";
                return mime;
        }
    }

    public final WebResourceResponse notFoundResponse() {
        Object[] bgArgs = new Object[1];
        MainActivity activity = this.activity;
        // Masking with 16777215 (0xFFFFFF) drops the alpha byte so the six-digit hex format fits;
        // an opaque 0xFF1E1E1E becomes "#1E1E1E".
        bgArgs[0] = Integer.valueOf(activity.backgroundColor() & 16777215);
        String bgColor = String.format("#%06X", Arrays.copyOf(bgArgs, 1));
        // Dark text goes on a light background and light text on a dark one, as judged by
        // ShellUtils.isLightColor.
        String textColor = ShellUtils.isLightColor(activity, activity.backgroundColor()) ? "#1F2937" : "#E5E7EB";
        
        Object[] accentArgs = new Object[1];
        accentArgs[0] = Integer.valueOf(activity.getConfig().accentColor() & 16777215);
        String accentColor = String.format("#%06X", Arrays.copyOf(accentArgs, 1));
        // The OK button links to the configured entry page on the asset host, so the user lands
        // back inside the app.
        String targetUrl = "https://appassets.androidplatform.net/" + activity.getConfig().getStartPath();

        String html = "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>404</title><style>"
                + "body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;background:" + bgColor + ";color:" + textColor + ";font-family:system-ui,sans-serif;text-align:center}"
                + ".c{padding:32px;max-width:320px}.i{font-size:56px}h1{font-size:20px;margin:8px 0}"
                + "p{opacity:.7;font-size:14px;margin:0 0 24px}a{display:inline-block;background:" + accentColor + ";color:#fff;border-radius:24px;padding:12px 32px;text-decoration:none;font-weight:600}"
                + "</style></head><body><div class=\"c\"><div class=\"i\">&#128269;</div><h1>Page not found</h1><p>This page isn't part of the app.</p><a href=\"" + targetUrl + "\">OK</a></div></body></html>";
        
        Map headers = MapsKt.mapOf(new Pair("Access-Control-Allow-Origin", "*"));
        byte[] bytes = html.getBytes(Charsets.UTF_8);
        InputStream stream = new ByteArrayInputStream(bytes);
        // Status 404 lets the page's scripts and the WebView see the miss, while the user still
        // gets a styled page.
        return new WebResourceResponse("text/html", "utf-8", 404, "Not Found", headers, stream);
    }

    /**
     * Returns a stream over the asset, or null when it is missing or cannot be opened;
     * interceptRequest treats null as not found and tries its next candidate.
     */
    public final InputStream loadAsset(String path) throws IllegalAccessException, InvocationTargetException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] keyBytes;
        if (StringsKt.startsWith(path, "www/", false)) {
            RollupManager manager = RollupManager.INSTANCE;
            MainActivity activity = this.activity;
            UpdateManifest current = manager.getCurrent(activity);
            // When RollupManager reports a current revision of kind "files", the asset comes from
            // that downloaded bundle instead of the packaged files.
            if (current != null && "files".equals(current.kind)) {
                try {
                    String assetPath = StringsKt.removePrefix(path, "www/");
                    JSONObject config = activity.getConfig().getUpdateConfig();
                    String packageName = activity.getPackageName();
                    
                    // The bundle key is derived from the k1 and k2 strings of the rollup config
                    // plus the package name; without a rollup config, openAsset receives a null
                    // key.
                    if (config != null) {
                        String k1 = config.optString("k1");
                        String k2 = config.optString("k2");
                        keyBytes = WebUtilsKt.contentKey(k1, k2, packageName);
                    } else {
                        keyBytes = null;
                    }
                    return manager.openAsset(activity, assetPath, keyBytes);
                } catch (Throwable ignored) {
                    return null;
                }
            }
        }
        AssetCache cache = (AssetCache) this.assetCacheProvider.getValue();
        LruCache cacheMap = cache.cache;
        // The byte cache is keyed by the full asset path; a hit returns a fresh
        // ByteArrayInputStream, so each response reads the shared array from its own position.
        byte[] cachedBytes = (byte[]) cacheMap.get(path);
        InputStream stream = null;
        if (cachedBytes != null) {
            return new ByteArrayInputStream(cachedBytes);
        }
        try {
            InputStream rawStream = cache.source.open(path);
            try {
                byte[] header = new byte[5];
                // Up to 5 bytes are read to test for the marker. A shorter file yields fewer, and
                // only those are pushed back, so every branch below reads the file from its first
                // byte.
                int bytesRead = WebUtilsKt.readFully(rawStream, header, 5);
                PushbackInputStream pushbackStream = new PushbackInputStream(rawStream, 5);
                pushbackStream.unread(header, 0, bytesRead);
                // Files without the marker are returned as they are and are never cached.
                if (!WebUtilsKt.hasMagicHeader(bytesRead, header)) {
                    return pushbackStream;
                }
                byte[] key = cache.key;
                // A marked file cannot be read without a key, so its stream is closed and null is
                // returned.
                if (key == null) {
                    pushbackStream.close();
                    return stream;
                }
                
                Object available;
                // available() estimates the remaining bytes, pushed-back ones included; if it
                // throws, Integer.MAX_VALUE is used, which keeps the file out of the cache.
                try { available = pushbackStream.available(); } catch (Throwable thrown) { available = new Result.Failure(thrown); }
                if (available instanceof Result.Failure) { available = Integer.MAX_VALUE; }
                int fileSize = ((Number)available).intValue();
                
                // 262144 bytes is 256 KiB. A file reporting 100000 bytes is decoded fully and
                // cached; one reporting 300000 is decoded while streaming and never cached.
                boolean canCache = fileSize <= 262144;
                InputStream protectedStream = WebUtilsKt.openProtectedStream(pushbackStream, key);
                
                if (!canCache) {
                    return protectedStream;
                }
                
                byte[] allBytes;
                try {
                    allBytes = WebUtilsKt.readAllBytes(protectedStream);
                } catch (Throwable thrown) {
                    ShellUtils.closeFinally(protectedStream, thrown);
                    throw thrown;
                }
                
                protectedStream.close();
                // Only the decoded bytes of small marked files enter the cache, so a later hit
                // skips both the marker check and the decoding.
                cacheMap.put(path, allBytes);
                stream = new ByteArrayInputStream(allBytes);
            } catch (IOException e) {
                try {
                    rawStream.close();
                } catch (Throwable ignored) {
                }
            }
        } catch (IOException e) {
            // Ignore
        }
        return stream;
    }

    /**
     * Resolves one request to a response, or to null so the WebView loads it itself; any
     * throwable, checked or not, is rethrown unchanged.
     */
    public final WebResourceResponse interceptRequest(Uri uri) {
        try {
            String path = uri.getPath();
            // Requests for other hosts and for the /__fhta_proxy path are not handled here.
            if (!"appassets.androidplatform.net".equals(uri.getHost()) || "/__fhta_proxy".equals(path)) {
                return null;
            }
            
            MainActivity activity = this.activity;
            // The retry path asks RollupManager to check for an update, ignoring failures, then
            // shows either the maintenance page or a redirect to the start URL; no-store keeps an
            // earlier answer from being reused.
            if ("/__fhta_retry".equals(path)) {
                RollupManager manager = RollupManager.INSTANCE;
                JSONObject config = activity.getConfig().getUpdateConfig();
                if (config != null) {
                    try {
                        Context applicationContext = activity.getApplicationContext();
                        manager.checkForUpdate(applicationContext, config);
                    } catch (Throwable ignored) {}
                }
                UpdateManifest current = manager.getCurrent(activity);
                JSONObject maintenance = current != null ? current.notices.optJSONObject("maintenance") : null;
                String html;
                // A maintenance object without an "on" flag counts as on, because optBoolean
                // defaults to true here; a null maintenance page gives an empty body.
                if (maintenance != null && maintenance.optBoolean("on", true)) {
                    String pageHtml = activity.buildMaintenancePage();
                    html = pageHtml != null ? pageHtml : "";
                } else {
                    // JSONObject.quote turns the start URL into a valid JavaScript string literal,
                    // with quotes and escapes included.
                    html = "<!doctype html><script>location.replace(" + JSONObject.quote(activity.startUrl()) + ")</script>";
                }
                Map headers = MapsKt.mapOf(new Pair("Cache-Control", "no-store"));
                byte[] bytes = html.getBytes(Charsets.UTF_8);
                return new WebResourceResponse("text/html", "utf-8", 200, "OK", headers, new ByteArrayInputStream(bytes));
            }
            
            String rawPath = uri.getPath();
            // Percent-escapes are decoded before the lookup, and a missing path is treated as "/".
            String decodedPath = Uri.decode(rawPath != null ? rawPath : "/");
            String cleanPath = StringsKt.trimStart(decodedPath, '/');
            
            // An empty path becomes "index.html", so the host root serves the index page.
            if (cleanPath.length() == 0 || StringsKt.endsWith(cleanPath, "/", false)) {
                cleanPath = cleanPath + "index.html";
            }
            // Paths flagged by the ".." check get the 404 page before any asset is opened.
            if (StringsKt.contains(cleanPath, "..", false)) {
                return notFoundResponse();
            }
            
            // Candidates are tried in order: the exact path, then path/index.html, then path.html.
            // For "about" that is www/about, www/about/index.html and www/about.html, and
            // resolvedPath follows the one found, so the MIME type comes from the real file name.
            InputStream inputStream = loadAsset("www/" + cleanPath);
            String resolvedPath = cleanPath;
            if (inputStream == null && (inputStream = loadAsset("www/" + resolvedPath + "/index.html")) != null) {
                resolvedPath = resolvedPath + "/index.html";
            }
            if (inputStream == null && (inputStream = loadAsset("www/" + resolvedPath + ".html")) != null) {
                resolvedPath = resolvedPath + ".html";
            }
            if (inputStream == null) {
                // spaFallback is on unless the config sets it false. An unmatched path whose last
                // segment passes the '.' check then gets the entry page, and resolvedPath switches
                // to the entry page name so its type is chosen from that.
                Boolean spa = activity.getConfig().json.optBoolean("spaFallback", true);
                if (spa && !StringsKt.contains(StringsKt.substringAfterLast(resolvedPath, '/', resolvedPath), '.', false) && 
                    (inputStream = loadAsset("www/" + activity.getConfig().getStartPath())) != null) {
                    resolvedPath = activity.getConfig().getStartPath();
                }
            }
            
            // Nothing matched and no fallback applied, so the styled 404 page is returned.
            if (inputStream == null) {
                return notFoundResponse();
            }
            
            HashMap headers = new HashMap();
            headers.put("Access-Control-Allow-Origin", "*");
            // Under standard HTTP caching, no-cache requires revalidation before a stored copy is
            // reused.
            headers.put("Cache-Control", "no-cache");
            
            // The crossOriginIsolated option adds the opener and embedder policies that browsers
            // require before a page counts as cross-origin isolated, for example to use
            // SharedArrayBuffer.
            if (activity.getConfig().json.optBoolean("crossOriginIsolated", false)) {
                headers.put("Cross-Origin-Opener-Policy", "same-origin");
                headers.put("Cross-Origin-Embedder-Policy", "credentialless");
            }
            
            String mime = mimeTypeFor(resolvedPath);
            // Text-like types are declared utf-8; other types get a null encoding, so their bytes
            // pass through as they are.
            boolean isText = StringsKt.startsWith(mime, "text/", false) || 
                             StringsKt.contains(mime, "javascript", false) || 
                             StringsKt.contains(mime, "json", false) || 
                             StringsKt.contains(mime, "svg", false);
            String encoding = isText ? "utf-8" : null;
            
            // Everything other than HTML is streamed straight from the asset.
            if (!mime.equals("text/html")) {
                return new WebResourceResponse(mime, encoding, 200, "OK", headers, inputStream);
            }
            
            Boolean injectEnabled = activity.getConfig().getJsBridgeEnabled();
            // HTML is also streamed untouched when neither script injection nor httpProxy is on.
            if (!injectEnabled && !activity.getConfig().json.optBoolean("httpProxy", false)) {
                return new WebResourceResponse(mime, encoding, 200, "OK", headers, inputStream);
            }
            
            // If available() fails, the value stays 0, which sends the page through the
            // full-buffer path below.
            int availBytes = 0;
            try { 
                Object available = inputStream.available(); 
                availBytes = ((Number)(available instanceof Result.Failure ? 0 : available)).intValue();
            } catch (Throwable t) { }
            
            boolean isProxyEnabled = activity.getConfig().json.optBoolean("httpProxy", false);
            // HTML over 4194304 bytes (4 MiB) is not loaded whole when httpProxy is off. Only its
            // first 65536 bytes (64 KiB) get the script and the rest streams on after them;
            // injection must be on to reach this path.
            if (availBytes > 4194304 && !isProxyEnabled) {
                byte[] headBuffer = new byte[65536];
                int totalRead = 0;
                // A single read may return fewer bytes than asked for, so reading repeats until
                // the buffer is full or the stream ends.
                while (totalRead < 65536) {
                    int read = inputStream.read(headBuffer, totalRead, 65536 - totalRead);
                    if (read < 0) break;
                    totalRead += read;
                }
                String headStr = new String(headBuffer, 0, totalRead, Charsets.ISO_8859_1);
                
                // Flag 66 is CASE_INSENSITIVE plus UNICODE_CASE, so tags such as <HEAD> match too.
                Pattern headPattern = Pattern.compile("<head[^>]*>", 66);
                
                MatchResult match = new Regex(headPattern).find(headStr, 0);
                // Without a head tag in the buffered part, the html tag is used instead.
                if (match == null) {
                    Pattern htmlPattern = Pattern.compile("<html[^>]*>", 66);
                    match = new Regex(htmlPattern).find(headStr, 0);
                }
                
                // Insert right after the matched tag, or at the very start when no tag was found
                kotlin.ranges.IntRange range = match != null ? match.getRange() : null;
                // With no match, range is null and insertPos is -1 + 1 = 0, which puts the script
                // before everything.
                int insertPos = (range != null ? range.getLast() : -1) + 1;
                // Any "</script" inside the script is written as "<\/script", so the text cannot
                // close its tag early.
                String scriptTag = "<script>" + StringsKt.replace(this.injectedScript.getValue(), "</script", "<\\/script", false) + "</script>";
                byte[] scriptBytes = scriptTag.getBytes(Charsets.UTF_8);
                
                // The buffer is sized for the bytes read plus the script; the unread tail of
                // inputStream follows it through the SequenceInputStream.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(totalRead + scriptBytes.length);
                buffer.write(headBuffer, 0, insertPos);
                buffer.write(scriptBytes);
                buffer.write(headBuffer, insertPos, totalRead - insertPos);
                byte[] finalBytes = buffer.toByteArray();
                
                InputStream headBytes = new ByteArrayInputStream(finalBytes);
                return new WebResourceResponse(mime, "utf-8", 200, "OK", headers, new SequenceInputStream(headBytes, inputStream));
            }
            
            byte[] allBytes;
            try {
                try {
                    // A read failure closes the stream with the error attached; an IOException
                    // ends in the 404 page.
                    allBytes = WebUtilsKt.readAllBytes(inputStream);
                } catch (Throwable thrown) {
                    ShellUtils.closeFinally(inputStream, thrown);
                    throw thrown;
                }
                inputStream.close();
            } catch (IOException e) {
                return notFoundResponse();
            }
            
            Charset charset;
            // A byte-order mark decides first: the UTF-8 mark EF BB BF (signed bytes -17, -69,
            // -65) selects Charsets.UTF_8, the little-endian UTF-16 mark FF FE selects Charsets.UTF_16LE, and the
            // big-endian mark FE FF selects Charsets.UTF_16BE.
            if (allBytes.length >= 3 && allBytes[0] == -17 && allBytes[1] == -69 && allBytes[2] == -65) {
                charset = Charsets.UTF_8;
            } else if (allBytes.length >= 2 && allBytes[0] == -1 && allBytes[1] == -2) {
                charset = Charsets.UTF_16LE;
            } else if (allBytes.length >= 2 && allBytes[0] == -2 && allBytes[1] == -1) {
                charset = Charsets.UTF_16BE;
            } else {
                // Without a mark, only the first 2048 bytes are scanned for a meta charset
                // declaration.
                int scanLen = Math.min(allBytes.length, 2048);
                String scanStr = new String(allBytes, 0, scanLen, Charsets.ISO_8859_1);
                // The group captures the name after charset=, quoted or not; <meta
                // charset="Shift_JIS"> yields Shift_JIS, and content="text/html;
                // charset=windows-1252" yields windows-1252.
                Pattern metaPattern = Pattern.compile("<meta[^>]+charset\\s*=\\s*[\"']?\\s*([A-Za-z0-9_\\-:.]+)", 66);
                MatchResult match = new Regex(metaPattern).find(scanStr, 0);
                
                if (match != null && match.getGroupValues().get(1) != null) {
                    Object named;
                    // An unknown or illegal name falls back to Charsets.UTF_8 instead of failing the
                    // request, and so does a page with no declaration.
                    try { named = Charset.forName(match.getGroupValues().get(1)); } catch (Throwable t) { named = new Result.Failure(t); }
                    charset = (Charset)(named instanceof Result.Failure ? null : named);
                    if (charset == null) charset = Charsets.UTF_8;
                } else {
                    charset = Charsets.UTF_8;
                }
            }
            
            String finalHtml = StringsKt.removePrefix(new String(allBytes, charset), "\ufeff");
            
            boolean rewriteHttp = activity.getConfig().json.optBoolean("httpProxy", false) && StringsKt.contains(finalHtml, "http://", false);
            if (rewriteHttp) {
                String replacedHttps = HtmlProxyRewriter.firstPassRegex.replace(finalHtml, new TextTransformer(5));
                finalHtml = HtmlProxyRewriter.secondPassRegex.replace(replacedHttps, new TextTransformer(6));
            }
            
            // The script is added after rewriting, so the link passes never touch it. It goes
            // after the head tag, else after the html tag, else at the very start.
            if (activity.getConfig().getJsBridgeEnabled()) {
                String injectable = "<script>" + StringsKt.replace(this.injectedScript.getValue(), "</script", "<\\/script", false) + "</script>";
                
                Pattern headPattern = Pattern.compile("<head[^>]*>", 66);
                MatchResult headMatch = new Regex(headPattern).find(finalHtml, 0);
                
                if (headMatch != null) {
                    String prefix = finalHtml.substring(0, headMatch.getRange().getLast() + 1);
                    String suffix = finalHtml.substring(headMatch.getRange().getLast() + 1);
                    finalHtml = prefix + injectable + suffix;
                } else {
                    Pattern htmlPattern = Pattern.compile("<html[^>]*>", 66);
                    MatchResult htmlMatch = new Regex(htmlPattern).find(finalHtml, 0);
                    
                    if (htmlMatch != null) {
                        String prefix = finalHtml.substring(0, htmlMatch.getRange().getLast() + 1);
                        String suffix = finalHtml.substring(htmlMatch.getRange().getLast() + 1);
                        finalHtml = prefix + injectable + suffix;
                    } else {
                        finalHtml = injectable + finalHtml;
                    }
                }
            }
            
            // The text is re-encoded with Charsets.UTF_8 and always declared utf-8, whatever charset it
            // was read with.
            byte[] finalHtmlBytes = finalHtml.getBytes(Charsets.UTF_8);
            return new WebResourceResponse(mime, "utf-8", 200, "OK", headers, new ByteArrayInputStream(finalHtmlBytes));
        } catch (Throwable thrown) {
            // The original throwable leaves as it is, so checked exceptions from loadAsset are not
            // wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Under erasure the cast to T is unchecked, so nothing is converted; the RuntimeException
        // return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
