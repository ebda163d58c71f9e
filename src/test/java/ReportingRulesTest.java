import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReportingRulesTest {

    static final String CONFIG = "{\"server\":{\"uri\":\"https://analytics.example/nac/collect\",\"expiration\":\"60\",\"version\":\"1\"},"
            + "\"storage\":{\"minBundleSize\":\"3\",\"minSendingInterval\":\"0\",\"maxCacheSize\":\"25\"},"
            + "\"logging\":{\"disableLocation\":\"1\",\"alwaysAnonymous\":\"1\",\"frequencyCapping\":\"1\",\"type\":\"x\"}}";

    @BeforeClass
    public static void start() throws Exception {
        // The game is started only for its record stores, with analytics off so it sends nothing
        // itself.
        Emulator.start("ANALYTICS=0"); // the record stores
        SessionRecordStore.initialize();
    }

    private static String setting(Vector settings, String name) {
        for (int i = 0; i < settings.size(); i++) {
            SettingEntry s = (SettingEntry) settings.elementAt(i);
            if (s.getName().equals(name)) {
                return (String) s.getValue();
            }
        }
        return null;
    }

    @Test
    public void theConfigurationIsParsedSavedAndExpires() {
        // server.uri is stored as last_server and server.expiration as expirationDelta.
        Vector settings = RequestBuilder.parseSettings(CONFIG);
        assertEquals("https://analytics.example/nac/collect", setting(settings, "last_server"));
        assertEquals("60", setting(settings, "expirationDelta"));
        assertEquals("1", setting(settings, "alwaysAnonymous"));
        // An error object yields no settings.
        assertEquals(0, RequestBuilder.parseSettings("{\"error\":{\"code\":\"7\",\"message\":\"no\"}}").size());
        // A blank uri is dropped rather than saved.
        assertNull(setting(RequestBuilder.parseSettings("{\"server\":{\"uri\":\" \",\"expiration\":\"5\"}}"), "last_server"));

        Config.saveSettings(settings);
        // The settings were saved just now, so they are well within their 60-minute lifetime.
        assertFalse(Config.isCssExpired());
        assertEquals(3, Config.getMinBundleSize());
        assertEquals("https://analytics.example/nac/collect", Config.getLastServer());

        Vector old = new Vector();
        old.addElement(new SettingEntry("expirationDelta", "60", SettingEntry.KIND_META));
        // Saved 61 minutes ago with a 60-minute delta, these settings count as expired.
        old.addElement(new SettingEntry("date_saved", String.valueOf(System.currentTimeMillis() - 61 * 60000L), SettingEntry.KIND_META));
        // Saving replaces the earlier settings, so any value missing here falls back to its
        // default.
        Config.saveSettings(old);
        assertTrue(Config.isCssExpired());
        assertEquals(20, Config.getMinBundleSize()); // no server value: the default
    }

    @Test
    public void theRequestCarriesTheAppAndLeavesOutAnUnknownNetwork() {
        // The app name and version are appended last.
        Config.saveAppInfo("truckKey", "3.1");
        String url = RequestBuilder.buildRequestUrl("https://analytics.example/nac/analyticsEnabler?");
        assertTrue(url, url.endsWith("&appName=truckKey&appVersion=3.1"));
        // The emulator reports no country code, so the mcc parameter is left out.
        assertFalse(url, url.contains("&mcc="));
        String platform = System.getProperty("microedition.platform");
        System.clearProperty("microedition.platform"); // a phone that does not say
        try {
            url = RequestBuilder.buildRequestUrl("https://analytics.example/nac/analyticsEnabler?");
            // A missing platform property is written as the text "null", not left out.
            assertTrue(url, url.contains("&device=null&") && url.contains("&platformVersion=null&"));
        } finally {
            // The value is restored only if there was one, since setProperty rejects null.
            if (platform != null) {
                System.setProperty("microedition.platform", platform);
            }
        }
    }

    @Test
    public void theParserEndsValuesAtTheRightBracketAndUndoesEveryEscape() throws Exception {
        // Brackets inside a quoted string must not end the value.
        JsonObject parsed = (JsonObject) JsonParser.parse("{\"n\":[1,2],\"s\":{\"uri\":\"a]b}\"},\"v\":\"3\"}").getTarget();
        // Array items come back quoted when joined.
        assertEquals("\"1\",\"2\"", ((JsonArray) parsed.lookup("n")).join(","));
        assertEquals("a]b}", ((JsonObject) parsed.lookup("s")).getString("uri"));
        assertEquals("3", parsed.getString("v"));
        // Quotes, a tab, backslashes and a literal backslash-u must all survive encoding and
        // parsing.
        String text = "say \"hi\"\tC:\\users\\u0041";
        JsonObject object = new JsonObject();
        object.putValue("t", text);
        assertEquals(text, ((JsonObject) JsonParser.parse(object.toString()).getTarget()).getString("t"));
    }

    private static ReportSession session(String id) {
        ReportSession session = new ReportSession();
        session.setSessionId(id);
        session.setSessionName("monstertruck");
        session.setDeviceId("1.0.0");
        session.setAppVersion("en_US");
        session.setStartTime(System.currentTimeMillis());
        session.setDevice(new DeviceInfo("machine", "MicroEmulator", "null"));
        return session;
    }

    @Test
    public void theStoreKeepsSessionsEventsAndParametersAndClearsAllButOptInAndOut() {
        MessageQueue store = MessageQueue.getInstance();
        Hashtable params = new Hashtable();
        params.put("Scores", "120");
        // Sessions "old" and "now" are added in that order, and the later one becomes the ongoing
        // session.
        store.addSession(session("old"));
        store.addEvent(new ReportEvent(3, "gone", "menu", null), "old");
        store.addSession(session("now")); // the ongoing one
        store.addEvent(new ReportEvent(3, "HiScore", "Score Card", params), "now");
        store.addEvent(new ReportEvent(8, "optIn", "optIn", null), "now");

        Vector sessions = store.getAllSessions();
        ReportSession now = null;
        for (int i = 0; i < sessions.size(); i++) {
            ReportSession s = (ReportSession) sessions.elementAt(i);
            if (s.getSessionId().equals("now")) {
                now = s;
            }
        }
        assertEquals(2, now.getEvents().size());
        // The order of events inside a session is not relied on.
        ReportEvent hiScore = (ReportEvent) now.getEvents().elementAt(0);
        if (!hiScore.getName().equals("HiScore")) {
            hiScore = (ReportEvent) now.getEvents().elementAt(1);
        }
        // An event's payload holds the id of its session.
        assertEquals("now", hiScore.getPayload());
        assertEquals("120", ((Property) hiScore.getAttributes().elementAt(0)).getValue());
        assertEquals("now", store.getOngoingSession().getSessionId());

        // The ongoing session is never removed by this call.
        store.removeSessionIfNotCurrent(now); // the ongoing session stays
        assertEquals("now", store.getOngoingSession().getSessionId());

        // Clearing keeps only opt-in and opt-out events, so only the type-8 event of "now"
        // remains, and the opt-out state reads true afterwards.
        store.clearRecordStores();
        Vector events = store.getAllEvents();
        int kept = 0;
        for (int i = 0; i < events.size(); i++) {
            ReportEvent e = (ReportEvent) events.elementAt(i);
            if (e.getPayload().equals("now")) {
                assertEquals(8, e.getType());
                kept++;
            }
        }
        assertEquals(1, kept);
        assertTrue(Config.getOptOutState());
        // The state is reset so later tests do not start out opted out.
        Config.setOptOutState(false);
        store.removeOngoingSession();
        assertNull(store.getOngoingSession());
    }

    @Test
    public void aPendingOptInOrOutIsOneRecord() {
        // The second save replaces the first, leaving one pending record: the opt-out with value
        // 9.
        Config.saveOptIn();
        Config.saveOptOut();
        NamedValue pending = Config.loadOptInRecord();
        assertEquals("optOut", pending.getName());
        assertEquals(new Integer(9), pending.getValue());
        Config.clearOptInRecord();
        assertNull(Config.loadOptInRecord());
    }

    @Test
    public void thePayloadHasHeaderClientAndOneBodyEntryPerEvent() throws Exception {
        ReportSession s = session("pay");
        s.addEvent(new ReportEvent(3, "Game Started", "Main", null));
        s.addEvent(new ReportEvent(9, "optOut", "optOut", null));
        ((ReportEvent) s.getEvents().elementAt(0)).setPayload("pay");
        Vector sessions = new Vector();
        sessions.addElement(s);
        // The body has one entry per event, two here, whether or not an event's payload is set.
        JsonObject e = (JsonObject) PayloadBuilder.buildPayload(sessions).lookup("e");
        assertEquals("monstertruck", ((JsonObject) e.lookup("h")).getString("ak"));
        JsonObject client = (JsonObject) e.lookup("c");
        assertEquals("MicroEmulator", client.getString("dt"));
        assertEquals("machine", client.getString("mi"));
        assertNull(client.lookup("cr")); // the carrier is unknown
        JsonArray body = (JsonArray) e.lookup("b");
        assertEquals(2, body.length());
        // The built payload must print and parse back with the same body.
        JsonObject parsed = (JsonObject) JsonParser.parse(PayloadBuilder.buildPayload(sessions).toString()).getTarget();
        assertEquals(2, ((JsonArray) ((JsonObject) parsed.lookup("e")).lookup("b")).length());
        // No sessions give an empty object.
        assertEquals("{}", PayloadBuilder.buildPayload(null).toString());
    }

    @Test
    public void afterTwoFailedPostsNoMoreAreSentUntilAGetFails() throws Exception {
        // The failure count carries over between tests, so it is reset first.
        HttpClient.resetErrorCount();
        String missing = "https://analytics.example/nac/missing";
        for (int i = 0; i < 2; i++) {
            try {
                // Each 404 answer to a POST counts as one failure.
                HttpClient.post(missing, "e=1".getBytes(), true);
                fail();
            } catch (DataException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("404"));
                assertTrue(e.getCause().getMessage().contains("Response: 404"));
            }
        }
        try {
            // After two failures the third POST is refused without being sent.
            HttpClient.post(missing, "e=1".getBytes(), true);
            fail();
        } catch (DataException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Reached max"));
        }
        try {
            // A GET is still sent and fails with the server's 404; afterwards posting works again.
            HttpClient.get(missing);
            fail();
        } catch (DataException e) {
            assertTrue(e.getMessage().contains("404"));
        }
        assertEquals("OK", HttpClient.post("https://analytics.example/nac/collect", "e=%7B%7D".getBytes(), true));
    }

    @Test
    public void freeingSpaceInTheOngoingSessionKeepsItsLastEvent() {
        MessageQueue store = MessageQueue.getInstance();
        // Every session but the ongoing one is removed, so "solo" holds the only events.
        store.addSession(session("solo"));
        Vector sessions = store.getAllSessions();
        for (int i = 0; i < sessions.size(); i++) {
            store.removeSessionIfNotCurrent((ReportSession) sessions.elementAt(i));
        }
        store.addEvent(new ReportEvent(3, "first", "menu", null), "solo");
        store.addEvent(new ReportEvent(3, "second", "menu", null), "solo");
        // Freeing space drops events but keeps the last one of the ongoing session.
        store.clearRecordStoreSpace();
        assertEquals(1, ((ReportSession) store.getAllSessions().elementAt(0)).getEvents().size());
    }

    @Test
    public void aFailedSendKeepsTheEventsForALaterOne() {
        MessageQueue store = MessageQueue.getInstance();
        store.addSession(session("kept"));
        store.addEvent(new ReportEvent(3, "Game Started", "Main", null), "kept");
        // The sender is pointed at an address that answers 404.
        Config.saveSettings(RequestBuilder.parseSettings(CONFIG.replace("/collect", "/missing")));
        HttpClient.resetErrorCount();
        // These flags make the task try a send now.
        Analytics.networkEnabled = true;
        Analytics.startRequested = true;
        Analytics.uploadPending = true;
        // The send runs on this thread, so its outcome is known when it returns.
        new ReportSendTask().run();
        // The count is reset again so later posts are not refused.
        HttpClient.resetErrorCount();
        Vector events = store.getAllEvents();
        int kept = 0;
        for (int i = 0; i < events.size(); i++) {
            if (((ReportEvent) events.elementAt(i)).getPayload().equals("kept")) {
                kept++;
            }
        }
        assertEquals(1, kept);
    }

    @Test
    public void skippingPastTheEndStopsAtTheEnd() throws Exception {
        PrefetchInputStream in = new PrefetchInputStream(new ByteArrayInputStream(new byte[3000]));
        in.read();
        // The skip asks for far more than remains and returns only the 2999 bytes left after the
        // first read.
        assertEquals(2999, in.skip(Long.MAX_VALUE));
        assertEquals(-1, in.read());
    }
}
