// Stand-in for JSR-256 (Mobile Sensor API) javax.microedition.sensor.MeasurementRange: no registry serves it.
// Only the members AccelerometerReader calls; the acceleration sensor behind it is
// org.microemu.cldc.sensor.Connection.
package javax.microedition.sensor;

public class MeasurementRange {
    private final double smallest;
    private final double largest;
    private final double resolution;

    public MeasurementRange(double smallest, double largest, double resolution) {
        this.smallest = smallest;
        this.largest = largest;
        this.resolution = resolution;
    }

    public double getSmallestValue() {
        return smallest;
    }

    public double getLargestValue() {
        return largest;
    }

    public double getResolution() {
        return resolution;
    }
}
