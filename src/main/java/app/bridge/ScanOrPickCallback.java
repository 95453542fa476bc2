/*
 * Receives a two-argument callback and, depending on kind, either finishes setting up the camera
 * scanner screen or collects the URIs returned by a file picker. For kind 0, target is a
 * ScanController, argument is the FrameLayout that hosts the scanner, p1 says whether the camera
 * started and p2 carries an error text. For the other kinds, target is a DeviceBridge, argument is
 * the request id, p1 is the activity result code and p2 is the result Intent. Picked files are
 * handed to a SessionRunnable on a new thread, so the calling thread does not read them.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Kind 0 builds the scanner overlay once the camera has started; any other kind handles a file picker result. */
public final class ScanOrPickCallback implements Function2<Object, Object, Object> {
	/**
	 * Selects the branch in invoke(): 0 sets up the scanner, and every other value handles a picker
	 * result.
	 */
	public final int kind;
	public final Object target;
	public final Object argument;

	public ScanOrPickCallback(Object target, Object argument, int kind) {
		this.kind = kind;
		this.target = target;
		this.argument = argument;
	}

	@Override
	public final Object invoke(Object p1, Object p2) {
		try {
			switch (this.kind) {
				case 0:
					FrameLayout frame = (FrameLayout)this.argument;
					// Unboxing throws NullPointerException if p1 is null; that exception, or a
					// ClassCastException, reaches the outer catch and is rethrown unchanged.
					boolean granted = (boolean)p1;
					String err = (String)p2;

					// When the camera failed, the scan ends with ok false and the given error, or
					// "camera_failed" when p2 is null, and no views are added.
					if (!granted) {
						JSONObject failure = new JSONObject().put("ok", false)
								.put("error", err != null ? err : "camera_failed");
						Intrinsics.checkNotNullExpressionValue(failure, "put(...)");
						((ScanController)this.target).stopScan(failure);
					} else {
						ScannerPreview previewView = new ScannerPreview((ScanController)this.target);
						frame.addView(previewView, new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.MATCH_PARENT));

						// Posted rather than run now so that it executes after the frame has been
						// laid out; DeferredTask kind 0 copies the frame size into the controller
						// and does nothing while the width or height is still zero.
						frame.post(new DeferredTask(frame, (ScanController)this.target, 0));

						// The insets stay 0 when getRootWindowInsets returns null, for example
						// before the decor view is attached, so the labels and the hint are then
						// placed without system bar offsets.
						int topIns = 0, botIns = 0;
						Activity act = ((ScanController)this.target).activity;
						WindowInsets insets = act.getWindow().getDecorView().getRootWindowInsets();
						if (insets != null) {
							topIns = insets.getSystemWindowInsetTop();
							botIns = insets.getSystemWindowInsetBottom();
						}
						// The first label sits at top-start and cancels the scan through
						// CancelResponder kind 0.
						ScanController.addLabel((ScanController)this.target, frame, topIns, botIns,
								"\u2715", Gravity.TOP | Gravity.START,
								new CancelResponder(0, (ScanController)this.target)
						);

						// Created once here and passed to the second label's ToggleOrToast
						// handler, so every tap on that label uses the same object.
						Ref.BooleanRef torchOn = new Ref.BooleanRef();
						torchOn.element = ((ScanController)this.target).camera.torch;
						ScanController.addLabel((ScanController)this.target, frame, topIns, botIns,
								"\uD83D\uDD26", Gravity.TOP | Gravity.END,
								new ToggleOrToast(torchOn, (ScanController)this.target, 0)
						);
						TextView hint = new TextView(act);
						// Only the language part of the default locale is matched; "id" and "in"
						// are both codes for Indonesian and share one text, and an unknown or null
						// language gets the English hint.
						String lang = Locale.getDefault().getLanguage();
						String hintText;
						if (lang != null) {
							switch (lang) {
								case "ar": hintText = "\u0636\u0639 \u0627\u0644\u0631\u0645\u0632 \u062f\u0627\u062e\u0644 \u0627\u0644\u0625\u0637\u0627\u0631"; break;
								case "bn": hintText = "\u0995\u09cb\u09a1\u099f\u09bf \u09ab\u09cd\u09b0\u09c7\u09ae\u09c7\u09b0 \u09ad\u09bf\u09a4\u09b0\u09c7 \u09b0\u09be\u0996\u09c1\u09a8"; break;
								case "de": hintText = "Code in den Rahmen halten"; break;
								case "es": hintText = "Coloca el c\u00f3digo dentro del marco"; break;
								case "fr": hintText = "Placez le code dans le cadre"; break;
								case "hi": hintText = "\u0915\u094b\u0921 \u0915\u094b \u092b\u094d\u0930\u0947\u092e \u0915\u0947 \u0905\u0902\u0926\u0930 \u0930\u0916\u0947\u0902"; break;
								case "id":
								case "in": hintText = "Arahkan kode ke dalam bingkai"; break;
								case "ja": hintText = "\u30b3\u30fc\u30c9\u3092\u67a0\u5185\u306b\u5408\u308f\u305b\u3066\u304f\u3060\u3055\u3044"; break;
								case "pt": hintText = "Posicione o c\u00f3digo dentro da moldura"; break;
								case "ru": hintText = "\u041f\u043e\u043c\u0435\u0441\u0442\u0438\u0442\u0435 \u043a\u043e\u0434 \u0432 \u0440\u0430\u043c\u043a\u0443"; break;
								case "ta": hintText = "\u0b95\u0bc1\u0bb1\u0bbf\u0baf\u0bc0\u0b9f\u0bcd\u0b9f\u0bc8 \u0b9a\u0b9f\u0bcd\u0b9f\u0ba4\u0bcd\u0ba4\u0bc1\u0b95\u0bcd\u0b95\u0bc1\u0bb3\u0bcd \u0bb5\u0bc8\u0b95\u0bcd\u0b95\u0bb5\u0bc1\u0bae\u0bcd"; break;
								case "tr": hintText = "Kodu \u00e7er\u00e7evenin i\u00e7ine getirin"; break;
								case "zh": hintText = "\u5c06\u7801\u653e\u5165\u6846\u5185"; break;
								default: hintText = "Point the camera at a QR code or barcode";
							}
						} else hintText = "Point the camera at a QR code or barcode";
						hint.setText(hintText);
						hint.setTextColor(Color.WHITE);
						hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
						hint.setGravity(Gravity.CENTER);
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.WRAP_CONTENT,
								Gravity.BOTTOM
						);
						// Lifts the hint above the bottom system bar plus 96 dp; for example, a 48
						// px bottom inset on a screen where 96 dp is 288 px gives a 336 px margin.
						lp.bottomMargin = botIns + ((ScanController)this.target).dpToPx(96);
						frame.addView(hint, lp);
					}
					return Unit.INSTANCE;
				default: {
					DeviceBridge bridge = (DeviceBridge)this.target;
					String reqId = (String)this.argument;
					// A result other than RESULT_OK, or a null Intent, is reported as a
					// "cancelled" filePicked error.
					int resultCode = (int)p1;
					Intent data = (Intent)p2;
					if (resultCode == Activity.RESULT_OK && data != null) {
						List<Uri> uris = new ArrayList<>();
						// Multi-select results arrive in ClipData, and their items are collected
						// first, in order.
						ClipData clip = data.getClipData();
						if (clip != null) {
							for (int i = 0, n = clip.getItemCount(); i < n; i++)
								uris.add(clip.getItemAt(i).getUri());
						}
						Uri single = data.getData();
						// The single data URI is added only if the clip did not already contain
						// it, so a picker that fills both does not yield the same file twice.
						if (single != null && !uris.contains(single)) uris.add(single);
						// SessionRunnable kind 3 gets the URI list, the bridge and the request id;
						// the list is empty if the Intent had neither clip data nor a data URI.
						Thread thread = new Thread(new SessionRunnable(uris, bridge, reqId, 3));
						thread.start();
					} else bridge.sendError("filePicked", reqId, "cancelled");
					return Unit.INSTANCE;
				}
			}
		} catch (Throwable thrown) {
			// Any throwable, including a JSONException from put, leaves invoke() as it was thrown, so
			// callers see the original exception.
			throw sneakyThrow(thrown);
		}
	}

	/** Rethrows checked exceptions (such as JSONException) without declaring them. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
