/**
 * Location collection mode: one of LocationMode.OFF, LocationMode.NETWORK or
 * LocationMode.CELL.<br>
 * <br>
 * OFF means that no location will be collected.
 */

public class LocationMode {
    /**
     * The private constructor limits instances to these three. getMode yields 0, 1 or 2, the ints
     * Config.getLocationMode returns.
     */
    public static final LocationMode OFF = new LocationMode(0);

    public static final LocationMode NETWORK = new LocationMode(1);

    public static final LocationMode CELL = new LocationMode(2);

    private int mode;

    /**
     * Creates a location mode object.
     * @param mode the location mode id.
     */
    private LocationMode(int mode) {
        super();
        this.mode = mode;
    }

    int getMode() {
        return this.mode;
    }
}
