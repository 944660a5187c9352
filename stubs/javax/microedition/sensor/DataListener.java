// Stand-in for JSR-256 (Mobile Sensor API) javax.microedition.sensor.DataListener: no registry serves it.
// Only the members AccelerometerReader calls; the acceleration sensor behind it is
// org.microemu.cldc.sensor.Connection.
package javax.microedition.sensor;

public interface DataListener {
    void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}
