/**
 * Receiver of log output; Log keeps one and discards its input.
 */
interface LogSink {
}
