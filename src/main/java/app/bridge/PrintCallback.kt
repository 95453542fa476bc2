/*
 * Receives the result of the print-colour style script and then prints the page it ran in through
 * the bridge's print helper.
 */
package app.bridge

import android.webkit.ValueCallback
import android.webkit.WebView

/** Prints [view] under [jobName] once the style script has run; the script's value is ignored. */
class PrintCallback(
    val printer: Lazy<PrintHelper>,
    val view: WebView,
    val jobName: String,
) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        printer.value.printPdf(view, jobName)
    }
}
