/*
 * Forwards single platform calls that turn off status bar and navigation bar contrast enforcement
 * and that let a biometric prompt accept the device credential.
 */
package app.bridge;

import android.hardware.biometrics.BiometricPrompt;
import android.view.Window;

public abstract class ContrastApiHelper {
	public static void disableStatusBarContrast(Window window) { window.setStatusBarContrastEnforced(false); }
	public static void disableNavBarContrast(Window window) { window.setNavigationBarContrastEnforced(false); }
	public static void enableDeviceCredential(BiometricPrompt.Builder builder) {
		builder.setDeviceCredentialAllowed(true);
	}
}
