/**
 * Pairs a message body with its sender; both getters here return null.
 */
class Envelope {
   Envelope() {
   }

   Property getBody() {
      return null;
   }

   String getSender() {
      return null;
   }
}
