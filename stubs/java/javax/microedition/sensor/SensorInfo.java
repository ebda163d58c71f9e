/*
 * Stand-in for the JSR-256 sensor API: what a sensor offers (called members only).
 */
package javax.microedition.sensor;

public interface SensorInfo {
    ChannelInfo[] getChannelInfos();

    String getUrl();
}
