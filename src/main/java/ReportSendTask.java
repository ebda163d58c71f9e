/*
 * Uploads stored analytics sessions when enough data waits, holding Analytics.lock for the whole
 * run so the shared record store and Analytics flags do not change mid-upload. Sessions are split
 * into groups of matching sessions, each group goes out in one send, and the events and sessions
 * of a sent group are then removed from the store. Any exception escaping the loop is logged and
 * ends the run.
 */
import java.util.Vector;

final class ReportSendTask implements Runnable {

    public void run() {
        try {
            synchronized (Analytics.lock) {
                // Skips the run when fewer events than the minimum bundle size are stored, unless
                // opt-out is set or an upload is pending, and also skips it when the network is
                // off, start was not requested or the battery check fails; e.g. with minimum 10, 4
                // events, no opt-out and no pending upload, nothing is sent.
                if ((Analytics.recordStore.getEventCount() < Config.getMinBundleSize() && !Config.getOptOutState() && !Analytics.uploadPending) || !Analytics.networkEnabled
                        || !Analytics.startRequested || !DeviceProperties.isBatteryOk()) {
                    return;
                }

                if (Config.isCssExpired()) {
                    // A refresh that returns false clears startRequested, so the check below then
                    // logs that no valid configuration exists.
                    Analytics.startRequested = Analytics.updateConfiguration(Analytics.fetchConfiguration());
                }

                if (Analytics.startRequested && Config.getLastServer() != null) {
                    Analytics.uploadPending = false;
                    Log.info("Preparing data");
                    Vector _sessions = Analytics.recordStore.getAllSessions();
                    // each pass sends the sessions matching the first remaining one
                    do {
                        Vector newSessions = new Vector();
                        if (_sessions.size() > 0) {
                            Vector singleGroupSessions = new Vector();
                            ReportSession firstSession = (ReportSession) _sessions.elementAt(0);
                            int i = 0;
                            // ReportSession.matches compares device, app version, device id and
                            // session name, so sessions equal on these form one group.
                            for (; i < _sessions.size(); i++) {
                                ReportSession oneSession = (ReportSession) _sessions.elementAt(i);
                                if (firstSession.matches(oneSession)) {
                                    singleGroupSessions.addElement(oneSession);
                                } else {
                                    newSessions.addElement(oneSession);
                                }
                            }
                            // A failed send is logged and the group is kept in the store, so its
                            // data goes out with a later send.
                            try {
                                Analytics.sendEncodedData(singleGroupSessions);
                            } catch (Exception e) {
                                Log.error("Error sending reporting data.", e);
                                // Emptying the group makes the cleanup loop below delete nothing.
                                singleGroupSessions.removeAllElements();
                            }

                            Log.info("Cleaning session data.");
                            for (int idx = 0; idx < singleGroupSessions.size(); idx++) {
                                ReportSession oneSession = (ReportSession) singleGroupSessions
                                        .elementAt(idx);
                                Vector events = oneSession.getEvents();
                                for (int j = 0; j < events.size(); j++) {
                                    ReportEvent oneEvent = (ReportEvent) events
                                            .elementAt(j);
                                    Analytics.recordStore.deleteEvent(oneEvent);
                                }
                                Analytics.recordStore.removeSessionIfNotCurrent(oneSession);
                            }
                            // The opt-out flag is cleared after each group pass, so on later runs
                            // a bundle below the minimum size no longer gets past the early-exit
                            // test through opt-out.
                            if (Config.getOptOutState()) {
                                Config.setOptOutState(false);
                            }
                        }
                        _sessions = newSessions;
                    } while (_sessions != null && _sessions.size() > 0);
                    Log.info("DONE");
                } else {
                    Log.info("Cannot send data. No valid configuration.");
                }
            }
        } catch (Exception e) {
            Log.error(e.getMessage(), e);
        }
    }
}
