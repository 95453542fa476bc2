/*
 * Value object holding one content update manifest's version code, kind, files, url, rollout,
 * notices, minApk and wifiOnly flag.
 */
package app.bridge;

import java.util.LinkedHashMap;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class UpdateManifest {
    public final int code;
    public final String kind;
    public final LinkedHashMap<String, Pair<String, Long>> files;
    public final String url;
    public final int rollout;
    public final JSONObject notices;
    public final long minApk;
    public final boolean wifiOnly;

    /**
     * json and entry are accepted but never stored. kind is passed to Intrinsics.checkNotNullParameter with its name
     * before any field is set.
     */
    public UpdateManifest(String json, int code, String kind, String entry, LinkedHashMap<String, Pair<String, Long>> files, String url, int rollout, JSONObject notices, long minApk, boolean wifiOnly) {
        Intrinsics.checkNotNullParameter(kind, "kind");
        this.code = code;
        this.kind = kind;
        this.files = files;
        this.url = url;
        this.rollout = rollout;
        this.notices = notices;
        this.minApk = minApk;
        this.wifiOnly = wifiOnly;
    }
}
