/**
 * Unchecked failure of record store access; the cause is kept in a field because the superclass is
 * only given the message.
 */
class SessionStoreException extends java.lang.RuntimeException {
	private Throwable cause;

	SessionStoreException(String aMessage, Throwable cause) {
		super(aMessage);
		this.cause = cause;
	}

	SessionStoreException(String aMessage) {
		super(aMessage);
	}

	public Throwable getCause() {
		return cause;
	}
}
