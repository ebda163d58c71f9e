/**
 * Plain holder of a key code and three flags, with no behaviour of its own.
 */
class StatusFlags {

    public byte keyCode;
    public boolean pressRequested;
    public boolean releaseRequested;
    public boolean held;
}
