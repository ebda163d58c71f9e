/**
 * Property class, representing a single key/value pair.
 * A name of the property can not be changed.
 */
class Property {
    
    private String name; //name of the property
    private Object value; //value in OBJECT format, can be NULL
    /**
     * Stays 0 when the value is null or of any other class. It is set only in the constructor,
     * since setValue is private.
     */
    private int valueType; //value type, 1 for Integer, 2 for String
    private String label; //optional property label
    
    Property(String name, Object value, String label) {
        this.name = name;
        setValue(value);
        this.label = label;
    }
    
    Property(String name, Object value) {
        this(name, value, null);
    }

    String getName() {
        return name;
    }
    
    int getValueType() {
        return valueType;
    }

    Object getValue() {
        return value;
    }
    
    private void setValue(Object value) {
        if (value instanceof String) valueType = 2;
        else if (value instanceof Integer) valueType = 1;
        this.value = value;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    
    public String getLabel() {
        return label;
    }
}
