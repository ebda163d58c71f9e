/**
 * Checked exception with a message and an optional cause, which getCause returns, or null when
 * none was given.
 */
class DataException extends Exception {

    private Throwable cause;

    DataException(String message) {
        super(message);
    }

    DataException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }
}
