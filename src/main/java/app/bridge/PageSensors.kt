package app.bridge

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.SystemClock
import app.shell.applyOrientation
import com.garvora.shell.MainActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * The page's sensors: readings of the sensors started by name go to the page as "fhta:sensor",
 * the compass heading as "fhta:compass". MainActivity unregisters everything on pause and
 * registers [trackedSensors] and the compass again on resume.
 */
class PageSensors(private val activity: MainActivity) : SensorEventListener {

    val sensorManager: SensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /** Sensors started by the page, by the page's name. */
    val trackedSensors = HashMap<String, Sensor>()
    private val intervals = HashMap<Sensor, Long>()
    private val lastSent = HashMap<Sensor, Long>()

    /** Whether the compass runs (again) when the activity resumes. */
    var resumeActive = false
    private val rotation = FloatArray(9)
    private val angles = FloatArray(3)

    private fun compassSensor(): Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

    /** Turns the compass on or off; false when the device has no rotation sensor. */
    fun setCompass(on: Boolean): Boolean {
        if (on && compassSensor() == null) return false
        resumeActive = on
        setActive(on)
        return true
    }

    fun setActive(on: Boolean) {
        val sensor = compassSensor() ?: return
        if (on) sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        else if (sensor !in trackedSensors.values) sensorManager.unregisterListener(this, sensor)
    }

    /** Starts the named sensor; step counting first asks for activity recognition (API 29+). */
    fun start(type: String, intervalMs: Long): Boolean {
        val sensorType = sensorType(type) ?: return false
        if (sensorManager.getDefaultSensor(sensorType) == null) return false
        if ((type == "steps" || type == "step_detector") && Build.VERSION.SDK_INT >= 29 &&
            activity.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            activity.askPermissions(arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), false, PermissionGatedAction(this, type, intervalMs))
            return true
        }
        return schedule(type, intervalMs)
    }

    /** Registers the named sensor, sending at most one reading per [intervalMs]. */
    fun schedule(type: String, intervalMs: Long): Boolean {
        val sensor = sensorType(type)?.let { sensorManager.getDefaultSensor(it) } ?: return false
        stop(type)
        trackedSensors[type] = sensor
        intervals[sensor] = intervalMs
        return sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
    }

    fun stop(type: String) {
        val sensor = trackedSensors.remove(type) ?: return
        intervals.remove(sensor)
        lastSent.remove(sensor)
        if (sensor !in trackedSensors.values && !(resumeActive && sensor == compassSensor())) {
            sensorManager.unregisterListener(this, sensor)
        }
    }

    fun lockOrientation(value: String) {
        activity.applyOrientation(value)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val sensor = event.sensor
        if (resumeActive && sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotation, event.values)
            SensorManager.getOrientation(rotation, angles)
            val heading = (Math.toDegrees(angles[0].toDouble()) + 360) % 360
            activity.postEvent("fhta:compass", JSONObject().put("heading", heading))
        }
        for ((name, tracked) in trackedSensors) {
            if (tracked != sensor) continue
            val now = SystemClock.elapsedRealtime()
            if (now - (lastSent[sensor] ?: 0L) < (intervals[sensor] ?: 0L)) return
            lastSent[sensor] = now
            val values = JSONArray()
            for (v in event.values) values.put(v.toDouble())
            activity.postEvent("fhta:sensor", JSONObject().put("type", name).put("values", values)
                .put("accuracy", event.accuracy).put("timestamp", System.currentTimeMillis()))
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    companion object SensorHub {
        /** Android sensor type for the page's sensor name, or null for an unknown name. */
        @JvmStatic
        fun sensorType(name: String): Int? = when (name) {
            "accelerometer" -> Sensor.TYPE_ACCELEROMETER
            "gyroscope" -> Sensor.TYPE_GYROSCOPE
            "magnetometer" -> Sensor.TYPE_MAGNETIC_FIELD
            "light" -> Sensor.TYPE_LIGHT
            "proximity" -> Sensor.TYPE_PROXIMITY
            "pressure" -> Sensor.TYPE_PRESSURE
            "gravity" -> Sensor.TYPE_GRAVITY
            "linear_acceleration" -> Sensor.TYPE_LINEAR_ACCELERATION
            "rotation" -> Sensor.TYPE_ROTATION_VECTOR
            "humidity" -> Sensor.TYPE_RELATIVE_HUMIDITY
            "temperature" -> Sensor.TYPE_AMBIENT_TEMPERATURE
            "steps" -> Sensor.TYPE_STEP_COUNTER
            "step_detector" -> Sensor.TYPE_STEP_DETECTOR
            else -> null
        }
    }
}
