import java.util.Hashtable;
import java.util.Vector;

/**
 * Records analytics sessions and events and sends them to the server.
 */
public class Analytics {

    /**
     * Analytics API url
     */
    static String analyticsUrl = "https://analytics.example/nac/analyticsEnabler?";

    /**
     * Network status flag.
     */
    static boolean networkEnabled = false;

    /**
     * Flag for pending uploads.
     */
    static boolean uploadPending = false;

    /**
     * Flag for start session request.
     */
    static boolean startRequested = false;
    /**
     * MessageQueue instance.
     */
    static MessageQueue recordStore = MessageQueue.getInstance();

    /**
     * Lock object.
     */
    static Object lock = new Object();

    /**
     * Current session instance;
     */
    static ReportSession currentSession = null;

    /**
     * Instantiation not allowed.
     */
    private Analytics() {
    }

    /**
     * Begins a new session.
     *
     * @param screenName
     *            name of the view the event occurred on (mandatory)
     * @param appKey
     *            key of the application (mandatory)
     * @param appVersion
     *            version of the application
     * @param deviceId
     *            device premium ID (mandatory)
     * @param additionalInfo
     *            additional optional information (optional)
     * @throws AnalyticsException
     */
    public static void startSession(final String screenName, final String appKey, final String appVersion, final String deviceId, Hashtable additionalInfo) throws AnalyticsException {
        // A missing additionalInfo becomes an empty table, so the event constructors below always
        // receive a non-null table.
        Log.info("Starting session. screen: " + screenName);
        if (additionalInfo == null) {
            additionalInfo = new Hashtable();
        }

        // validate params
        if (isBlank(screenName)) {
            throw new AnalyticsException("Invalid screen name!");
        }
        if (isBlank(appKey)) {
            throw new AnalyticsException("Invalid application key!");
        }
        if (isBlank(deviceId)) {
            throw new AnalyticsException("Invalid application version!");
        }

        // The record stores are opened only on the first start. A failure here aborts the start
        // before any application info is saved.
        if (!recordStore.isInitialized()) {
            Log.info("Initializing RMS");
            // initialize record storages
            try {
                SessionRecordStore.initialize();
            } catch (SessionStoreException e) {
                Log.error(e.getMessage(), e);
                throw new AnalyticsException("Error initializing recorstores!");
            }
        }

        // save application info
        try {
            Log.info("Storing application info");
            Config.saveAppInfo(appKey, deviceId);
        } catch (ClientException e) {
            throw new AnalyticsException("Error saving application info");
        }
        startRequested = true;
        // Only the in-memory session is checked here. A session left in the persistent store by an
        // earlier run is handled below.
        if (currentSession != null) {
            // start() was called before the end of another session.
            throw new AnalyticsException("Session is already opened!");
        }

        try {
            // is there ongoing session in persistent store?
            currentSession = recordStore.getOngoingSession();
            // if there was an ongoing session i.e. session that was not
            // properly closed, save a BI with session using different BI
            // event
            if (currentSession != null) {
                Log.info("UNFINISHED session detected");
                // The leftover session gets an end event with the unfinished-session alias, filed
                // under its own id, before the new session replaces it.
                ReportEvent unfinishedSessionEvent = new ReportEvent(MessageType.SESSION_END.getType(), ReportEvent.TYPE_UNFINISHED_SESSION_ALIAS,
                                                                     ReportEvent.TYPE_UNFINISHED_SESSION, null);
                recordStore.addEvent(unfinishedSessionEvent, currentSession.getSessionId());
            }
        } catch (SessionStoreException e) {
            Log.error(e.getMessage(), e);
            throw new AnalyticsException("Error starting session!");
        }

        // create current session with all the necessary data
        currentSession = new ReportSession();
        currentSession.setSessionId(Long.toString(System.currentTimeMillis(), 36) + Integer.toString(new java.util.Random().nextInt() & 0xffff, 36));
        currentSession.setStartTime(System.currentTimeMillis());
        currentSession.setSessionName(appKey);
        currentSession.setDeviceId(deviceId);

        if (!isBlank(appVersion)) {
            currentSession.setAppVersion(appVersion);
        } else {
            // A blank version is stored as the literal text "null", not as a null reference.
            currentSession.setAppVersion("null");
        }
        currentSession.setDevice(new DeviceInfo(Config.getUuid(), DeviceProperties.getPlatform(), DeviceProperties.getMnc()));

        try {
            // should logging be enabled?
            if (!Config.isLoggingEnabled()) {
                // Config load OptIn
                NamedValue optInRecord = Config.loadOptInRecord();
                if (optInRecord != null) { // optIn/optOut was early
                    // start session
                    recordStore.addSession(currentSession);
                    ReportEvent sessionStartEvent = new ReportEvent(MessageType.SESSION_START.getType(), ReportEvent.TYPE_SESSION_START, screenName, additionalInfo);
                    recordStore.addEvent(sessionStartEvent, currentSession.getSessionId());
                    // The record's value must be an Integer. It becomes the event's message type,
                    // and the record's name serves as both event name and screen.
                    ReportEvent optInEvent = new ReportEvent(((Integer) optInRecord.getValue()).intValue(), optInRecord.getName(), optInRecord.getName(), null);
                    recordStore.addEvent(optInEvent, currentSession.getSessionId());
                    Config.clearOptInRecord();

                    recordStore.clearRecordStores();
                    recordStore.removeOngoingSession();
                }
            } else {
                recordStore.addSession(currentSession);
                // OptIn/OptOut related section
                NamedValue optInRecord = Config.loadOptInRecord();
                // A pending opt-in or opt-out replaces the session start event, and such a session
                // skips the frequency sampling below.
                if (optInRecord != null) { // optIn/optOut was early
                    ReportEvent optInEvent = new ReportEvent(((Integer) optInRecord.getValue()).intValue(), optInRecord.getName(), optInRecord.getName(), additionalInfo);
                    recordStore.addEvent(optInEvent, currentSession.getSessionId());
                    Config.clearOptInRecord();
                } else {
                    // create new unique session and save session start event
                    ReportEvent sessionStartEvent = new ReportEvent(MessageType.SESSION_START.getType(), ReportEvent.TYPE_SESSION_START, screenName, additionalInfo);
                    recordStore.addEvent(sessionStartEvent, currentSession.getSessionId());
                    int frequency = Config.getLoggingFrequency();
                    // Sessions are sampled by start time: a session is logged only when the
                    // current epoch second is a multiple of the frequency. With frequency 10, a
                    // start at second 120 is logged and one at second 123 is not. A frequency of 0
                    // throws ArithmeticException, which neither catch clause handles.
                    if (((System.currentTimeMillis() / 1000) % frequency) != 0) {
                        // if timestamp not divisible by frequency set
                        // session as invalid
                        currentSession.setValid(false);
                        Log.info("Session events will not be logged");
                    } else {
                        Log.info("Session events will be logged");
                    }

                }
            }
        } catch (SessionStoreException e) {
            Log.error(e.getMessage(), e);
            throw new AnalyticsException("Error starting session!");
        } catch (ClientException e) {
            Log.error(e.getMessage(), e);
            throw new AnalyticsException(e.getMessage(), e);
        }

        // Reached on every successful start, including the logging-disabled path, so each start
        // triggers an upload attempt.
        uploadPending = true;
        startReportSend();
        Log.info("Session started:" + appKey);
    }

    /**
     * Finishes the session and saves it for transport.
     *
     * @param screenName
     *            name of the view the event occurred on
     * @param reason
     *            one of enum values that indicate the reason of session's end
     * @throws AnalyticsException
     */
    public static void stopSession(final String screenName, final ExitReason reason) throws AnalyticsException {
        // reason must not be null, because its message is read for the end event and for the final
        // log line.
        Log.info("Stopping session. screen: " + screenName);
        // validations
        if (isBlank(screenName)) {
            throw new AnalyticsException("Invalid screen name!");
        }

        // should logging be enabled?
        try {
            // With logging disabled, the in-memory session is dropped without an end event. No
            // exception is raised even when no session is open.
            if (!Config.isLoggingEnabled()) {
                Log.info("Logging is disabled.");
                if (currentSession != null) {
                    currentSession = null;
                }
                return;
            }
        } catch (ClientException e) {
            Log.error(e.getMessage(), e);
            throw new AnalyticsException(e.getMessage(), e);
        }

        if (currentSession == null) {
            Log.info("No current session available");
            throw new AnalyticsException("No opened session!");
        }

        // create new unique event and save session stop event
        try {
            // The end event is written only while the store still holds an ongoing session. The
            // in-memory session is cleared either way.
            ReportSession session = recordStore.getOngoingSession();
            if (session != null) {
                ReportEvent sessionEndEvent = new ReportEvent(MessageType.SESSION_END.getType(), reason.getMessage(), screenName, null);
                recordStore.addEvent(sessionEndEvent, currentSession.getSessionId());
                recordStore.removeOngoingSession();
            }
        } catch (SessionStoreException e) {
            Log.error(e.getMessage(), e);
            throw new AnalyticsException("Error closing session!");
        }
        currentSession = null;

        // Only SESSION_CLOSE starts an upload. Other exit reasons leave the events queued.
        if (reason == ExitReason.SESSION_CLOSE) {
            uploadPending = true;
            startReportSend();
        }

        Log.info("Stopped session. screen: " + screenName + ", reason: " + reason.getMessage());
    }

    /**
     * Logs an event.
     *
     * @param screenName
     *            name of the view the event occurred on
     * @param eventName
     *            name of the event that occurred on the application
     * @param eventType
     *            kind of event that occurred on the application
     * @throws AnalyticsException
     */
    public static void logEvent(final String screenName, final String eventName, final MessageType eventType) throws AnalyticsException {
        logEvent(screenName, eventName, eventType, null);
    }

    /**
     * Logs an event.
     *
     * @param screenName
     *            name of the view the event occurred on
     * @param eventName
     *            name of the event that occurred on the application
     * @param eventType
     *            kind of event that occurred on the application
     * @param parameters
     *            event parameters
     * @throws AnalyticsException
     */
    public static void logEvent(final String screenName, final String eventName, final MessageType eventType, final Hashtable parameters) throws AnalyticsException {
        Log.info("Logging event: " + eventName);
        // validations
        if (isBlank(screenName)) {
            throw new AnalyticsException("Invalid screen name!");
        }

        // should logging be enabled?
        try {
            // Nothing is recorded while logging is disabled, but a send is still started.
            if (!Config.isLoggingEnabled()) {
                Log.info("Logging is disabled.");
                startReportSend();
                return;
            }
        } catch (ClientException e) {
            Log.error(e.getMessage(), e);
            throw new AnalyticsException(e.getMessage(), e);
        }

        if (currentSession == null) {
            Log.info("No current session available");
            throw new AnalyticsException("A session should be created before logging events.");
        }

        // is event valid?
        if (currentSession.isValid()) {
            // create new unique event and save it for transport
            try {
                ReportEvent event = new ReportEvent(eventType.getType(), eventName, screenName, parameters);
                recordStore.addEvent(event, currentSession.getSessionId());
            } catch (SessionStoreException e) {
                Log.error(e.getMessage(), e);
                throw new AnalyticsException("Error saving event!");
            }
            // send upload request
            startReportSend();
            Log.info("Logged event:" + eventName + " screen: " + screenName);
        } else {
            Log.info("No event logged due to event logging frequency setting");
        }
    }

    /**
     * Enables logging.
     *
     * @throws AnalyticsException
     */
    public static void optIn() throws AnalyticsException {
        Log.info("Setting OptIn flag");
        try {
            // is logging already enabled?
            if (!Config.isLoggingEnabled()) {
                Log.info("Enable data reporting");
                // Logging is enabled before the opt-in event is logged, because logEvent returns
                // early while logging is disabled. With a session, the session is added to the
                // store first, since startSession may not have stored it while logging was off.
                Config.setLoggingEnabled(true);
                Config.clearUuid();

                // With a current session the OptIn event is logged right away,
                // otherwise a pending OptIn is stored or cleared.
                if (currentSession != null) {
                    // session exists
                    recordStore.addSession(currentSession);
                    // create new unique event and save event for transport
                    logEvent("optIn", "optIn", MessageType.SESSION_START, null);
                    Config.clearOptInRecord();
                } else if (!Config.getOptOutState()) {
                    // Without a session, a pending opt-in is saved for startSession to turn into
                    // an event, unless an opt-out state is recorded, in which case any pending
                    // record is cleared.
                    Config.saveOptIn();
                } else {
                    Config.clearOptInRecord();
                }
            }
        } catch (ClientException e) {
            Log.error(e.getMessage(), e);
            throw new AnalyticsException(e.getMessage(), e);
        } catch (SessionStoreException e) {
            Log.error(e.getMessage(), e);
            throw new AnalyticsException(e.getMessage(), e);
        }
        Log.info("OptIn flag set");
    }

    /**
     * Disables logging. All the data for the session is lost.
     *
     * @throws AnalyticsException
     */
    public static void optOut() throws AnalyticsException {
        Log.info("Setting OptOut flag");
        try {
            // is logging already paused?
            if (Config.isLoggingEnabled()) {
                // The opt-out event is logged while logging is still enabled.
                // setLoggingEnabled(false) comes last, because logEvent would return early after
                // it.
                Log.info("Disable data reporting");
                // is there anything to send
                if (currentSession != null) {
                    // create new unique event and save event for transport
                    logEvent("optOut", "optOut", MessageType.SESSION_END, null);

                    // delete all data and set logging disabled
                    recordStore.clearRecordStores();
                    recordStore.removeOngoingSession();

                    // and send optOut event
                    startReportSend();
                    currentSession = null;
                } else {
                    // Without a session, the opt-out is kept as a pending record, which
                    // startSession turns into an event.
                    Config.saveOptOut();
                }
                Config.setLoggingEnabled(false);
            }
        } catch (ClientException e) {
            Log.error(e.getMessage(), e);
            throw new AnalyticsException(e.getMessage(), e);
        } catch (SessionStoreException e) {
            Log.error(e.getMessage(), e);
            throw new AnalyticsException(e.getMessage(), e);
        }
        Log.info("OptOut flag set");
    }

    /**
     * Sets network status to enabled and starts the ReportSendTask so that any pending uploads are sent for server.
     */
    public static void enableNetwork() {
        Log.info("Network enabled.");
        Analytics.networkEnabled = true;
        // Enabling also starts a send, so queued data need not wait for the next event.
        startReportSend();
    }

    /**
     * Sets network status to disabled.
     */
    public static void disableNetwork() {
        Log.info("Network disabled.");
        Analytics.networkEnabled = false;
    }

    /**
     * Starts the thread sending session data to server.
     */
    static void startReportSend() {
        // Every call spawns a new thread. Concurrent calls are not merged here.
        new Thread(new ReportSendTask()).start();
    }

    /**
     * JSON encode data and sent it to the web server.
     *
     * @param messages
     *            List of queued messages.
     * @throws DataException
     */
    static void sendEncodedData(Vector messages) throws DataException {
        // The JSON is encoded and sent as a single form field named "e". It is posted to the last
        // server from Config, not to analyticsUrl. getBytes() uses the platform default charset.
        String payload = PayloadBuilder.buildPayload(messages).toString();
        Log.debug("Decoded JSON: " + payload);
        payload = StringEncoder.encode(payload);
        payload = "e=" + payload;
        Log.debug("JSON: " + payload);
        String url = Config.getLastServer();
        HttpClient.post(url, payload.getBytes(), true);
    }

    /**
     * Fetches the client configuration from the server.
     *
     * @return Vector configuration settings, or null on error
     */
    static Vector fetchConfiguration() {
        // Any failure, including network and parse errors, yields null, so callers must check for
        // it.
        try {
            Log.info("HTTP: Getting CSS Configuration");
            String url = RequestBuilder.buildRequestUrl(analyticsUrl);
            String data = HttpClient.get(url);
            return RequestBuilder.parseSettings(data);
        } catch (Exception ex) {
            Log.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Updates the client configuration.
     *
     * @param settings
     * @return True if success.
     */
    static boolean updateConfiguration(Vector settings) {
        Log.info("Updating client configuration");
        // Any exception while saving is logged and reported as false rather than thrown.
        try {
            Config.saveSettings(settings);
            return true;
        } catch (Exception ex) {
            Log.error(ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * True for null, empty or whitespace-only strings.
     */
    private static boolean isBlank(String str) {
        boolean result = false;
        if (str == null) {
            result = true;
        } else {
            if (str.trim().length() == 0) {
                result = true;
            }
        }
        return result;
    }
}
