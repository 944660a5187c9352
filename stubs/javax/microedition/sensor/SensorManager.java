// Stand-in for JSR-256 (Mobile Sensor API) javax.microedition.sensor.SensorManager: no registry serves it.
// Only the members AccelerometerReader calls; the acceleration sensor behind it is
// org.microemu.cldc.sensor.Connection.
package javax.microedition.sensor;

public final class SensorManager {
    private SensorManager() {
    }

    /** The one sensor here is the acceleration sensor; any other quantity finds nothing. */
    public static SensorInfo[] findSensors(String quantity, String contextType) {
        // contextType is ignored, and a null quantity finds nothing here, whereas JSR-256 accepts
        // any quantity for null.
        if ("acceleration".equals(quantity)) {
            return new SensorInfo[] { org.microemu.cldc.sensor.Connection.INFO };
        }
        return new SensorInfo[0];
    }
}
