/**
 * Wraps a ReportSession built from an existing one with an integer id.
 */
class StoredSession extends ReportSession {
    private int id;

    StoredSession(final ReportSession reportSession, final int id) {
        super(reportSession);
        this.id = id;
    }

    int getId() {
        return id;
    }
}
