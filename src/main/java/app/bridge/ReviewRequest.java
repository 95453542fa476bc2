/*
 * Runs one of two deferred actions picked by mode. Mode 0 starts an in-app review for a call id on
 * a DeviceBridge, and any other mode asks the WebBridge activity's sensors for permission and
 * stores the outcome in a Ref.BooleanRef holder. Callers invoke the no-argument invoke(), which always returns
 * Unit.INSTANCE, so results travel only through side effects.
 */
package app.bridge;

import app.shell.ShellUtils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garvora.shell.MainActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

public final class ReviewRequest implements kotlin.jvm.functions.Function0 {
    /**
     * Selects the branch in invoke(): 0 runs the review flow, and every other value runs the permission
     * request.
     */
    public final int mode;

    /**
     * owner is a DeviceBridge in mode 0 and a Ref.BooleanRef otherwise, while payload is the String call
     * id in mode 0 and a WebBridge otherwise. A mismatched pairing fails with a ClassCastException
     * inside invoke().
     */
    public final Object owner;
    public final Object payload;
    /**
     * Passed on to DeviceActionTask in mode 0 and to setCompass in the other modes.
     */
    public final boolean flag;

    public ReviewRequest(Object owner, Object payload, boolean flag, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
        this.flag = flag;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                DeviceBridge deviceBridge = (DeviceBridge) this.owner;
                String callId = (String) this.payload;
                MainActivity mainActivity = deviceBridge.activity;
                // Nothing happens, not even a listener callback, unless WebUtilsKt.isTrustedPage
                // returns true for the activity.
                if (WebUtilsKt.isTrustedPage(mainActivity)) {
                    ReviewManager reviewManager;
                    // The playReviewTest config entry builds the flow around the activity itself.
                    // Otherwise the flow wraps a ReviewManager built from the application context, falling
                    // back to the activity when that context is null.
                    if (mainActivity.getConfig().json.optBoolean("playReviewTest", false)) {
                        reviewManager = new FakeReviewManager(mainActivity);
                    } else {
                        Context applicationContext = mainActivity.getApplicationContext();
                        Context context = applicationContext == null ? mainActivity : applicationContext;
                        reviewManager = ReviewManagerFactory.create(context);
                    }
                    Task<ReviewInfo> reviewTask;
                    // The library's requestReviewFlow does the request: FakeReviewManager answers at
                    // once, the Play client asks the Play Store service and fails with
                    // PLAY_STORE_NOT_FOUND where there is none.
                    reviewTask = reviewManager.requestReviewFlow();
                    // Every branch, including the failed task for a missing connection, ends with
                    // a task, so the listener is always attached once the guard above passes.
                    reviewTask.addOnCompleteListener(new DeviceActionTask(reviewManager, mainActivity, this.flag, callId));
                }
                return kotlin.Unit.INSTANCE;
            }
            default:
                ((kotlin.jvm.internal.Ref.BooleanRef) this.owner).element = ((WebBridge) this.payload).activity.getSensors().setCompass(this.flag);
                return kotlin.Unit.INSTANCE;
        }
    }
}
