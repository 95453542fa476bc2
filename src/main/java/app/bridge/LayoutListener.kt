/*
 * Readiness callback for a preview that LayerController moved: the preview was already answered
 * for when it first opened, so nothing is reported again.
 */
package app.bridge

class LayoutListener : (Boolean, String?) -> Any {
    override fun invoke(ok: Boolean, error: String?): Any = Unit
}
