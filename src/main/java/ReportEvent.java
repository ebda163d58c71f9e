/*
 * Builds an event at construction: the caller's Hashtable of attributes is copied into a Vector of
 * Property entries, and the time zone offset and timestamp are fixed then, though setters can
 * overwrite them later. getAttributes returns the live Vector, so changes through it alter the
 * event.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One analytics event with its attributes, the time zone offset from DeviceProperties, and an
 * optional payload.
 */
class ReportEvent {

    static String TYPE_OPT_IN = "optIn";
    static String TYPE_OPT_OUT = "optOut";
    static String TYPE_UNFINISHED_SESSION = "unfinishedSession";
    static String FLAG_F = "F";

    /**
     * These alias constants hold the same strings as the constants above, so either name compares
     * equal.
     */
    static String TYPE_SESSION_START = "sessionStart";
    static String TYPE_OPT_IN_ALIAS = "optIn";
    static String TYPE_OPT_OUT_ALIAS = "optOut";
    static String TYPE_APP_CLOSE = "appClose";
    static String TYPE_SESSION_CLOSE = "sessionClose";
    static String TYPE_UNFINISHED_SESSION_ALIAS = "unfinishedSession";
    static String FLAG_F_ALIAS = "F";
    private int type;
    private String name;
    private String category;
    private long timeStamp;
    private int timeZoneOffset;
    /**
     * Vector of Property entries; the constructor always creates it, so it is not null.
     */
    private Vector attributes;
    private String payload;

    ReportEvent(int type, String name, String category,
            Hashtable attributes) {
        this.type = type;
        this.name = name;
        this.category = category;
        this.attributes = new Vector();
        this.timeZoneOffset = DeviceProperties.getTimeZoneOffset();
        // Adds timeZoneOffset times 36,000 ms to the current time; an offset of 100 adds 3,600,000
        // ms.
        this.timeStamp = System.currentTimeMillis()
                + this.timeZoneOffset * 36 * 1000;

        // A null or empty table leaves attributes empty; entries come out in the Hashtable's
        // unspecified order, and a key that is not a String throws ClassCastException.
        if (attributes != null) {
            if (attributes.size() > 0) {
                Enumeration keys = attributes.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    Object value = attributes.get(key);
                    Property property = new Property(key, value);
                    this.attributes.addElement(property);
                }
            }
        }
    }

    int getType() {
        return this.type;
    }

    String getName() {
        return this.name;
    }

    String getCategory() {
        return this.category;
    }

    long getTimeStamp() {
        return this.timeStamp;
    }

    void setTimeStamp(long value) {
        this.timeStamp = value;
    }

    int getTimeZoneOffset() {
        return this.timeZoneOffset;
    }

    void setTimeZoneOffset(int value) {
        this.timeZoneOffset = value;
    }

    String getPayload() {
        return this.payload;
    }

    void setPayload(String value) {
        this.payload = value;
    }

    Vector getAttributes() {
        return this.attributes;
    }

    void addAttribute(Property property) {
        this.attributes.addElement(property);
    }
}
