/*
 * Runs one of a set of chores on the shared MainActivity, chosen by taskId. The chores are pruning
 * day-old files, rescheduling alarms, asking launch permissions once, fading out the splash,
 * retrying a failed page, reloading, resetting the pull-to-refresh spinner, hiding the loader and
 * dismissing the splash. Cases 4 and 5 chain: case 4 posts a case-5 task 600 ms later, and that
 * task re-checks the failed-page flag and the network before scheduling a retry. Each case reads
 * and writes activity fields directly, so the tasks share that state.
 */
package app.bridge;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.garvora.shell.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;

import app.shell.ShellUtils;

public final class MainTask implements Runnable {
    public final int taskId;
    public final MainActivity activity;

    public MainTask(MainActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                // 86,400,000 ms is 24 hours; only files last modified before this instant are
                // deleted.
                long dayAgo = System.currentTimeMillis() - 86400000;
                File[] dirs = {ShellUtils.sharedCacheDir(activity), activity.getCacheDir()};
                // Both the shared directory and the cache directory are scanned; in the shared
                // directory every regular file is a candidate.
                for (File root : kotlin.collections.ArraysKt.asList(dirs)) {
                    File[] files = root.listFiles();
                    // listFiles returns null for a missing or unreadable directory, which is then
                    // skipped.
                    if (files != null) {
                        for (File file : files) {
                            // In the cache dir only the app's own temporary captures are pruned.
                            if (!root.equals(activity.getCacheDir()) || kotlin.text.StringsKt.startsWith(file.getName(), "rec_", false) || kotlin.text.StringsKt.startsWith(file.getName(), "capture_", false) || kotlin.text.StringsKt.startsWith(file.getName(), "photo_", false)) {
                                if (file.isFile() && file.lastModified() < dayAgo) {
                                    try {
                                        // A file that cannot be deleted is left in place for a
                                        // later run.
                                        file.delete();
                                    } catch (Throwable ignored) {}
                                }
                            }
                        }
                    }
                }
                return;
            case 1:
                try {
                    Context applicationContext = activity.getApplicationContext();
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    // Alarm rescheduling errors are swallowed so that launch carries on.
                    WebUtilsKt.rescheduleAlarms(applicationContext);
                } catch (Throwable ignored) {}
                return;
            case 2:
                SharedPreferences prefs = activity.getSharedPreferences("fhta_perm", Context.MODE_PRIVATE);
                // The launch_asked flag in fhta_perm limits this prompt to a single request for as
                // long as the preference is kept.
                if (!prefs.getBoolean("launch_asked", false)) {
                    JSONArray permsArray = activity.getConfig().json.optJSONArray("launchPermissions");
                    Iterable requested;
                    if (permsArray != null) {
                        // Indices run from 0 up to but not including the length; a 3-entry array
                        // reads positions 0, 1 and 2.
                        kotlin.ranges.IntRange range = WebUtilsKt.indexRange(0, permsArray.length());
                        ArrayList permissions = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(range, 10));
                        requested = permissions;
                        Iterator iterator = range.iterator();
                        while (true) {
                            kotlin.ranges.IntProgressionIterator rangeIterator = (kotlin.ranges.IntProgressionIterator) iterator;
                            if (!rangeIterator.hasNext()) {
                                break;
                            }
                            permissions.add(permsArray.optString(rangeIterator.nextInt()));
                        }
                    } else {
                        requested = kotlin.collections.CollectionsKt.emptyList();
                    }
                    ArrayList runtime = new ArrayList<>();
                    for (Object next : requested) {
                        String permission = (String) next;
                        // A permission is kept only if hasPermission accepts it and the API level
                        // supports it. POST_NOTIFICATIONS needs 33, ACTIVITY_RECOGNITION needs 29,
                        // and the READ_MEDIA_ test also requires 33, so on API 31
                        // POST_NOTIFICATIONS is dropped.
                        if (activity.hasPermission(permission) && ((!permission.equals("android.permission.POST_NOTIFICATIONS") || Build.VERSION.SDK_INT >= 33) && ((!permission.equals("android.permission.ACTIVITY_RECOGNITION") || Build.VERSION.SDK_INT >= 29) && (!kotlin.text.StringsKt.startsWith(permission, "android.permission.READ_MEDIA_", false) || Build.VERSION.SDK_INT >= 33)))) {
                            runtime.add(next);
                        }
                    }
                    if (!runtime.isEmpty()) {
                        // The flag is written before the request, so the prompt is not repeated
                        // even if it is dismissed. When nothing qualifies the flag stays unset and
                        // a later launch checks again.
                        prefs.edit().putBoolean("launch_asked", true).apply();
                        activity.askPermissions((String[]) runtime.toArray(new String[0]), true, new ResultHandler(6, activity));
                    }
                }
                return;
            case 3:
                View splash = activity.splash;
                if (splash != null) {
                    // Clearing the field first turns repeated runs of this case into no-ops.
                    activity.splash = null;
                    SplashController splashController = activity.splashController;
                    if (splashController != null) {
                        // The release task runs 100 ms after the fade ends; fadeMs is clamped to
                        // 0–2000, so the default 250 gives 350 ms and 5000 gives 2100 ms.
                        splash.postDelayed(new MediaReleaseTask(splashController, 0), 100 + WebUtilsKt.coerceLong(activity.getConfig().splashOptions().optLong("fadeMs", 250), 0, 2000));
                    }
                    // splashController is cleared whether or not it was set.
                    activity.splashController = null;
                    splash.animate().alpha(0).setDuration(WebUtilsKt.coerceLong(activity.getConfig().splashOptions().optLong("fadeMs", 250), 0, 2000)).withEndAction(new ViewRunnable(1, splash)).start();
                }
                return;
            case 4:
                if (activity.showingFailedPage && !activity.isFinishing()) {
                    // The 600 ms delay comes before case 5 checks the network.
                    activity.getWebView().postDelayed(new MainTask(activity, 5), 600);
                }
                return;
            case 5:
                // Both conditions are checked again because they may have changed during the
                // delay.
                if (activity.showingFailedPage && WebUtilsKt.isNetworkAvailable(activity)) {
                    ShellUtils.runUiRefresh(activity);
                }
                return;
            case 6:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "<this>");
                String currentUrl = activity.getWebView().getUrl();
                // The page counts as failed if the flag is set, if the WebView is on the built-in
                // error URL, or if a failedUrl is recorded and the current URL passes the data:
                // check.
                if (activity.showingFailedPage || kotlin.jvm.internal.Intrinsics.areEqual(currentUrl, "https://appassets.androidplatform.net/__fhta/error") || (activity.failedUrl != null && currentUrl != null && kotlin.text.StringsKt.startsWith(currentUrl, "data:", false))) {
                    // While offline, a toast is shown and the error page stays.
                    if (!WebUtilsKt.isNetworkAvailable(activity)) {
                        Toast.makeText(activity, Messages.text(MessageKey.OFFLINE_T), Toast.LENGTH_SHORT).show();
                    } else {
                        activity.showingFailedPage = false;
                        WebView webView = activity.getWebView();
                        String failedUrl = activity.failedUrl;
                        // Falls back to the start URL when no failed URL was recorded.
                        webView.loadUrl(failedUrl != null ? failedUrl : activity.startUrl());
                    }
                } else {
                    // A normal page is simply reloaded.
                    activity.getWebView().reload();
                }
                return;
            case 7:
                activity.getRefreshSpinner().setVisibility(View.GONE);
                activity.getRefreshSpinner().setTranslationY(0);
                activity.getRefreshSpinner().setScaleX(1);
                activity.getRefreshSpinner().setScaleY(1);
                PullRefreshView refreshSpinner = activity.getRefreshSpinner();
                refreshSpinner.refreshing = false;
                ValueAnimator valueAnimator = refreshSpinner.spinAnimator;
                if (valueAnimator != null) {
                    // Cancelling stops the animator from driving spinAngle after the reset.
                    valueAnimator.cancel();
                }
                refreshSpinner.spinAnimator = null;
                refreshSpinner.spinAngle = 0.0f;
                refreshSpinner.pullProgress = 0.0f;
                // Every field is restored to its starting value so the next pull begins from zero
                // progress.
                refreshSpinner.invalidate();
                return;
            case 8:
                ShellUtils.hideRefreshSpinner(activity);
                return;
            case 9:
                ShellUtils.finishSplash(activity);
                return;
            default:
                // Dismisses now when splashDone is set or the splash config sets waitForLoad to
                // false (default true); otherwise this case does nothing.
                if (activity.splashDone || !activity.getConfig().splashOptions().optBoolean("waitForLoad", true)) {
                    ShellUtils.finishSplash(activity);
                    return;
                }
                return;
        }
    }
}
