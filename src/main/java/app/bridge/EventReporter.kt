/*
 * Runs one of two deferred jobs, fixed by which constructor was used. The first delivers an NFC
 * result to an NfcBridge; the second reports a "seen" event over HTTP. mode records which
 * constructor ran and decides how run casts target.
 */
package app.bridge

import android.content.Context
import android.nfc.NfcAdapter
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Mode 0 finishes a pending NFC read if it is still the current one; mode 1 posts a
 * "seen" event for a version.
 */
class EventReporter : Runnable {
    val mode: Int
    val version: Int
    /**
     * Holds an NfcBridge in mode 0 and a Context in mode 1; run casts it to match.
     */
    val target: Any
    val eventId: String
    val payload: JSONObject

    constructor(version: Int, host: NfcBridge, eventId: String, payload: JSONObject) {
        this.mode = 0
        this.version = version
        this.target = host
        this.eventId = eventId
        this.payload = payload
    }

    constructor(payload: JSONObject, context: Context, version: Int, eventId: String) {
        this.mode = 1
        this.payload = payload
        this.target = context
        this.version = version
        this.eventId = eventId
    }

    override fun run() {
        if (mode == 0) {
            val nfc = target as NfcBridge
            // Ignore results of a superseded request
            if (version == nfc.requestCount && nfc.pendingId == eventId) {
                // pendingId is cleared before sending, so a second run of the same result fails
                // the check above and sends nothing.
                nfc.pendingId = null
                val activity = nfc.activity
                // Reader mode is switched off only once. Any failure from the adapter is ignored,
                // so the event is still sent.
                if (nfc.readerModeEnabled) {
                    nfc.readerModeEnabled = false
                    try {
                        NfcAdapter.getDefaultAdapter(activity)?.disableReaderMode(activity)
                    } catch (ignored: Throwable) {
                    }
                }
                nfc.sendEvent(eventId, payload)
            }
            return
        }
        val ctx = target as Context
        var connection: HttpURLConnection? = null
        try {
            // The URL is the base derived from payload, then the package name, then "/seen".
            // payload itself is not sent in the body.
            connection = URL(RollupManager.baseUrl(payload) + ctx.packageName + "/seen").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use {
                // The body holds only version and event, for example {"version":3,"event":"x"}.
                it.write(
                    JSONObject().put("version", version).put("event", eventId).toString().toByteArray(Charsets.UTF_8)
                )
            }
            // Reading responseCode waits for the server's reply. The connect and read waits are
            // each capped at 10 seconds, and any error is swallowed.
            connection.responseCode
            connection.disconnect()
        } catch (ignored: Throwable) {
            connection?.disconnect()
        }
    }
}
