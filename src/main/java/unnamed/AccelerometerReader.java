/*
 * Reads a three-axis accelerometer through the Mobile Sensor API and passes each sample on to a
 * DataListener2. create() checks that the sensor API is present, and in mode 0 findSensor() picks
 * the first user acceleration sensor and stores its URL, channel names and measurement ranges.
 * open() must then be called to connect and register this object as the sensor's listener. Each
 * dataReceived() callback copies the latest integer of each channel into a shared three-slot array
 * and forwards it, and close() ends the connection.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.MeasurementRange;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public class AccelerometerReader implements DataListener {
    /**
     * Sensor URL set by findSensor() and used by open(); only mode 0 assigns it.
     */
    private String url;
    private SensorConnection connection;
    private int mode;           // only mode 0 reads the accelerometer channels
    /**
     * Per channel, one entry per reported range, holding the smallest value, largest value and
     * resolution, each truncated to int.
     */
    private int [][][] measurementRanges;
    /**
     * Names of the three channels in sensor order; dataReceived() matches incoming data against
     * these names to choose the slot in channelValues.
     */
    private String [] channelNames = new String[3];
    /**
     * Latest value of each channel. The same array is reused and handed to the listener on every
     * callback, so its contents change with the next sample.
     */
    private int[] channelValues = new int[3];
    private DataListener2 listener;

    private AccelerometerReader() {
    }

    /**
     * Returns null when the sensor API system property is absent or findSensor() rejects the
     * device; the reader has no connection until open() is called.
     */
    public static AccelerometerReader create(int mode) {
        if (System.getProperty("microedition.sensor.version") == null)
        {
            System.out.println("Error: Sensor not supported!");
            return null;
        }
        AccelerometerReader reader = new AccelerometerReader();
        reader.mode = mode;
        if (!reader.findSensor())
        {
            reader = null;
            return null;
        }
        return reader;
    }

    public boolean open(DataListener2 listener) {
        // Open connection
        try{
            this.connection = (SensorConnection) Connector.open(this.url);
            this.listener = listener;
            // A buffer size of 1 asks for a callback per single sample, so each Data entry carries
            // one value per channel.
            this.connection.setDataListener(this, 1);
            System.out.println("Sensor opened!");
            return true;
        }catch(IOException e){
            e.printStackTrace();
            System.out.println("Failed to open sensor!");
            return false;
        }
    }

    public void close() {
        try {
            connection.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * In mode 0 this succeeds only if an acceleration sensor exists, has exactly three channels
     * and none of them reports double or object data; other modes return true without looking for
     * a sensor.
     */
    private boolean findSensor() {
        if ((mode == 0))
        {
            SensorInfo[] infos = SensorManager.findSensors("acceleration","user");
            if (infos.length == 0){
                System.out.println("No accelerometer sensor found");
                return false;
            }
            // Only the first matching sensor is used.
            SensorInfo info = infos[0];
            url = info.getUrl();
            ChannelInfo[] channelInfos = info.getChannelInfos();

            if (channelInfos.length != 3){
                System.out.println("A accelerometer should support 3 channels but reports " + channelInfos.length);
                return false;
            }

            measurementRanges = new int[channelInfos.length][][];

            for(int i=0;i<channelInfos.length;i++){
                ChannelInfo channelInfo = channelInfos[i];
                channelNames[i] = channelInfo.getName();
                System.out.println(" getName: "+ channelNames[i]);
                //Must ensure that the return value of .getDataType equals .TYPE_INT
                switch(channelInfo.getDataType()){
                case ChannelInfo.TYPE_INT:{
                    System.out.println(" Data type: TYPE_INT");
                    break;
                }
                case ChannelInfo.TYPE_DOUBLE:{
                    System.out.println(" Data type: TYPE_DOUBLE, Should be TYPE_INT");
                    return false;
                }
                case ChannelInfo.TYPE_OBJECT:{
                    System.out.println(" Data type: TYPE_OBJECT, Should be TYPE_INT");
                    return false;
                }
                // Data types other than the three named ones are accepted.
                default:
                    break;
                }

                MeasurementRange[] ranges = channelInfo.getMeasurementRanges();
                measurementRanges[i] = new int[ranges.length][];
                for(int j=0;j<ranges.length;j++){
                    MeasurementRange range = ranges[j];
                    measurementRanges[i][j] = new int[3];
                    measurementRanges[i][j][0] = (int) range.getSmallestValue();
                    measurementRanges[i][j][1] = (int) range.getLargestValue();
                    measurementRanges[i][j][2] = (int) range.getResolution();
                }
            }
        }
        return true;
    }

    public void dataReceived(SensorConnection conn, Data[] data, boolean isDataLost) {
        if ((mode == 0))
        {
            // Each entry is stored by comparing its channel name with the three saved names; an
            // entry that matches none of them is ignored, and only the first int of each buffer is
            // read.
            for(int i=0;i<data.length;i++){
                if (data[i].getChannelInfo().getName().compareTo(channelNames[0]) == 0)
                    channelValues[0] = data[i].getIntValues()[0];
                else if (data[i].getChannelInfo().getName().compareTo(channelNames[1]) == 0)
                    channelValues[1] = data[i].getIntValues()[0];
                else if (data[i].getChannelInfo().getName().compareTo(channelNames[2]) == 0)
                    channelValues[2] = data[i].getIntValues()[0];
            }
        }
        // In modes other than 0 the listener is still called, with the array left unchanged.
        listener.dataReceived(this, channelValues, isDataLost);
    }
}
