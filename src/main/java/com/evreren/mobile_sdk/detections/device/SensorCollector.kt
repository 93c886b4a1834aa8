/*
 * Listens to the accelerometer and magnetic field sensors, turns the latest readings into pitch,
 * roll and yaw in whole degrees, and appends each changed orientation to every app buffer in
 * touchBuffers. SensorBufferInitializer creates buffers and TouchDataDrain empties them, and each
 * of these locks the touchBuffers map.
 */
package com.evreren.mobile_sdk.detections.device

import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.evreren.mobile_sdk.session.PXSessionsManager
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

object SensorCollector : SensorEventListener {
    private var sensorManager: SensorManager? = null

    val accelerometerValues = FloatArray(3)

    val magneticValues = FloatArray(3)

    val rotationMatrix = FloatArray(9)

    val orientationAngles = FloatArray(3)

    var touchBuffers = HashMap<String, ArrayList<TouchData>>()

    val dispatcher = Dispatchers.Default

    fun start(application: Application) {

        // Repeat calls return early once a manager is set, so listeners are registered only once.
        if (sensorManager != null) return

        sensorManager = application.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Sensors the device lacks are skipped. The last argument is the maximum report latency in
        // microseconds for batching.
        sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.also { accelerometer ->
            sensorManager!!.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL, 2)
        }
        sensorManager!!.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.also { magneticField ->
            sensorManager!!.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_NORMAL, 2)
        }

    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, accelerometerValues, 0, accelerometerValues.size)
        } else if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magneticValues, 0, magneticValues.size)
        }

        // Both arrays keep their previous readings, so an event from either sensor recomputes
        // orientation from the latest pair. Until both have reported, one array is all zeros and
        // the rotation matrix is not updated.
        SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magneticValues)
        SensorManager.getOrientation(rotationMatrix, orientationAngles)

        runBlocking(dispatcher) {
            // This converts radians to whole degrees, truncating toward zero: 0.5 rad gives 28.6,
            // which is stored as 28.
            val pitch = (orientationAngles[1]*180/java.lang.Math.PI).toInt()
            val roll = (orientationAngles[2]*180/java.lang.Math.PI).toInt()
            val yaw = (orientationAngles[0]*180/java.lang.Math.PI).toInt()

            synchronized(touchBuffers) {
                touchBuffers.keys.forEach { key ->

                    val currentList = touchBuffers[key]!!
                    val lastElement = if (currentList.isEmpty()) null else currentList.last()

                    // A sample is added only when at least one angle differs from the buffer's
                    // last entry, so a still device adds nothing.
                    if (lastElement == null || !(lastElement.pitch == pitch && lastElement.roll == roll && lastElement.yaw == yaw)) {

                        // This is the milliseconds since the session manager's start date,
                        // narrowed to Int.
                        val timeStamp = (Date().time - PXSessionsManager.startDate.time).toInt()
                        currentList.add(TouchData(timeStamp,pitch,roll,yaw))

                        // Keep at most the 50 latest entries
                        val numberOfElementsToRemove = maxOf(currentList.size - 50, 0)
                        // With 51 entries, one is removed from the front, leaving the newest 50.
                        if (1 <= numberOfElementsToRemove) {
                            repeat(numberOfElementsToRemove) {
                                currentList.removeFirst()
                            }
                        }

                        touchBuffers[key] = currentList

                    }

                }
            }
        }

    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
