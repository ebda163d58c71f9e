/**
 * Mutable holder pairing a BaseModel target with an int index, both reached through plain
 * accessors; the index starts at 0.
 */
final class JsonNode {
    private BaseModel target;
    private int index;

    public JsonNode() {
    }

    public BaseModel getTarget() {
        return target;
    }

    public void setTarget(BaseModel target) {
        this.target = target;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
