/**
 * Checked exception of the Analytics calls; the cause is optional.
 */
public class AnalyticsException extends Exception {

    private Throwable cause;

    AnalyticsException(String message) {
        super(message);
    }

    /**
     * The cause is kept in this class's own field and is not passed to super.
     */
    AnalyticsException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }
}
