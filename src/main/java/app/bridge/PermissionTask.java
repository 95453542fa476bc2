/*
 * Handles two permission flows for the web bridge. Mode 0 checks RECORD_AUDIO through
 * hasPermission and either reports a recording error or requests it with a
 * MediaPermissionCallback. Other modes parse a JSON array of names, build a map from each name to
 * its allowed Android permissions, request the union once and let LazyResultProducer report per
 * name, either immediately or from the ResultHandler after requestPermissions answers.
 */
package app.bridge;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.os.Build;

import com.garvora.shell.MainActivity;

import app.shell.ShellUtils;
import java.util.ArrayList;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Mode 0 starts an audio recording request after the microphone check;
 * any other mode maps the requested permission names to Android
 * permissions, keeps those passing hasPermission, requests them and
 * then runs a LazyResultProducer.
 */
public final class PermissionTask implements Function0<Object> {
    public final int mode;
    public final DeviceBridge controller;
    public final String value;
    public final String callback;

    public PermissionTask(DeviceBridge controller, String value, String callback, int mode) {
        this.mode = mode;
        this.controller = controller;
        this.value = value;
        this.callback = callback;
    }

    @Override
    public Object invoke() {
        try {
            switch (this.mode) {
                case 0:
                    DeviceBridge deviceBridge = this.controller;
                    MainActivity activity = deviceBridge.activity;
                    if (WebUtilsKt.isTrustedPage(activity)) {
                        boolean microphoneAllowed = activity.hasPermission("android.permission.RECORD_AUDIO");
                        String callId = this.value;
                        if (!microphoneAllowed) {
                            // The error goes out under the recording channel with the callId taken
                            // from value.
                            deviceBridge.sendError("recording", callId, "Microphone permission not enabled for this app");
                        } else {
                            // The callback string and callId are handed to MediaPermissionCallback
                            // for when the request completes.
                            activity.askPermissions(new String[]{"android.permission.RECORD_AUDIO"}, false, new MediaPermissionCallback(deviceBridge, callId, this.callback));
                        }
                    }
                    return Unit.INSTANCE;
                default:
                    String json = this.value;
                    DeviceBridge bridge = this.controller;
                    MainActivity context = bridge.activity;
                    if (WebUtilsKt.isTrustedPage(context)) {
                        Object parsed;
                        try {
                            // Parsing failures are caught and wrapped as Result.Failure, then turned into
                            // null, so malformed JSON acts like an empty array.
                            parsed = new JSONArray(json);
                        } catch (Throwable error) {
                            parsed = new Result.Failure(error);
                        }
                        if (parsed instanceof Result.Failure) {
                            parsed = null;
                        }
                        JSONArray names = (JSONArray) parsed;
                        if (names == null) {
                            // With an empty array the map stays empty, no permissions are
                            // requested and the result task runs straight away.
                            names = new JSONArray();
                        }
                        IntRange indices = WebUtilsKt.indexRange(0, names.length());
                        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(indices, 10));
                        if (capacity < 16) {
                            capacity = 16;
                        }
                        LinkedHashMap permissionsByName = new LinkedHashMap(capacity);
                        Iterator it = indices.iterator();
                        while (true) {
                            IntProgressionIterator indexIterator = (IntProgressionIterator) it;
                            // The loop ends when the iterator's hasNext() is false.
                            if (!indexIterator.hasNext()) {
                                break;
                            }
                            int index = indexIterator.nextInt();
                            // The name is kept as given for the map key, while the lowercased copy
                            // is what gets matched, so Camera and CAMERA both map to the camera
                            // permission.
                            String name = names.getString(index);
                            String rawName = names.getString(index);
                            Intrinsics.checkNotNullExpressionValue(rawName, "getString(...)");
                            String lowerName = rawName.toLowerCase(Locale.ROOT);
                            Intrinsics.checkNotNullExpressionValue(lowerName, "toLowerCase(...)");
                            // Starts from CollectionsKt.emptyList(), which stays in place for unknown names that are
                            // not raw permission names.
                            Iterable candidates = CollectionsKt.emptyList();
                            // Known group names; anything else may be a raw Android permission name.
                            boolean known = false;
                            boolean activityRecognition = false;
                            // The hashCode switch only narrows the choice; the equals check inside
                            // each case decides the match.
                            switch (lowerName.hashCode()) {
                                case -1655966961:
                                    if (lowerName.equals("activity")) {
                                        known = true;
                                        activityRecognition = true;
                                    }
                                    break;
                                case -1367751899:
                                    if (lowerName.equals("camera")) {
                                        known = true;
                                        candidates = ShellUtils.singletonListOf("android.permission.CAMERA");
                                    }
                                    break;
                                case 93166550:
                                    if (lowerName.equals("audio")) {
                                        known = true;
                                        candidates = ShellUtils.singletonListOf("android.permission.RECORD_AUDIO");
                                    }
                                    break;
                                case 109761319:
                                    if (lowerName.equals("steps")) {
                                        known = true;
                                        activityRecognition = true;
                                    }
                                    break;
                                case 1272354024:
                                    if (lowerName.equals("notifications")) {
                                        known = true;
                                        // Below API 33, notifications is still a known name but
                                        // keeps the emptyList starting value.
                                        if (Build.VERSION.SDK_INT >= 33) {
                                            candidates = ShellUtils.singletonListOf("android.permission.POST_NOTIFICATIONS");
                                        }
                                    }
                                    break;
                                case 1370921258:
                                    if (lowerName.equals("microphone")) {
                                        known = true;
                                        candidates = ShellUtils.singletonListOf("android.permission.RECORD_AUDIO");
                                    }
                                    break;
                                case 1901043637:
                                    if (lowerName.equals("location")) {
                                        known = true;
                                        // location asks for both fine and coarse location
                                        // together.
                                        candidates = ArraysKt.asList(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // A raw name keeps its original case, e.g. android.permission.CAMERA
                            // passes through unchanged when StringsKt.startsWith accepts it against the
                            // prefix.
                            if (!known && StringsKt.startsWith(rawName, "android.permission.", false)) {
                                candidates = ShellUtils.singletonListOf(rawName);
                            }
                            // activity and steps both map to ACTIVITY_RECOGNITION only from API 29
                            // on; below that they keep the starting value.
                            if (activityRecognition && Build.VERSION.SDK_INT >= 29) {
                                candidates = ShellUtils.singletonListOf("android.permission.ACTIVITY_RECOGNITION");
                            }
                            ArrayList allowed = new ArrayList();
                            Iterator candidateIterator = candidates.iterator();
                            while (candidateIterator.hasNext()) {
                                Object next = candidateIterator.next();
                                // Only permissions that hasPermission accepts on the activity are
                                // kept, so a name can map to an empty list.
                                if (context.hasPermission((String) next)) {
                                    allowed.add(next);
                                }
                            }
                            // A repeated name overwrites its earlier list but keeps its first
                            // position in the LinkedHashMap.
                            permissionsByName.put(name, allowed);
                        }
                        Intrinsics.checkNotNullParameter(permissionsByName.values(), "<this>");
                        ArrayList allPermissions = new ArrayList();
                        Iterator listIterator = permissionsByName.values().iterator();
                        while (listIterator.hasNext()) {
                            Iterable permissions = (Iterable) listIterator.next();
                            CollectionsKt.addAll(allPermissions, permissions);
                        }
                        // The LinkedHashSet drops duplicates in first-seen order, so requesting
                        // audio and microphone asks for RECORD_AUDIO once.
                        String[] toRequest = (String[]) CollectionsKt.toList(new LinkedHashSet(allPermissions)).toArray(new String[0]);
                        // The result task receives the whole name map, so it can answer per
                        // requested name regardless of how permissions overlapped.
                        LazyResultProducer resultTask = new LazyResultProducer(permissionsByName, bridge, this.callback, 0);
                        if (toRequest.length == 0) {
                            // With nothing to request, the result is reported synchronously
                            // without calling requestPermissions.
                            resultTask.invoke();
                        } else {
                            // The true flag here differs from the false used for the microphone
                            // request in mode 0.
                            context.askPermissions(toRequest, true, new ResultHandler(1, resultTask));
                        }
                    }
                    return Unit.INSTANCE;
            }
        } catch (JSONException e) {
            // A JSONException from getString surfaces unchanged even though invoke() does not declare
            // it.
            throw sneakyThrow(e);
        }
    }

    /** Rethrows a checked exception unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
