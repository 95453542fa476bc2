/*
 * Forwards the MediaRecorder constructor that takes a Context, added in API 31.
 */
package app.bridge;

import android.content.Context;
import android.media.MediaRecorder;

public abstract class MediaRecorderApi31 {
	public static MediaRecorder create(Context context) { return new MediaRecorder(context); }
}
