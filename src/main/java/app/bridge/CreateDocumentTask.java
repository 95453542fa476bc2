/*
 * Starts a create-document request on the activity and defers the actual write to
 * FileWriteResultCallback, which receives the callId, openAfter flag and payload once the picker
 * returns.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.content.Intent;

import com.garvora.shell.MainActivity;

import app.shell.ShellUtils;

/** Opens the system picker to create a document and hands the result to a FileWriteResultCallback. */
public final class CreateDocumentTask implements Function0<Object> {
    public final DeviceBridge controller;
    public final String mimeType;
    public final String title;
    public final String callId;
    public final boolean openAfter;
    public final String payload;

    public CreateDocumentTask(
        DeviceBridge controller,
        String mimeType,
        String title,
        String callId,
        boolean openAfter,
        String payload
    ) {
        this.controller = controller;
        this.mimeType = mimeType;
        this.title = title;
        this.callId = callId;
        this.openAfter = openAfter;
        this.payload = payload;
    }

    @Override
    public Object invoke() {
        String str;
        DeviceBridge bridge = this.controller;
        MainActivity mainActivity = bridge.activity;
        // When the activity is not active, no picker opens and no error is reported.
        if (WebUtilsKt.isErrorPage(mainActivity)) {
            String mimeType = this.mimeType;
            // Falls back to text/plain when z0.h_2.c0 is true for the given type; the same type
            // feeds both the intent and the file name sanitizing.
            if (!StringsKt.isBlank(mimeType)) {
                str = mimeType;
            } else {
                str = "text/plain";
            }
            Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType(str).putExtra("android.intent.extra.TITLE", ShellUtils.sanitizeFileName(this.title, str));
            Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
            // Nothing is written here; the payload travels with the callback until a result
            // arrives.
            mainActivity.launchForResult(intent, new FileWriteResultCallback(bridge, this.callId, this.openAfter, this.payload));
        }
        return Unit.INSTANCE;
    }
}
