/**
 * String helpers for JSON text: quote escapes a string into a JSON literal, unescape reverses
 * those escapes through the ESCAPE_PAIRS table, and toJson picks a form by the value's type,
 * handing nested objects and arrays to their own formatters with the same size argument.
 */
class JsonUtils {

    /**
     * Row 0 holds escape sequences and row 1, at the same index, their replacements, so both rows
     * must keep the same length and order.
     */
    private static final String[][] ESCAPE_PAIRS = {
        new String[]{
            "\\/", "\\\"", "\\\\", "\\b", "\\f", "\\n", "\\r", "\\t"
        },
        new String[]{
            "/", "\"", "\\", "\b", "\f", "\n", "", "\t"
        }
    };

    /**
     * Undoes the escapes of quote() in one pass from the left, so the second backslash of an
     * escaped pair never starts another escape. CR escapes are dropped, and an unknown or
     * truncated escape is kept as it is.
     */
    static String unescape(String msg) {
        if (null == msg || msg.length() == 0) {
            return msg;
        }
        StringBuffer sb = new StringBuffer(msg.length());
        int from = 0;
        int index = 0;
        // Each pass copies the text before the next backslash, and from records how many
        // characters the escape used: two for a table escape, six for a unicode escape, one
        // otherwise; for input a, backslash, t, b the output is a, a tab, b.
        while (-1 != (index = msg.indexOf('\\', from))) {
            sb.append(msg.substring(from, index));
            from = index + 1;
            for (int i = 0; i < ESCAPE_PAIRS[0].length; i++) {
                if (msg.startsWith(ESCAPE_PAIRS[0][i], index)) {
                    sb.append(ESCAPE_PAIRS[1][i]);
                    from = index + 2;
                }
            }
            // Needs four characters after the u, so fewer leaves the escape as it is; non-hex
            // digits make Integer.parseInt throw NumberFormatException out of this method.
            if (msg.startsWith("\\u", index) && index + 6 <= msg.length()) {
                sb.append(unicodeToChar(msg.substring(index + 2, index + 6)));
                from = index + 6;
            }
            // from still one past the backslash means nothing matched, so the backslash is kept
            // and scanning resumes at the next character.
            if (from == index + 1) {
                sb.append('\\');
            }
        }
        return sb.append(msg.substring(from)).toString();
    }

    static String quote(String string) {
        if (string == null || string.length() == 0) {
            return "\"\"";
        }
        char c = 0;
        int len = string.length();
        StringBuffer sb = new StringBuffer(len + 4);
        String t;
        sb.append('"');
        for (int i = 0; i < len; i++) {
            // b is the previous character, so a slash is escaped only right after a less-than
            // sign, turning </ into <\/.
            char b = c;
            c = string.charAt(i);
            switch (c) {
                case '\\':
                case '"':
                    sb.append('\\');
                    sb.append(c);
                    break;
                case '/':
                    if (b == '<') {
                        sb.append('\\');
                    }
                    sb.append(c);
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (c < ' ') {
                        t = "000" + Integer.toHexString(c);
                        sb.append("\\u"
                                + t.substring(t.length() - 4));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
        return sb.toString();
    }

    static String toJson(Object value, int size) {
        // A value whose equals(null) returns true is also written as null.
        if (value == null || value.equals(null)) {
            return "null";
        }
        if (value instanceof String) {
            return quote((String) value);
        }
        if (value instanceof Long || value instanceof Integer) {
            return value.toString();
        }
        if (value instanceof JsonObject) {
            return ((JsonObject) value).toPrettyString(size);
        }
        if (value instanceof JsonArray) {
            return ((JsonArray) value).toFormattedString(size);
        }
        // Any other type, Boolean and Double included, is written as a quoted string of its
        // toString().
        return quote(value.toString());
    }

    static boolean isBlank(String value) {
        if (value == null) {
            return true;
        }
        if (value.trim().length() == 0) {
            return true;
        }
        return false;
    }

    private static String unicodeToChar(String str) {
        // Parses the four digits as hex, e.g. 0041 gives 65, the character A.
        return String.valueOf((char) Integer.parseInt(str, 16));
    }
}
