/**
 * Drains a MessageQueue on a dedicated thread and dispatches each polled value by its type code.
 * Depending on the code it stores sessions, events or custom parameters, clears record stores, or
 * re-initializes. For close, sync and sent codes it sets a flag and calls notifyAll on the
 * matching lock, so threads waiting there wake. Store and client exceptions are logged and never
 * stop the loop. Once the queue is empty, the thread blocks on the wake lock until notified.
 */
class EventThread extends Thread {
    private final MessageQueue queue;
   EventThread(MessageQueue queue) {

      this.queue = queue;

   }

   public void run() {

      // The closed flag is checked only after the inner loop has emptied the queue and the
      // wake-lock wait has returned, so values polled after a close request are still dispatched.
      while(!MessageQueue.isClosed(this.queue)) {

         TypedValue typedValue = null;

         // Each continue below resumes this inner loop and polls again; the break for unhandled
         // codes leaves only the switch, with the same effect.
         while((typedValue = MessageQueue.poll(this.queue)) != null) {

            // Codes 4 through 10, and any code not listed, are dropped without action.
            switch(typedValue.getType()) {

               case 1:

                  try {

                     if (false) {
                        throw (SessionStoreException) null;
                     }

                     // Code 1 carries a ReportSession to be stored; on a store failure the session
                     // is lost and only the log records it.
                     this.queue.addSession((ReportSession)typedValue.getValue());
                     continue;

                  } catch (SessionStoreException sessionException) {

                     Log.error(sessionException.getMessage(), sessionException);

                     continue;

                  }

               case 2:

                  try {

                     if (false) {
                        throw (SessionStoreException) null;
                     }

                     // Code 2 closes the store first; because the catch only logs, the closed flag
                     // below is set even if closing fails.
                     MessageQueue.closeStore(this.queue);

                  } catch (SessionStoreException sessionException) {

                     Log.error(sessionException.getMessage(), sessionException);
                  }

                  synchronized (MessageQueue.getCloseLock(this.queue)) {

                     // The flag is set while holding the same lock that waiters use, before
                     // notifyAll, so a waiter that checks the flag under that lock cannot miss the
                     // change.
                     MessageQueue.setClosed(this.queue, true);
                     MessageQueue.getCloseLock(this.queue).notifyAll();

                     continue;
                  }

               case 3:

                  synchronized (MessageQueue.getSyncLock(this.queue)) {

                     // Code 3 acts as a marker: when it is reached, every value queued ahead of it
                     // has been dispatched, and any threads waiting on the sync lock are released.
                     MessageQueue.setSynced(this.queue, true);
                     MessageQueue.getSyncLock(this.queue).notifyAll();

                     continue;
                  }

               case 4:
               case 5:
               case 6:
               case 7:
               case 8:
               case 9:
               case 10:
               default:
                  break;
               case 11:

                  try {

                     if (false) {
                        throw (SessionStoreException) null;
                     }

                     if (false) {
                        throw (ClientException) null;
                     }

                     // Code 11 carries a NetMessage, whose payload and sender are stored as one
                     // event.
                     NetMessage netMessage = (NetMessage)typedValue.getValue();

                     this.queue.addEvent(netMessage.getPayload(), netMessage.getSender());

                     // Once the store holds more than the configured maximum, space is
                     // cleared.
                     if(this.queue.getEventCount() > Config.getMaxCacheSize()) {

                        this.queue.clearRecordStoreSpace();

                     }
                     continue;

                  } catch (SessionStoreException sessionException) {

                     Log.error(sessionException.getMessage(), sessionException);

                     continue;

                  } catch (ClientException clientException) {

                     Log.error(clientException.getMessage(), clientException);

                     continue;

                  }

               case 12:

                  synchronized (MessageQueue.getSentLock(this.queue)) {

                     MessageQueue.setSent(this.queue, true);
                     MessageQueue.getSentLock(this.queue).notifyAll();
                     continue;
                  }

               case 21:

                  try {

                     // Code 21 clears the record stores, whereas code 31 below only frees store
                     // space.
                     this.queue.clearRecordStores();

                     continue;

                  } catch (SessionStoreException sessionException) {

                     Log.error(sessionException.getMessage(), sessionException);
                     continue;

                  }

               case 31:

                  try {

                     this.queue.clearRecordStoreSpace();

                     continue;

                  } catch (SessionStoreException sessionException) {

                     Log.error(sessionException.getMessage(), sessionException);
                     continue;

                  }

               case 41:

                  try {

                     if (false) {
                        throw (SessionStoreException) null;
                     }

                     // Code 41 carries an Envelope; as shown, its getters both return null, so
                     // null body and sender are passed on.
                     Envelope envelope = (Envelope)typedValue.getValue();

                     this.queue.addCustomParameter(envelope.getBody(), envelope.getSender());

                     continue;

                  } catch (SessionStoreException sessionException) {

                     Log.error(sessionException.getMessage(), sessionException);
                     continue;

                  }

               case 51:

                  try {

                     if (false) {
                        throw (SessionStoreException) null;
                     }

                     MessageQueue current = this.queue;

                     // Code 51 calls the static initialize; this thread keeps draining the same
                     // queue afterwards.
                     MessageQueue.initialize();

                     continue;

                  } catch (SessionStoreException sessionException) {

                     Log.error(sessionException.getMessage(), sessionException);

                     continue;

                  }

            }
         }

         // Sleep until new messages arrive.
         synchronized (MessageQueue.getWakeLock(this.queue)) {

            try {
               // An interrupt is ignored and simply ends the wait, after which the outer loop
               // re-checks closed and polls again.
               MessageQueue.getWakeLock(this.queue).wait();
            } catch (InterruptedException interruptedException) {
            }

         }

      }

   }

}
