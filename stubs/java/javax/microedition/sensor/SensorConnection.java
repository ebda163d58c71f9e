/*
 * Stand-in for the JSR-256 sensor API: an open sensor (called members only).
 */
package javax.microedition.sensor;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {
    Data[] getData(int bufferSize) throws IOException;
}
