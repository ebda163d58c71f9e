/**
 * Unchecked exception for client failures; the cause is optional.
 */
class ClientException extends RuntimeException {

    private Throwable cause;

    ClientException(String message) {
        super(message);
    }

    ClientException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }
}
