/**
 * Holds a string unescaped by JsonUtils when constructed and returns it unchanged from getValue
 * and toString.
 */
final class StringValue extends BaseModel {
	private String value;

	public StringValue(String value) {
		this.value = JsonUtils.unescape(value);
	}

	public String getValue() {
		return value;
	}
	
	@Override
	public String toString(){
		return value;
	}
}
