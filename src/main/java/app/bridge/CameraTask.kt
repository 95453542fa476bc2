/*
 * Opens the camera for the device bridge in one of three ways, chosen by kind. Kind 0 picks the
 * route: it either starts the system camera app, first requesting CAMERA when the manifest
 * declares it, or asks the bridge for camera permission with a kind 1 task that places an in-app
 * preview over the window. Kind 2 sends an image capture intent that writes a timestamped JPEG and
 * reports it through CameraResultCallback with maxDim and quality.
 */
package app.bridge

import android.content.ClipData
import android.content.Intent
import android.graphics.Color
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.FrameLayout
import app.shell.sharedCacheDir
import app.shell.fileContentUri
import java.io.File

class CameraTask(val bridge: DeviceBridge, val facing: String, val callbackId: String, val maxDim: Int, val quality: Int, val kind: Int) : () -> Any {

    override fun invoke(): Any {
        when (kind) {
            0 -> {
                val activity = bridge.activity
                if (activity.isTrustedPage()) {
                    val front = facing == "front"
                    // The system camera is used when facing is neither front nor starts with
                    // native, or when CAMERA is not declared. For example, back with CAMERA
                    // declared goes there after a permission request, while native-back goes to
                    // the preview.
                    if (!front && !facing.startsWith("native") || !activity.hasPermission(android.Manifest.permission.CAMERA)) {
                        // Photo through the system camera app
                        val startTakePhoto = CameraTask(bridge, facing, callbackId, maxDim, quality, 2)
                        if (activity.hasPermission(android.Manifest.permission.CAMERA)) {
                            // The kind 2 task is handed to MediaPermissionCallback with bridge and
                            // callbackId instead of being run here.
                            activity.askPermissions(arrayOf(android.Manifest.permission.CAMERA), false, MediaPermissionCallback(startTakePhoto, bridge, callbackId))
                        } else {
                            startTakePhoto()
                        }
                    } else {
                        // In-app camera preview
                        bridge.requestCameraPermission("camera", callbackId, CameraTask(bridge, callbackId, facing, maxDim, quality, 1))
                    }
                }
                return Unit
            }

            1 -> {
                // Built with the facing mode in callbackId and the request id in facing
                val facingMode = callbackId
                val front = facingMode == "front" || facingMode == "native-front"
                val activity = bridge.activity
                val root = activity.window.decorView as ViewGroup
                val background = FrameLayout(activity).apply { setBackgroundColor(Color.BLACK); isClickable = true }
                root.addView(background, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                val camera = CameraController(activity)
                val sessionRef = kotlin.jvm.internal.Ref.BooleanRef()
                val id = facing
                // One teardown object holds the session ref, camera, overlay, bridge and request
                // id; the bridge keeps it wrapped in cameraCloser and the camera callback gets it
                // too.
                val teardown = PhotoRequest(sessionRef, camera, root, background, bridge, id)
                bridge.cameraCloser = CancelResponder(1, teardown)
                val density = activity.resources.displayMetrics.density
                val previewRef = kotlin.jvm.internal.Ref.BooleanRef()
                camera.callback = ResultHandler(2, teardown)
                val insets = activity.window.decorView.rootWindowInsets
                // Missing window insets count as 0.
                val topInset = insets?.systemWindowInsetTop ?: 0
                val bottomInset = insets?.systemWindowInsetBottom ?: 0
                // The preview listener receives the density, the insets read at start, previewRef,
                // maxDim and quality along with the overlay and camera.
                camera.openPreview(background, front, 0, 0, 0, 0, null, onPreviewReady = CameraPreviewListener(teardown, camera, front, bridge, background, density, topInset, bottomInset, previewRef, maxDim, quality))
                return Unit
            }

            else -> {
                val activity = bridge.activity
                val dir = sharedCacheDir(activity)
                // The photo goes to the directory from sharedCacheDir, named photo_ plus the
                // current milliseconds, for example photo_1700000000000.jpg.
                val file = File(dir, "photo_" + System.currentTimeMillis() + ".jpg")
                val output = fileContentUri(activity, file)
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // Putting the output Uri in clipData lets the read and write grant flags apply to
                // it for the camera app.
                intent.clipData = ClipData.newRawUri("", output)
                // For front facing, three extras request the front lens; the capture app decides
                // whether to honour them.
                if (facing == "front") { intent.putExtra("android.intent.extras.CAMERA_FACING", 1); intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1); intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true) }
                // The result arrives in CameraResultCallback, which gets the file together with
                // maxDim, quality and callbackId.
                activity.launchForResult(intent, CameraResultCallback(maxDim, quality, bridge, file, callbackId))
                return Unit
            }
        }
    }
}
