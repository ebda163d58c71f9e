/**
 * A named value carrying an int type tag. The TYPE_ constants cover 0 to 3, but the constructor
 * stores any value without checking it.
 */
class TypedValue2 extends NamedValue {

    static int TYPE_0 = 0;
    static int TYPE_1 = 1;
    static int TYPE_2 = 2;
    static int TYPE_3 = 3;
    private int type;

    /**
     * Only one constructor
     *
     * @param name  value name
     * @param value value
     * @param aType type of the value
     */
    TypedValue2(String name, String value, int aType) {
        super(name, value);
        type = aType;
    }

    public int getType() {
        return type;
    }
}
