/*
 * Checks notifications that the page asks for through the AndroidApp bridge and those the app
 * schedules with AlarmManager. Scheduled specs are JSON strings in the "fhta_alarms" preferences,
 * keyed by id. When an alarm fires, the notification is posted and the spec is either deleted or,
 * for a repeating alarm, moved forward by its interval and armed again. Permission prompts are
 * answered with answerPermissions, and results reach the page as fhta:notification and
 * fhta:scheduled events. At launch the stored specs are replayed: overdue ones fire at once and
 * future ones are armed.
 */
package com.garvora.shell

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import app.bridge.WebBridge
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Page notifications and the app's own (channel, post, schedule, fire, re-arm, cancel, open). */
class NotificationsTest : AppTestSupport() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
    private val store get() = app.getSharedPreferences("fhta_alarms", Context.MODE_PRIVATE)
    private fun bridge() = shadowOf(activity.webView).getJavascriptInterface("AndroidApp") as WebBridge
    /**
     * Granting POST_NOTIFICATIONS in advance means no prompt appears, so calls complete without
     * answerPermissions.
     */
    private fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun channelIsCreatedAtStartUnlessNotificationsAreOff() {
        startApp()
        assertNotNull(nm.getNotificationChannel("fhta_default"))
        // The first app is torn down and its channel deleted, so the second start begins with no
        // channel; with notifications disabled, none is created.
        controller.pause().stop().destroy()
        nm.deleteNotificationChannel("fhta_default")
        startApp("""{"notifications":{"enabled":false}}""")
        assertNull(nm.getNotificationChannel("fhta_default"))
    }

    @Test
    fun pageShowsANotification() {
        allowNotifications()
        startApp()
        bridge().showNotification(5, "Hello", "Short", "The long text")
        idle()
        val n = shadowOf(nm).getNotification(5)
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("The long text", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals("fhta_default", n.channelId)
        // The result event carries only the id and ok on success.
        assertEquals("""{"id":5,"ok":true}""", event("fhta:notification").toString())
    }

    @Test
    fun deniedPermissionBlocksShowingAndScheduling() {
        startApp()
        // Without the permission, the call waits for the prompt, and denying it reports the error
        // "blocked".
        bridge().showNotification(5, "Hello", "Short", "")
        answerPermissions(false)
        assertEquals("blocked", event("fhta:notification")!!.getString("error"))
        // A zero sixth argument gives a one-shot alarm here, while 60_000 in the repeating test
        // arms it again a minute later.
        bridge().scheduleNotification(6, "Later", "Body", System.currentTimeMillis() + 60_000, null, 0, false)
        answerPermissions(false)
        assertEquals("""{"id":6,"ok":false,"error":"blocked"}""", event("fhta:scheduled").toString())
        // A denied schedule arms no alarm.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        bridge().showNotification(7, "Hello", "Short", "")
        // Granting lets the pending call finish with ok true.
        answerPermissions(true)
        assertEquals("""{"id":7,"ok":true}""", event("fhta:notification").toString())
    }

    @Test
    fun scheduledNotificationFiresAndItsTapOpensTheApp() {
        allowNotifications()
        // Allowing exact alarms makes canScheduleExact true and gives the alarm an exact window.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        startApp()
        val at = System.currentTimeMillis() + 60_000
        val url = "https://appassets.androidplatform.net/news.html"
        assertTrue(bridge().canScheduleExact())
        bridge().scheduleNotification(7, "News", "Read it", at, url, 0, true)
        idle()
        assertEquals("""{"id":7,"ok":true}""", event("fhta:scheduled").toString())
        // listNotifications returns the stored specs as a JSON array, url included.
        assertEquals(url, JSONArray(bridge().listNotifications()).getJSONObject(0).getString("url"))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType())
        assertEquals(at, alarm.triggerAtMs)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)

        // Firing posts the body as the notification text and removes the one-shot spec from the
        // store.
        alarms.fireAlarm(alarm)
        idle()
        val n = shadowOf(nm).getNotification(7)
        assertEquals("Read it", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(store.all.isEmpty())

        // The tap's intent starts an activity, and handing it to the running activity through
        // newIntent makes the page load the URL and receive fhta:deeplink.
        n.contentIntent.send()
        controller.newIntent(shadowOf(app).nextStartedActivity)
        idle()
        assertEquals(url, shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(url, event("fhta:deeplink")!!.getString("url"))
    }

    @Test
    fun repeatingAlarmIsArmedAgainAfterFiringAndInexactWithoutExactAlarms() {
        // With exact alarms denied, the alarm falls back to an inexact window.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        allowNotifications()
        startApp()
        assertFalse(bridge().canScheduleExact())
        val at = System.currentTimeMillis() + 1_000
        bridge().scheduleNotification(8, "Tick", "Every minute", at, null, 60_000, true)
        val first = alarms.scheduledAlarms.single()
        assertTrue(first.windowLengthMs != ShadowAlarmManager.WINDOW_EXACT)
        alarms.fireAlarm(first)
        idle()
        assertNotNull(shadowOf(nm).getNotification(8))
        // After firing, both the armed alarm and the stored "at" move on by the interval: at +
        // 60_000.
        assertEquals(at + 60_000, alarms.scheduledAlarms.single().triggerAtMs)
        assertEquals(at + 60_000, JSONObject(store.getString("8", null)!!).getLong("at"))
    }

    @Test
    fun cancelRemovesAlarmStoredSpecAndNotification() {
        allowNotifications()
        startApp()
        // The same id 9 is both shown and scheduled, and a single cancel removes the alarm, the
        // stored spec ("[]") and the shown notification.
        bridge().showNotification(9, "Shown", "Body", "")
        bridge().scheduleNotification(9, "Again", "Body", System.currentTimeMillis() + 60_000, null, 0, false)
        bridge().cancelNotification(9)
        idle()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals("[]", bridge().listNotifications())
        assertNull(shadowOf(nm).getNotification(9))
    }

    @Test
    fun launchFiresOverdueAlarmsAndArmsFutureOnes() {
        allowNotifications()
        val now = System.currentTimeMillis()
        // Id 1 is overdue by 1 s, id 2 is due in an hour, and key 3 holds text that is not JSON,
        // which the start must survive.
        store.edit()
            .putString("1", JSONObject().put("id", 1).put("title", "Missed").put("body", "b").put("at", now - 1_000).toString())
            .putString("2", JSONObject().put("id", 2).put("title", "Soon").put("body", "b").put("at", now + 3_600_000).toString())
            .putString("3", "not json")
            .commit()
        startApp()
        // The replay finishes asynchronously, so this polls for up to 5 s, idling the main looper
        // each time, until an alarm is armed and spec 1 is gone.
        val deadline = System.currentTimeMillis() + 5_000
        while ((alarms.scheduledAlarms.isEmpty() || store.contains("1")) && System.currentTimeMillis() < deadline) { Thread.sleep(20); idle() }
        assertEquals("Missed", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TITLE))
        assertFalse(store.contains("1"))
        // Only the future spec is armed, at its stored time; the malformed entry arms nothing.
        assertEquals(now + 3_600_000, alarms.scheduledAlarms.single().triggerAtMs)
    }
}
