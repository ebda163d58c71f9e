/**
 * A name with a value: a Property without a label.
 */
class NamedValue extends Property {

    NamedValue(String name, Object value) {
        // Name and value are passed through unchanged, and no label is set.
        super(name, value);
    }
}
