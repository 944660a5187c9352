// Stand-in for JSR-256 (Mobile Sensor API) javax.microedition.sensor.ChannelInfo: no registry serves it.
// Only the members AccelerometerReader calls; the acceleration sensor behind it is
// org.microemu.cldc.sensor.Connection.
package javax.microedition.sensor;

public interface ChannelInfo {
    int TYPE_DOUBLE = 1;
    int TYPE_INT = 2;
    int TYPE_OBJECT = 4;

    String getName();

    int getDataType();

    MeasurementRange[] getMeasurementRanges();
}
