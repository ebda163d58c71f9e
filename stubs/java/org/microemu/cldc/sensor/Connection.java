/*
 * Stand-in for the phone's accelerometer (a device this host lacks). MicroEmulator opens
 * "sensor:" URLs through this class. It reports the acceleration last given to setAcceleration,
 * level (0, 0, 0) until then, on channels x, y and z.
 */
package org.microemu.cldc.sensor;

import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, SensorConnection, SensorInfo, ChannelInfo {

    private static double[] acceleration = new double[3];

    /**
     * Tilts the stand-in device: x, y and z in the units the sensor reports.
     */
    public static synchronized void setAcceleration(double x, double y, double z) {
        acceleration = new double[] { x, y, z };
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return new Connection();
    }

    public ChannelInfo[] getChannelInfos() {
        return new ChannelInfo[] { this, this, this };
    }

    public String getUrl() {
        return "sensor:acceleration";
    }

    public int getDataType() {
        return TYPE_DOUBLE;
    }

    /**
     * One value per channel, whatever the buffer size asked for.
     */
    public Data[] getData(int bufferSize) {
        final double[] now;
        synchronized (Connection.class) {
            now = acceleration;
        }
        Data[] data = new Data[now.length];
        for (int i = 0; i < now.length; i++) {
            final double value = now[i];
            data[i] = new Data() {
                public double[] getDoubleValues() {
                    return new double[] { value };
                }
            };
        }
        return data;
    }

    public void close() {
    }
}
