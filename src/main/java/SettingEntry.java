/**
 * A named value carrying an int type tag. The KIND_ constants cover 0 to 3, but the constructor
 * stores any value without checking it.
 */
class SettingEntry extends NamedValue {

    /**
     * The tags are plain, non-final ints, so an entry stores whatever the field holds when it is
     * built.
     */
    static int KIND_VERSION = 0;
    static int KIND_POLICY = 1;
    static int KIND_META = 2;
    static int KIND_SERVER = 3;
    private int type;

    /**
     * Only one constructor
     *
     * @param name  value name
     * @param value value
     * @param aType type of the value
     */
    SettingEntry(String name, String value, int aType) {
        super(name, value);
        type = aType;
    }

    /**
     * This returns the tag exactly as given, which can fall outside 0 to 3.
     */
    public int getType() {
        return type;
    }
}
