/*
 * Finishes a device action once its permission prompt returns: mode 0 starts microphone recording
 * into the app cache, and mode 1 runs a pending camera task. Both modes report a refusal through
 * the owning DeviceBridge as "permission_denied". When a recording starts, the recorder, the
 * output file and the request id are stored on the bridge, and a "recording" event is sent. If
 * starting fails, the partial file is removed and an error is sent instead.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.File;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Runs deferred device capability work after permission prompts. */
public final class MediaPermissionCallback implements Function1<Object, Object> {
    public final int mode;
    public final Object payload;
    public final DeviceBridge owner;
    public final String requestId;

    /**
     * path is only a name hint: only its last segment is used, and the file is always created in
     * the cache directory.
     */
    public MediaPermissionCallback(DeviceBridge owner, String requestId, String path) {
        mode = 0;
        this.owner = owner;
        this.requestId = requestId;
        this.payload = path;
    }

    public MediaPermissionCallback(CameraTask payload, DeviceBridge owner, String requestId) {
        mode = 1;
        this.payload = payload;
        this.owner = owner;
        this.requestId = requestId;
    }

    @Override
    public Object invoke(Object value) {
        switch (mode) {
            case 0:
                String outputPath = (String) payload;
                boolean granted = (Boolean) value;
                DeviceBridge bridge = owner;
                String requestId = this.requestId;
                if (!granted) {
                    bridge.sendError("recording", requestId, "permission_denied");
                } else {
                    // Any earlier recorder is released first, so two recorders never hold the
                    // microphone at the same time.
                    bridge.releaseRecorder();
                    Context context = bridge.activity;
                    // Characters other than letters, digits, dot, underscore and hyphen become
                    // underscores; for example "/sdcard/my song" gives my_song, which becomes
                    // my_song.m4a because it has no dot.
                    String name = Pattern.compile("[^A-Za-z0-9._-]")
                            .matcher(new File(outputPath).getName()).replaceAll("_");
                    // Blank names and hidden-file names fall back to a generated name.
                    if (StringsKt.isBlank(name) || StringsKt.startsWith(name, ".", false)) {
                        name = null;
                    }
                    File cacheDir = context.getCacheDir();
                    File outputFile = new File(cacheDir,
                            name != null ? (name.indexOf('.') >= 0 ? name : name.concat(".m4a"))
                                    : "rec_" + System.currentTimeMillis() + ".m4a");
                    // keptCallerName records whether the caller's name was kept, as opposed to a generated
                    // rec_ name.
                    bridge.keptCallerName = name != null;
                    // API 31 added a MediaRecorder constructor that takes a Context; older
                    // releases use the no-argument constructor.
                    MediaRecorder recorder = Build.VERSION.SDK_INT >= 31
                            ? MediaRecorderApi31.create(context) : new MediaRecorder();
                    try {
                        // MediaRecorder requires this order: audio source, then output format,
                        // then encoder and its settings, then output file, prepare and start; the
                        // result is AAC at 128 kbit/s and 44.1 kHz in an MPEG-4 container.
                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        recorder.setAudioEncodingBitRate(128_000);
                        recorder.setAudioSamplingRate(44_100);
                        recorder.setOutputFile(outputFile.getPath());
                        recorder.prepare();
                        recorder.start();
                        // State is stored on the bridge only after start succeeds, so a failed
                        // start never leaves a half-configured recorder there.
                        bridge.recorder = recorder;
                        bridge.recordingFile = outputFile;
                        bridge.recordingCallId = requestId;
                        JSONObject started = new JSONObject()
                                .put("ok", true).put("status", "recording");
                        bridge.sendEvent("recording", requestId, started);
                    } catch (Exception error) {
                        try {
                            recorder.release();
                        } catch (Throwable ignored) {
                        }
                        //noinspection ResultOfMethodCallIgnored
                        outputFile.delete();
                        bridge.sendError("recording", requestId, error.getClass().getSimpleName());
                    }
                }
                return Unit.INSTANCE;
            default:
                CameraTask task = (CameraTask) payload;
                if ((Boolean) value) {
                    task.invoke();
                } else {
                    owner.sendError("camera", this.requestId, "permission_denied");
                }
                return Unit.INSTANCE;
        }
    }

}
