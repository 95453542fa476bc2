/*
 * Holds one captured image as a data URL string together with its pixel width and height.
 */
package app.bridge;

public final class CapturedFrame {
    public final String dataUrl;
    public final int width;
    public final int height;

    public CapturedFrame(int width, int height, String dataUrl) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dataUrl, "dataUrl");
        this.dataUrl = dataUrl;
        this.width = width;
        this.height = height;
    }
}
