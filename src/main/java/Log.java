/**
 * Static logging hooks for debug, info and error messages; every body is empty.
 */
class Log {
	private static boolean DEBUG = false;
	private static LogSink logSink = null;

	static synchronized void debug(String message) {}

	static synchronized void info(String message) {}

	static synchronized void error(String message, Exception exception) {}
}
