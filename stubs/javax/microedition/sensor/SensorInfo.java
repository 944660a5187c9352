// Stand-in for JSR-256 (Mobile Sensor API) javax.microedition.sensor.SensorInfo: no registry serves it.
// Only the members AccelerometerReader calls; the acceleration sensor behind it is
// org.microemu.cldc.sensor.Connection.
package javax.microedition.sensor;

public interface SensorInfo {
    String getUrl();

    ChannelInfo[] getChannelInfos();
}
