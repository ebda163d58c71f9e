/*
 * Stand-in for the JSR-256 sensor API: the values of one channel (called members only).
 */
package javax.microedition.sensor;

public interface Data {
    double[] getDoubleValues();
}
