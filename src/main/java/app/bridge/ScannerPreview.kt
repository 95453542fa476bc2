/*
 * The scanner's overlay: the camera image is dimmed outside a square frame with a white border.
 * The frame is 68 % of the shorter side, centred across and placed at (height - frame) / 2.4, the
 * area decodeQrImage reads.
 */
package app.bridge

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

class ScannerPreview(val scanner: ScanController) : View(scanner.activity) {

    private val mask = Paint().apply { color = Color.argb(120, 0, 0, 0) }
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = scanner.dpToPx(3).toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val frame = minOf(w, h) * 0.68f
        val left = (w - frame) / 2f
        val top = (h - frame) / 2.4f
        canvas.drawRect(0f, 0f, w, top, mask)
        canvas.drawRect(0f, top + frame, w, h, mask)
        canvas.drawRect(0f, top, left, top + frame, mask)
        canvas.drawRect(left + frame, top, w, top + frame, mask)
        val radius = scanner.dpToPx(12).toFloat()
        canvas.drawRoundRect(left, top, left + frame, top + frame, radius, radius, border)
    }
}
