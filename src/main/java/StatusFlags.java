/**
 * Plain holder of a priority and three flags, with no behaviour of its own.
 */
class StatusFlags {

    public byte priority;
    public boolean enabled;
    public boolean visible;
    public boolean locked;
}
