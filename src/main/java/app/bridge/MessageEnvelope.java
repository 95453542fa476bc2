/*
 * Value object holding one message's code, kind, headers, url, status, extras, timestamp and
 * cached flag.
 */
package app.bridge;

import java.util.LinkedHashMap;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class MessageEnvelope {
    public final int code;
    public final String kind;
    public final LinkedHashMap<String, Pair<String, Long>> headers;
    public final String url;
    public final int status;
    public final JSONObject extras;
    public final long timestamp;
    public final boolean cached;

    /**
     * origin and label are accepted but never stored. kind is passed to Intrinsics.checkNotNullParameter with its name
     * before any field is set.
     */
    public MessageEnvelope(String origin, int code, String kind, String label, LinkedHashMap<String, Pair<String, Long>> headers, String url, int status, JSONObject extras, long timestamp, boolean cached) {
        Intrinsics.checkNotNullParameter(kind, "kind");
        this.code = code;
        this.kind = kind;
        this.headers = headers;
        this.url = url;
        this.status = status;
        this.extras = extras;
        this.timestamp = timestamp;
        this.cached = cached;
    }
}
