/*
 * Stand-in for the JSR-256 sensor API: one channel of a sensor (called members only).
 */
package javax.microedition.sensor;

public interface ChannelInfo {
    int TYPE_DOUBLE = 1;

    int getDataType();
}
