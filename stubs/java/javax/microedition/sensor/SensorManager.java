/*
 * Stand-in for the JSR-256 sensor API (a device this host lacks): one accelerometer, the one in
 * org.microemu.cldc.sensor.Connection.
 */
package javax.microedition.sensor;

public final class SensorManager {

    private SensorManager() {
    }

    /**
     * The accelerometer for quantity "acceleration" (or any quantity when null), else none.
     */
    public static SensorInfo[] findSensors(String quantity, String contextType) {
        if (quantity == null || quantity.equals("acceleration")) {
            return new SensorInfo[] { new org.microemu.cldc.sensor.Connection() };
        }
        return new SensorInfo[0];
    }
}
