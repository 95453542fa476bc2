/*
 * Opens the system calendar's insert-event screen prefilled with a title, start, end, location and
 * description, but only when WebUtilsKt.isTrustedPage returns true for the activity. The intent goes
 * through the activity's launchIntent, with No calendar app found as its second argument.
 */
package app.bridge;

import android.content.Intent;
import android.provider.CalendarContract;

import com.garvora.shell.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class CalendarInsertTask implements Function0<Object> {
    public final WebBridge bridge;
    public final String title;
    public final long beginTime;
    public final long endTime;
    public final String location;
    public final String description;

    public CalendarInsertTask(WebBridge webBridge, String title, long beginTime, long endTime, String location, String description) {
        this.bridge = webBridge;
        this.title = title;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.location = location;
        this.description = description;
    }

    @Override
    public final Object invoke() {
        MainActivity mainActivity = this.bridge.activity;
        if (WebUtilsKt.isTrustedPage(mainActivity)) {
            Intent intent = new Intent("android.intent.action.INSERT", CalendarContract.Events.CONTENT_URI).putExtra("title", this.title).putExtra("beginTime", this.beginTime);
            long end = this.endTime;
            long begin = this.beginTime;
            // Events without a valid end last one hour
            Intent fullIntent = intent.putExtra("endTime", end > begin ? end : begin + 3600000).putExtra("eventLocation", this.location).putExtra("description", this.description);
            Intrinsics.checkNotNullExpressionValue(fullIntent, "putExtra(...)");
            mainActivity.launchIntent(fullIntent, "No calendar app found");
        }
        return Unit.INSTANCE;
    }
}
