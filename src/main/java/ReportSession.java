/*
 * Holds one session's identity, device description, attributes and events, filled through setters.
 * matches decides whether two sessions may be sent together, and the copy constructor makes a
 * second session with the same identity but its own empty event list.
 */
import java.util.Vector;

class ReportSession {

    private String sessionId;
    private String sessionName;
    private String deviceId;
    private String appVersion;
    private DeviceInfo device;
    private long startTime;
    /**
     * Property entries for the session, shared rather than copied by the copy constructor.
     */
    private Vector attributes = new Vector();
    private Vector events = new Vector();
    /**
     * New sessions start valid and open; valid has a setter, while open changes only through the
     * copy constructor.
     */
    private boolean valid = true;
    private boolean open = true;

    ReportSession() {
    }

    ReportSession(ReportSession session) {
        this.sessionId = session.sessionId;
        this.sessionName = session.sessionName;
        this.deviceId = session.deviceId;
        this.appVersion = session.appVersion;
        this.open = session.open;
        this.device = session.device;
        this.startTime = session.startTime;
        // The attributes Vector is shared by reference, so an attribute added to either session
        // shows in both; events stays a new empty Vector and valid stays true.
        this.attributes = session.attributes;
    }

    String getSessionId() {
        return this.sessionId;
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    String getSessionName() {
        return this.sessionName;
    }

    void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    String getDeviceId() {
        return this.deviceId;
    }

    void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    String getAppVersion() {
        return this.appVersion;
    }

    void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Returns the live Vector; ReportSendTask walks it to delete each event after a send.
     */
    Vector getEvents() {
        return this.events;
    }

    void setEvents(Vector events) {
        this.events = events;
    }

    void addEvent(ReportEvent event) {
        this.events.addElement(event);
    }

    void setDevice(DeviceInfo device) {
        this.device = device;
    }

    DeviceInfo getDevice() {
        return this.device;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    long getStartTime() {
        return this.startTime;
    }

    Vector getAttributes() {
        return this.attributes;
    }

    void addAttribute(Property property) {
        this.attributes.addElement(property);
    }

    void setValid(boolean valid) {
        this.valid = valid;
    }

    boolean isValid() {
        return this.valid;
    }

    /**
     * Compares manufacturer, model, platform, app version, device id and session name, ignoring
     * session id, start time and events; a null argument, device or field on either side yields
     * false, through equals or the catch.
     */
    boolean matches(ReportSession session) {
        try {
            if (session == null) {
                return false;
            }
            if (!this.getDevice().getManufacturer().equals(
                    session.getDevice().getManufacturer())) {
                return false;
            }
            if (!this.getDevice().getModel().equals(
                    session.getDevice().getModel())) {
                return false;
            }
            if (!this.getDevice().getPlatform().equals(
                    session.getDevice().getPlatform())) {
                return false;
            }
            if (!this.getAppVersion().equals(session.getAppVersion())) {
                return false;
            }
            if (!this.getDeviceId().equals(session.getDeviceId())) {
                return false;
            }
            if (!this.getSessionName().equals(session.getSessionName())) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
