/*
 * Turns the outcome of a BiometricPrompt into one ResultCallback.complete call that carries a
 * boolean and a text.
 */
package app.bridge;

import android.hardware.biometrics.BiometricPrompt;

public final class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
    public final ResultCallback callback;

    public BiometricCallback(ResultCallback callback) {
        super();

        this.callback = callback;
    }

    @Override
    public final void onAuthenticationError(int code, CharSequence errString) {
        ResultCallback resultCallback = this.callback;
        Boolean bool = Boolean.FALSE;
        // An error completes with false and the system text, or with "error" when that text is
        // null. Failed attempts that the prompt lets the user retry are not overridden, so they
        // leave the callback pending.
        String str = errString != null ? errString.toString() : null;
        resultCallback.invoke(bool, str != null ? str : "error");
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        ResultCallback resultCallback = this.callback;
        Boolean bool = Boolean.TRUE;
        String str = "ok";
        resultCallback.invoke(bool, str);
    }
}
