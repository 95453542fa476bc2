/*
 * Runs one of two deferred actions picked by mode. Mode 0 starts an in-app review for a call id on
 * a DeviceBridge, and any other mode asks the WebBridge activity's sensors for permission and
 * stores the outcome in a t0.e_2 holder. Callers invoke the no-argument a(), which always returns
 * l0.e_2.c, so results travel only through side effects.
 */
package app.bridge;

import app.shell.ShellUtils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garvora.shell.MainActivity;

import org.json.JSONObject;

public final class ReviewRequest implements s0.a_2 {
    /**
     * Selects the branch in a(): 0 runs the review flow, and every other value runs the permission
     * request.
     */
    public final int mode;

    /**
     * owner is a DeviceBridge in mode 0 and a t0.e_2 otherwise, while payload is the String call
     * id in mode 0 and a WebBridge otherwise. A mismatched pairing fails with a ClassCastException
     * inside a().
     */
    public final Object owner;
    public final Object payload;
    /**
     * Passed on to ActionTask2 in mode 0 and to requestPermission in the other modes.
     */
    public final boolean flag;

    public ReviewRequest(Object owner, Object payload, boolean flag, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
        this.flag = flag;
    }

    @Override
    public final Object a() {
        switch (this.mode) {
            case 0: {
                DeviceBridge deviceBridge = (DeviceBridge) this.owner;
                String callId = (String) this.payload;
                MainActivity mainActivity = deviceBridge.activity;
                // Nothing happens, not even a listener callback, unless WebUtilsKt.isErrorPage
                // returns true for the activity.
                if (WebUtilsKt.isErrorPage(mainActivity)) {
                    PlayReviewFlow playReviewFlow;
                    // The playReviewTest config entry builds the flow around the activity itself.
                    // Otherwise the flow wraps a k.g_2 built from the application context, falling
                    // back to the activity when that context is null.
                    if (((JSONObject) mainActivity.getConfig().json).optBoolean("playReviewTest", false)) {
                        playReviewFlow = new PlayReviewFlow(mainActivity);
                    } else {
                        Context applicationContext = mainActivity.getApplicationContext();
                        Context context = applicationContext == null ? mainActivity : applicationContext;
                        playReviewFlow = new PlayReviewFlow(new k.g_2(context));
                    }
                    j.j_2 reviewTask;
                    // kind decides the path. Kind 3 issues a remote call through the delegate's
                    // service connection. Every other kind builds a reviewInfo locally from a
                    // broadcast PendingIntent and completes at once.
                    switch (playReviewFlow.kind) {
                        case 3: {
                            k.g_2 reviewManager = (k.g_2) playReviewFlow.delegate;
                            e.n logger = k.g_2.c;
                            logger.r("requestInAppReview (%s)", new Object[] {reviewManager.b});
                            l.k_2 serviceConnection = reviewManager.a;
                            // With no service connection the task fails at once with k.a_2(-1).
                            // The error log before it is only written when the PlayCore tag is
                            // loggable at error level.
                            if (serviceConnection == null) {
                                if (Log.isLoggable("PlayCore", 6)) {
                                    Log.e("PlayCore", e.n.t((String) logger.a,
                                            "Play Store app is either not installed or not the official version",
                                            new Object[0]));
                                }
                                reviewTask = ShellUtils.failedTask(new k.a_2(-1));
                                break;
                            }
                            // The same completion source is handed to both the remote call and the
                            // posted request, and its task a is the one the listener is attached
                            // to.
                            j.d_2 completionSource = new j.d_2();
                            k.e_2 remoteCall = new k.e_2(reviewManager, completionSource, completionSource);
                            l.h_2 request = new l.h_2(serviceConnection, completionSource, completionSource, remoteCall);
                            // The request runs through whatever serviceConnection.a() returns
                            // rather than inline, so reviewTask may not yet be complete when the
                            // listener is added.
                            serviceConnection.a().post(request);
                            reviewTask = completionSource.a;
                            break;
                        }
                        default: {
                            Intent intent = new Intent();
                            // PendingIntent.FLAG_IMMUTABLE
                            PendingIntent broadcast = PendingIntent.getBroadcast((Context) playReviewFlow.delegate, 0,
                                    intent, 67108864);
                            k.c_2 reviewInfo = new k.c_2(broadcast, false);
                            // Stored on the flow as well as being returned through the completed
                            // task.
                            playReviewFlow.reviewInfo = reviewInfo;
                            reviewTask = ShellUtils.completedTask(reviewInfo);
                            break;
                        }
                    }
                    // Every branch, including the failed task for a missing connection, ends with
                    // a task, so the listener is always attached once the guard above passes.
                    reviewTask.a(new ActionTask2(playReviewFlow, mainActivity, this.flag, callId));
                }
                return l0.e_2.c;
            }
            default:
                ((t0.e_2) this.owner).a = ((WebBridge) this.payload).activity.getSensors().requestPermission(this.flag);
                return l0.e_2.c;
        }
    }
}
