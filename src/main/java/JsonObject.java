import java.util.Enumeration;
import java.util.Hashtable;

/*
 * A json object with keys as String type.
 */
class JsonObject extends BaseModel {

	private Hashtable entries;

	JsonObject() {
		entries = new Hashtable();
	}

	/**
	 * A second value for the same key turns the entry into a JsonArray. Any further values are
	 * added to that array.
	 */
	JsonObject putValue(String key, Object value) throws InitException {
		Object existing = getEntry(key);
		if (existing == null) {
			setEntry(key, value);
		} else if (existing instanceof JsonArray) {
			JsonArray array = (JsonArray) existing;
			array.add(value);
		} else {
			JsonArray array = new JsonArray();
			array.add(existing).add(value);
			setEntry(key, array);
		}
		return this; // for cascaded calls
	}

	Object lookup(String key) {
		return getEntry(key);
	}

	/**
	 * A missing key gives "" rather than null. Values that are not strings give their toString()
	 * text.
	 */
	String getString(String key) {
		String result = "";
		Object value = lookup(key);
		if (value != null) {
			if (value instanceof StringValue) {
				return ((StringValue) value).getValue();
			} else {
				return value.toString();
			}
		}
		return result;
	}

	/**
	 * Returns an enumeration of key set as Strings.
	 * @see java.util.Hashtable#keys()
	 */
	Enumeration keys() {
		return entries.keys();
	}

	/**
	 * Number of entries in Map
	 * @see java.util.Hashtable#size()
	 */
	int length() {
		return entries.size();
	}

	/**
	 * Get value from key in Map
	 * @see java.util.Hashtable#get(Object)
	 */
	Object getEntry(String key) {
		// A null key counts as absent instead of making Hashtable throw an error.
		if (key == null) {
			return null;
		}
		return entries.get(key);
	}

	/**
	 * Inserts a value object into Map. Replaces value if same key already exists.
	 * A null value removes the key.
	 * @see java.util.Hashtable#put(Object, Object)
	 */
	JsonObject setEntry(String key, Object value) throws InitException {
		if (key == null) {
			throw new InitException("Null key.");
		}
		if (value != null) {
			entries.put(key, value);
		} else {
			removeEntry(key);
		}
		return this;
	}

	/**
	 * Removes the entry of given key.
	 * @see java.util.Hashtable#remove(Object)
	 */
	Object removeEntry(String key) {
		return entries.remove(key);
	}

	/**
	 * Returns the object as compact json text, or null on failure.
	 */
	public String toString() {
		try {
			@SuppressWarnings("rawtypes") 
			final Enumeration keys =  keys();
			StringBuffer sb = new StringBuffer("{");
			while (keys.hasMoreElements()) {
				// The length test is true after the first entry, so it puts commas only between
				// entries.
				if (sb.length() > 1) {
					sb.append(',');
				}
				final Object key = keys.nextElement();
				sb.append(JsonUtils.quote(key.toString()));
				sb.append(':');
				sb.append(JsonUtils.toJson(entries.get(key), 0));
			}
			sb.append('}');
			return sb.toString();
		} catch (Exception ex) {
			// Any failure while serialising gives null rather than partial text.
			return null;
		}

	}

	String toPrettyString(int indentFactor) {
		final int length =  length();
		if (length == 0)
			return "{}";
		final Enumeration keys =  keys();
		StringBuffer sb = new StringBuffer("{");
		// A single entry is printed on one line without indentation.
		if (length == 1) {
			// one-entry object, print on 1 line
			final Object key = keys.nextElement();
			// Write
			sb.append(JsonUtils.quote(key.toString()));
			sb.append(": ");
			sb.append(JsonUtils.toJson(entries.get(key), indentFactor));
		} else {
			while (keys.hasMoreElements()) {
				final Object key = keys.nextElement();
				if (sb.length() > 1) {
					sb.append(",\n");
				} else {
					sb.append('\n');
				}
				for (int i = 0; i < indentFactor; i++) {
					sb.append(' ');
				}
				sb.append(JsonUtils.quote(key.toString()));
				sb.append(": ");
				sb.append(JsonUtils.toJson(entries.get(key), indentFactor));
			}
			// Closes the multi-line form with a newline and one space before the brace.
			if (sb.length() > 1) {
				sb.append('\n');
				sb.append(' ');
			}
		}
		sb.append('}');
		return sb.toString();
	}
}
