/**
 * A Property with name, value and label, plus an integer id set at construction.
 */
class IdentifiedNameValue extends Property {

    private int id = 0;

    IdentifiedNameValue(String name, Object value, String label, int id) {
        super(name, value, label);
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
