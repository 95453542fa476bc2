/*
 * Wraps one platform call per method for window insets, system bar behaviour and appearance, and
 * biometric prompts; each method only forwards to the object it is given.
 */
package app.bridge;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowApiHelper {
	public static void disableFitsSystemWindows(Window window) { window.setDecorFitsSystemWindows(false); }
	public static void setTransientBarsBehavior(WindowInsetsController controller) {
		controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
	}
	/**
	 * The mask limits the change to the light-status-bar and light-navigation-bar bits, so passing
	 * 0 clears both and passing both flags sets both.
	 */
	public static void setBarsAppearance(WindowInsetsController controller, int appearance) {
		controller.setSystemBarsAppearance(appearance, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
				| WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
	}
	/**
	 * Lets the prompt accept weak or strong biometrics as well as the device credential.
	 */
	public static void allowAuthenticators(BiometricPrompt.Builder builder) {
		builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
				| BiometricManager.Authenticators.BIOMETRIC_STRONG
				| BiometricManager.Authenticators.DEVICE_CREDENTIAL);
	}
}
