/**
 * Wraps an int type code; the constructor is private, so the five static constants are the only
 * instances, each exposing its code through getType.
 */
public class MessageType {

   private int type;

   public static final MessageType KIND_TWO = new MessageType(2);
   public static final MessageType KIND_THREE = new MessageType(3);

   static final MessageType SESSION_START = new MessageType(8);
   static final MessageType SESSION_END = new MessageType(9);
   static final MessageType KIND_TEN = new MessageType(10);


   private MessageType(int type) {
      this.type = type;
   }

   int getType() {
      return this.type;
   }
}
