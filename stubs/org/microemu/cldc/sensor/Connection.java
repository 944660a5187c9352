// Stand-in for the phone's acceleration sensor (JSR-256 "sensor:" connection). MicroEmulator's
// Connector looks up org.microemu.cldc.<protocol>.Connection for a URL. The sensor has three int
// channels axis_x, axis_y, axis_z and reports, every 100 ms while a listener is set, the tilt given
// by the system property xbrowser.tilt ("x,y,z", default "0,0,0") or by a call to setTilt.
package org.microemu.cldc.sensor;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.MeasurementRange;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, SensorConnection, Runnable {

    public static final SensorInfo INFO = new Info();

    private static final ChannelInfo[] CHANNELS = { new Channel("axis_x"), new Channel("axis_y"), new Channel("axis_z") };

    private static int[] tilt = parseTilt(System.getProperty("xbrowser.tilt"));

    private DataListener listener;
    private Thread thread;

    /** Sets the tilt the sensor reports from now on. */
    public static synchronized void setTilt(int x, int y, int z) {
        tilt = new int[] { x, y, z };
    }

    static synchronized int[] getTilt() {
        return tilt;
    }

    static int[] parseTilt(String value) {
        int[] t = new int[3];
        if (value != null) {
            String[] parts = value.split(",");
            for (int i = 0; i < 3 && i < parts.length; i++) {
                t[i] = Integer.parseInt(parts[i].trim());
            }
        }
        return t;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("sensor:acceleration")) {
            throw new ConnectionNotFoundException(name);
        }
        return new Connection();
    }

    /**
     * bufferSize is ignored: each callback carries one value per channel, whereas JSR-256 delivers
     * bufferSize values per channel.
     */
    public synchronized void setDataListener(DataListener listener, int bufferSize) {
        this.listener = listener;
        if (listener != null && thread == null) {
            thread = new Thread(this, "sensor");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void run() {
        while (true) {
            DataListener l;
            synchronized (this) {
                l = listener;
                if (l == null) {
                    thread = null;
                    return;
                }
            }
            int[] t = getTilt();
            Data[] data = new Data[3];
            for (int i = 0; i < 3; i++) {
                data[i] = new Sample(CHANNELS[i], t[i]);
            }
            l.dataReceived(this, data, false);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public synchronized void close() throws IOException {
        listener = null;
    }

    private static class Info implements SensorInfo {
        public String getUrl() {
            return "sensor:acceleration;contextType=user;model=xbrowser";
        }

        public ChannelInfo[] getChannelInfos() {
            return CHANNELS;
        }
    }

    private static class Channel implements ChannelInfo {
        private final String name;

        Channel(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public int getDataType() {
            return TYPE_INT;
        }

        public MeasurementRange[] getMeasurementRanges() {
            // Every channel reports the fixed range -1000 to 1000 with resolution 1, whatever a
            // device's sensor would report.
            return new MeasurementRange[] { new MeasurementRange(-1000, 1000, 1) };
        }
    }

    private static class Sample implements Data {
        private final ChannelInfo channel;
        private final int value;

        Sample(ChannelInfo channel, int value) {
            this.channel = channel;
            this.value = value;
        }

        public ChannelInfo getChannelInfo() {
            return channel;
        }

        public int[] getIntValues() {
            return new int[] { value };
        }
    }
}
