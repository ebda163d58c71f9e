/*
 * Builds the JSON report for a list of sessions: the returned object holds one envelope entry
 * whose header carries client and device details, session properties and a body array of events.
 * Client fields and header properties come from the first session only, while the body collects
 * every event of every session in order. Device fields come from the session's device and from
 * DeviceProperties, with Config deciding which location and identity fields appear.
 */
import java.util.Vector;

class PayloadBuilder {

    static String KEY_ENVELOPE = "e";
    static String KEY_HEADER = "h";
    static String KEY_APP_KEY = "ak";
    static String KEY_APP_TYPE = "at";
    static String KEY_CLIENT = "c";
    static String KEY_DEVICE_TYPE = "dt";
    static String KEY_DEVICE_ID = "mi";
    static String KEY_APP_VERSION = "av";
    static String KEY_CARRIER = "cr";
    static String KEY_CELL_MCCMNC = "rc";
    static String KEY_LANGUAGE = "al";
    static String KEY_SDK_VERSION = "nv";
    static String KEY_BODY = "b";
    static String KEY_TIMESTAMP = "ts";
    static String KEY_TIMEZONE = "tz";
    static String KEY_SEQUENCE = "s";
    static String KEY_EVENT_TYPE = "et";
    static String KEY_EVENT_NAME = "ev";
    static String KEY_SESSION_ID = "si";
    static String KEY_TIME_TYPE = "tt";
    static String KEY_PROPERTIES = "tt";
    static String KEY_HASHED_IMEI = "ui";
    static String KEY_PLATFORM = "pn";
    static String KEY_PLATFORM_VERSION = "pv";
    static String KEY_CELL_ID = "cid";
    static String KEY_LAC = "lac";

    /**
     * build Json payload
     */
    static JsonObject buildPayload(Vector sessions) {

        // A null list gives an empty object, while an empty list still gets an envelope whose
        // header has no entries.
        if (sessions == null) {
            return new JsonObject();
        }

        JsonObject object = new JsonObject();

        try {
            JsonObject header = new JsonObject();
            JsonObject headerParent = new JsonObject();

            if (!sessions.isEmpty()) {
                // get session info which exist on all events
                ReportSession firstSession = (ReportSession) sessions.elementAt(0);
                headerParent.putValue(KEY_APP_KEY, firstSession.getSessionName());
                headerParent.putValue(KEY_APP_TYPE, "app");

                JsonObject client = new JsonObject();

                client.putValue(KEY_DEVICE_TYPE, firstSession.getDevice().getPlatform());
                client.putValue(KEY_DEVICE_ID, firstSession.getDevice().getMachineId());
                client.putValue(KEY_APP_VERSION, firstSession.getDeviceId());

                // A carrier equal to the text "null" is left out; the app version below gets the
                // same check.
                if (!firstSession.getDevice().getCarrier().equals("null")) {
                    client.putValue(KEY_CARRIER, firstSession.getDevice().getCarrier());
                }
               try{ Log.info("location mode: " + Config.getLocationMode());
                }catch(Exception ex){}
                // When the location mode is not OFF, putValue gets whatever getCellMccMnc returns,
                // which is null in modes other than NETWORK or CELL.
                if (Config.getLocationMode() != LocationMode.OFF.getMode()) {
                    client.putValue(KEY_CELL_MCCMNC, DeviceProperties.getCellMccMnc());
                }
                if (!firstSession.getAppVersion().equals("null")) {
                    client.putValue(KEY_LANGUAGE, firstSession.getAppVersion());
                }

                client.putValue(KEY_SDK_VERSION, "j2me 2.1.5");
                // The hashed IMEI is sent only when the client is not always anonymous, whereas
                // cell ID and LAC below are sent only when it is and the mode is CELL.
                if (Config.isAlwaysAnonymous() == false && DeviceProperties.getImei() != null) {
                    client.putValue(KEY_HASHED_IMEI, DeviceProperties.getHashedImei());
                }
                client.putValue(KEY_PLATFORM, "S40");
                String platformVersion = DeviceProperties.getPlatformVersion();
                if (platformVersion != null) {
                    client.putValue(KEY_PLATFORM_VERSION, platformVersion);
                }

                if (Config.getLocationMode() == LocationMode.CELL.getMode() && Config.isAlwaysAnonymous() == true) {
                    String cellID = DeviceProperties.getCellId();
                    String lac = DeviceProperties.getLac();
                    if (cellID != null) {
                        client.putValue(KEY_CELL_ID, cellID);
                    }
                    if (lac != null) {
                        client.putValue(KEY_LAC, lac);
                    }
                }

                header.putValue(KEY_CLIENT, client);
                header.putValue(KEY_HEADER, headerParent);

                JsonObject properties = new JsonObject();

                for (int j = 0; j < firstSession.getAttributes().size(); j++) {
                    Property attribute = (Property) firstSession.getAttributes().elementAt(j);
                    properties.putValue(attribute.getName(), attribute.getValue());
                }
                // The properties object is added only when the first session has at least one
                // attribute.
                if (properties.length() > 0) {
                    header.putValue(KEY_PROPERTIES, properties);
                }
            }

            JsonArray body = new JsonArray();

            for (int i = 0; i < sessions.size(); i++) {

                Vector events = ((ReportSession) sessions.elementAt(i)).getEvents();
                for (int j = 0; j < events.size(); j++) {

                    ReportEvent evt = (ReportEvent) events.elementAt(j);

                    JsonObject bodyObj = new JsonObject();

                    // Timestamp and time zone are boxed as Long; the other fields are joined with
                    // "", so a null value goes out as the text "null".
                    bodyObj.putValue(KEY_TIMESTAMP, new Long(evt.getTimeStamp()));

                    bodyObj.putValue(KEY_TIMEZONE, new Long(evt.getTimeZoneOffset()));
                    bodyObj.putValue(KEY_SEQUENCE, evt.getCategory() + "");
                    bodyObj.putValue(KEY_EVENT_TYPE, evt.getType() + "");
                    bodyObj.putValue(KEY_EVENT_NAME, evt.getName() + "");
                    bodyObj.putValue(KEY_SESSION_ID, evt.getPayload() + "");

                    body.add(bodyObj);

                    JsonObject eventProperties = new JsonObject();

                    for (int n = 0; n < evt.getAttributes().size(); n++) {
                        Property attribute = (Property) evt.getAttributes().elementAt(n);
                        eventProperties.putValue(attribute.getName(), attribute.getValue());
                    }

                    // Event properties use the same key as the header properties and are added
                    // only when the event has attributes.
                    if (eventProperties.length() > 0) {
                        bodyObj.putValue(KEY_PROPERTIES, eventProperties);
                    }
                }
            }
            // The body key is set only when at least one event exists.
            if (body.length() > 0) {
                header.putValue(KEY_BODY, body);
            }

        // The envelope is attached last, so an InitException or ClientException thrown earlier
        // leaves the returned object empty once the error is logged.
        object.setEntry(KEY_ENVELOPE, header);
        }   catch (InitException las) {
            Log.error(las.getMessage(), las);
        } catch (ClientException lan) {
            Log.error(lan.getMessage(), lan);
        }
        return object;
    }
}
