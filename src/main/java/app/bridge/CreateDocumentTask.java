/*
 * Starts a create-document request on the activity and defers the actual write to
 * FileWriteResultCallback, which receives the callId, isBase64 flag and payload once the picker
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
    public final boolean isBase64;
    public final String payload;

    public CreateDocumentTask(
        DeviceBridge controller,
        String mimeType,
        String title,
        String callId,
        boolean isBase64,
        String payload
    ) {
        this.controller = controller;
        this.mimeType = mimeType;
        this.title = title;
        this.callId = callId;
        this.isBase64 = isBase64;
        this.payload = payload;
    }

    @Override
    public Object invoke() {
        String type;
        DeviceBridge bridge = this.controller;
        MainActivity mainActivity = bridge.activity;
        // When the activity is not active, no picker opens and no error is reported.
        if (WebUtilsKt.isTrustedPage(mainActivity)) {
            String mimeType = this.mimeType;
            // Falls back to text/plain when StringsKt.isBlank is true for the given type; the same type
            // feeds both the intent and the file name sanitizing.
            if (!StringsKt.isBlank(mimeType)) {
                type = mimeType;
            } else {
                type = "text/plain";
            }
            Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType(type).putExtra("android.intent.extra.TITLE", ShellUtils.sanitizeFileName(this.title, type));
            Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
            // Nothing is written here; the payload travels with the callback until a result
            // arrives.
            mainActivity.launchForResult(intent, new FileWriteResultCallback(bridge, this.callId, this.isBase64, this.payload));
        }
        return Unit.INSTANCE;
    }
}
