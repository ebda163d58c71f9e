import java.util.Vector;

/**
 * The reporting store as Analytics and EventThread use it: the records of SessionRecordStore, plus
 * the pending messages and the flags and locks the event thread works through.
 */
class MessageQueue extends SessionRecordStore {
    private static MessageQueue instance;

    private final Vector messages = new Vector();
    private final Object wakeLock = new Object();
    private final Object closeLock = new Object();
    private final Object syncLock = new Object();
    private final Object sentLock = new Object();
    /**
     * The flags are plain fields; callers wait and notify on the lock objects handed out below.
     */
    private boolean closed;
    private boolean synced;
    private boolean sent;

    private MessageQueue() {
    }

    /**
     * Synchronized, so threads racing on the first call all get the same queue.
     */
    static synchronized MessageQueue getInstance() {
        if (instance == null) {
            instance = new MessageQueue();
        }
        return instance;
    }

    /**
     * Takes the oldest pending message, or null when none is left.
     */
    static TypedValue poll(MessageQueue queue) {
        // The check and the removal happen under one lock, so two pollers never take the same
        // message.
        synchronized (queue.messages) {
            if (queue.messages.isEmpty()) {
                return null;
            }
            TypedValue message = (TypedValue) queue.messages.elementAt(0);
            queue.messages.removeElementAt(0);
            return message;
        }
    }

    /**
     * Every store call opens and closes its own record stores, so nothing is left open here.
     */
    static void closeStore(MessageQueue queue) {
    }

    static boolean isClosed(MessageQueue queue) {
        return queue.closed;
    }

    static void setClosed(MessageQueue queue, boolean closed) {
        queue.closed = closed;
    }

    static void setSynced(MessageQueue queue, boolean synced) {
        queue.synced = synced;
    }

    static void setSent(MessageQueue queue, boolean sent) {
        queue.sent = sent;
    }

    static Object getWakeLock(MessageQueue queue) {
        return queue.wakeLock;
    }

    static Object getCloseLock(MessageQueue queue) {
        return queue.closeLock;
    }

    static Object getSyncLock(MessageQueue queue) {
        return queue.syncLock;
    }

    static Object getSentLock(MessageQueue queue) {
        return queue.sentLock;
    }
}
