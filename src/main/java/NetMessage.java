class NetMessage {
   NetMessage() {
   }

   /**
    * Supplies the event and the session id that the message thread saves for type 11.
    */
   ReportEvent getPayload() {
      // Always null here, as getSender is.
      return null;
   }

   String getSender() {
      return null;
   }
}
