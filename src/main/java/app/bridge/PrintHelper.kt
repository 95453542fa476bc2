/*
 * Prints a WebView through the system PrintManager, using the job name for both the document
 * adapter and the print job.
 */
package app.bridge

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import com.garvora.shell.MainActivity

/** Sends a WebView's content to the Android print service. */
class PrintHelper(@JvmField val activity: MainActivity) {
    @JvmField
    var spool: WebView? = null

    fun printPdf(webView: WebView, jobName: String) {
        val pm = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val adapter = webView.createPrintDocumentAdapter(jobName)
        // The default PrintAttributes set no media size or margins, so those come from the print
        // service or the user.
        pm.print(jobName, adapter, PrintAttributes.Builder().build())
    }
}
