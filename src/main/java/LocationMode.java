/**
 * Location collection mode: one of LocationMode.MODE_FIRST, LocationMode.MODE_SECOND or
 * LocationMode.MODE_THIRD.<br>
 * <br>
 * MODE_FIRST means that no location will be collected.
 */

public class LocationMode {
    /**
     * The private constructor limits instances to these three. getMode yields 0, 1 or 2, the ints
     * Config.getLocationMode returns.
     */
    public static final LocationMode MODE_FIRST = new LocationMode(0);

    public static final LocationMode MODE_SECOND = new LocationMode(1);

    public static final LocationMode MODE_THIRD = new LocationMode(2);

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
