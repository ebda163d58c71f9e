/**
 * Reason code with a message name.
 */
public class ExitReason {
    /**
     * The code is stored but never exposed; callers only see the message through getMessage.
     */
    private int code;
    private String message;

    private ExitReason(int code, String message) {
        this.code = code;
        this.message = message;

    }

    String getMessage() {
        return message;
    }

    /**
     * With a private constructor, these two shared instances are the only ones created.
     */
    public static final ExitReason SESSION_CLOSE = new ExitReason(0, "sessionClose");
    public static final ExitReason APP_CLOSE = new ExitReason(1, "appClose");
}
