/*
 * Holds an ordered list of values in a Vector and renders it as JSON, converting each element with
 * JsonUtils.toJson.
 */
import java.util.Vector;

class JsonArray extends BaseModel {
	private Vector items = new Vector();

	String join(String separator) {
		int count = length();
		StringBuffer stringbuffer = new StringBuffer();
		for (int j = 0; j < count; j++) {
			if (j > 0) {
				stringbuffer.append(separator);
			}
			stringbuffer.append(JsonUtils.toJson(items.elementAt(j), 0));
		}

		return stringbuffer.toString();
	}

	int length() {
		return items.size();
	}

	JsonArray add(Object obj) {
		items.addElement(obj);
		return this;
	}

	/**
	 * Returns null if converting any element throws.
	 */
	public String toString() {
		try {
			return (new StringBuffer()).append('[').append(join(",")).append(
					']').toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * An empty list gives "[]", and one element stays on the bracket line. With more elements,
	 * each goes on its own line after indent spaces, and the closing bracket follows a newline and
	 * one space whatever the indent.
	 */
	String toFormattedString(int indent) {
		int count = length();
		if (count == 0) {
			return "[]";
		}
		StringBuffer stringbuffer = new StringBuffer("[");
		if (count == 1) {
			stringbuffer.append(JsonUtils.toJson(items.elementAt(0), indent));
		} else {
			stringbuffer.append('\n');
			for (int k = 0; k < count; k++) {
				if (k > 0) {
					stringbuffer.append(",\n");
				}
				for (int l = 0; l < indent; l++) {
					stringbuffer.append(' ');
				}

				stringbuffer.append(JsonUtils.toJson(items.elementAt(k), indent));
			}

			stringbuffer.append('\n');
			stringbuffer.append(' ');
		}
		stringbuffer.append(']');
		return stringbuffer.toString();
	}
}
