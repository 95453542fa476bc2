/*
 * Turns the outcome of a BiometricPrompt into one ResultCallback.invoke call that carries a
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
        // An error completes with false and the system text, or with "error" when that text is
        // null. Failed attempts that the prompt lets the user retry are not overridden, so they
        // leave the callback pending.
        String message = errString != null ? errString.toString() : null;
        this.callback.invoke(Boolean.FALSE, message != null ? message : "error");
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        this.callback.invoke(Boolean.TRUE, "ok");
    }
}
