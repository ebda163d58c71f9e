/**
 * A value together with an explicitly set type.
 */
class TypedValue {
    
    /**
     * The type code is kept exactly as given and is never checked against the class of the value;
     * neither field changes after construction.
     */
    private int type;
    private Object value;
    
    /**
     * Class constructor with default access.
     * @param type type of value.
     * @param value actual value data.
     */
    TypedValue(int type, Object value) {
        this.type = type;
        this.value = value;
    }
    
    /**
     * Gets a type of value.
     * @return type of value.
     */
    int getType() {
        return type;
    }
    
    /**
     * Gets actual value data.
     * @return value in {@link java.lang.Object} form.
     */
    Object getValue() {
        return value;
    }
    
}
