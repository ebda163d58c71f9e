/**
 * Describes three value kinds with an opening and closing delimiter, plus otherType, which has
 * none, and finds a kind by its opening character. Both lookups scan only the three delimited
 * kinds, so otherType is never returned.
 */
final class ContainerType {
	public static final ContainerType arrayType = new ContainerType('[', ']',
			"Array");

	public static final ContainerType objectType = new ContainerType('{', '}',
			"Object");

	public static final ContainerType stringType = new ContainerType('"', '"',
			"String");

	public static final ContainerType otherType = new ContainerType("Other");

	/**
	 * Lookup table for isContainerChar and fromChar. otherType is left out, so its zero delimiter
	 * characters never match.
	 */
	private static final ContainerType[] containerTypes = { arrayType,
			objectType, stringType };

	private char openChar;
	private char closeChar;
	private String name;

	private ContainerType(String name) {
		this.name = name;
	}

	private ContainerType(char openChar, char closeChar, String name) {
		this.openChar = openChar;
		this.closeChar = closeChar;
		this.name = name;
	}

	char getCloseChar() {
		return closeChar;
	}

	char getOpenChar() {
		return openChar;
	}

	public String toString() {
		return name;
	}

	static boolean isContainerChar(char c) {
		for (int i = 0; i < containerTypes.length; i++) {
			if (containerTypes[i].getOpenChar() == c) {
				return true;
			}
		}
		return false;
	}

	static ContainerType fromChar(char c) {
		for (int i = 0; i < containerTypes.length; i++) {
			if (containerTypes[i].getOpenChar() == c) {
				return containerTypes[i];
			}
		}
		// No delimited kind opens with c. For example, 'x' gives null rather than otherType.
		return null;
	}
}
