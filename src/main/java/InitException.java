/**
 * Checked exception carrying only a message, with no cause attached.
 */
class InitException extends Exception {

    InitException(String message) {
        super(message);
    }
}
