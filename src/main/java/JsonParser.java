/**
 * Turns JSON text into a tree of JsonArray, JsonObject and StringValue models, each wrapped in a
 * JsonNode that also records the index where the value ended. parse first removes whitespace
 * outside quoted strings, then parseValue works recursively from a position. findValueEnd locates
 * the value's last character, containers recurse into their children and step over commas, and
 * anything else becomes a StringValue of its raw text. Numbers, true and null therefore stay as
 * text, and string contents keep their escape sequences as written.
 */
final class JsonParser {
    /**
     * The only characters removed outside quotes; other whitespace is kept.
     */
    private static final char[] whitespaceChars = { ' ', '\n', '\r', '\t' }; // ASCII

    static JsonNode parse(String json) {
        // Null, empty or blank input gives an empty node instead of throwing an error.
        if (json == null || json.trim().equals("")) {
            // The returned node has no target set.
            return new JsonNode();
        }
        String stripped = stripWhitespace(json);
        return parseValue(stripped, 0);
    }

    private static JsonNode parseValue(String content, int startPos) {
        JsonNode result = new JsonNode();
        BaseModel model = null;
        JsonNode jsonNode = null;
        StringValue jsonStringValue = null;
        int endPos = -1;
        int pos = startPos;
        char openChar = content.charAt(startPos);
        endPos = findValueEnd(content, startPos);
        ContainerType type = ContainerType.isContainerChar(openChar) ? ContainerType
                .fromChar(openChar)
                : ContainerType.otherType;
        if (ContainerType.arrayType.equals(type)) {
            // parse as a json array
            model = new JsonArray();
            JsonArray value = (JsonArray) model;
            // After stripping, "[]" has its close right after its open, so no child is parsed.
            if (startPos + 1 == endPos) {
                pos = endPos + 1; // empty array
            } else {
                // Each child starts just after '[' or ','. Its end index + 1 points at ',' or ']',
                // and the loop continues only on ','. For "[1,2]" the children end at 1 and 3, and
                // the loop stops at the ']' at 4.
                do {
                    pos++;
                    jsonNode = parseValue(content, pos);
                    // add value to array
                    value.add(jsonNode.getTarget());
                    // shift processing cursor
                    pos = jsonNode.getIndex() + 1;
                } while (jsonNode.getIndex() < endPos
                        && content.charAt(pos) == ',');
            }
        } else if (ContainerType.objectType.equals(type)) {
            // parse as a json object
            model = new JsonObject();
            JsonObject jsonValue = (JsonObject) model;
            jsonNode = null;
            do {
                pos++;
                jsonNode = parseValue(content, pos);
                // Keys are taken from whatever parses at this position; a key that parses as an
                // object or array fails this cast.
                jsonStringValue = (StringValue) jsonNode.getTarget();
                // For "{}" the scalar scan at position 1 returns the text "}", and the node's
                // index is set to the object's end, so the loop condition exits with no entries.
                if (jsonStringValue.getValue().equals("}")) {
                    jsonNode = new JsonNode();
                    jsonNode.setTarget(new StringValue(""));
                    jsonNode.setIndex(pos);
                    continue;
                }
                pos = jsonNode.getIndex() + 1;
                // make sure next symbol is json key value separator ':'
                if (':' != content.charAt(pos)) {
                    throw new RuntimeException(
                            "Invalid JSON structure, expected key value separator ':' at position "
                                    + pos);
                }
                // shift processing cursor
                pos++;
                jsonNode = parseValue(content, pos);
                // add entry to json object
                try {
                    // A repeated key does not overwrite: putValue collects the values into a
                    // JsonArray.
                    jsonValue.putValue(jsonStringValue.getValue(), jsonNode
                            .getTarget());
                } catch (InitException e) {
                    
                    // If putValue throws, the trace is printed, the entry is dropped and parsing
                    // continues.
                    e.printStackTrace();
                }
                pos = jsonNode.getIndex() + 1;
            } while (jsonNode.getIndex() < endPos && content.charAt(pos) == ',');
        } else if (ContainerType.stringType.equals(type)) {
            // Takes the text between the quotes with escapes left as written.
            model = new StringValue(content.substring(startPos + 1, endPos));
        } else {
            // Takes the raw scalar text, for example 12.5 or true.
            model = new StringValue(content.substring(startPos, endPos + 1)
                    .trim());
        }

        result.setTarget(model);
        // The index of the value's last character; callers add 1 to reach the following separator.
        result.setIndex(endPos);
        return result;
    }

    private static int findValueEnd(String content, int startPos) {
        int result = -1;
        // A scalar ends just before the first ',', '}' or ']'; for "12,3" from 0 the end is 1.
        if (!ContainerType.isContainerChar(content.charAt(startPos))) {
            // A scalar ends before ',', '}' or ']', or at the end of the text.
            int endComma = startPos + 1;
            for (; endComma < content.length(); endComma++) {
                char pivot = content.charAt(endComma);
                if (',' == pivot || '}' == pivot || ']' == pivot) {
                    result = endComma - 1;
                    break;
                }
            }
            // With no separator, the scalar runs to the last character.
            if (endComma == content.length()) {
                result = endComma - 1;
            }
        } else {
            ContainerType type = ContainerType.fromChar(content
                    .charAt(startPos));
            char closeChar = type.getCloseChar();
            char openChar = type.getOpenChar();
            int length = content.length();
            // For brackets and braces the nesting is counted outside strings, where an escaped
            // character is skipped. If the text runs out, the last character is treated as the
            // close.
            if (openChar != closeChar) {
                int openCount = 1;
                int closeCount = 0;
                boolean quoted = false;
                boolean escaped = false;
                for (int i = startPos + 1; closeCount < openCount
                        && i < length; i++) {
                    char c = content.charAt(i);
                    if (quoted) {
                        // Inside quotes, a quote ends the string unless it is escaped, and a
                        // backslash escapes the next character unless it is itself escaped, so
                        // brackets inside strings are not counted.
                        quoted = escaped || c != '"';
                        escaped = !escaped && c == '\\';
                    } else if (c == '"') {
                        quoted = true;
                    }
                    if (!quoted && c == openChar) {
                        openCount++;
                    }
                    if (!quoted && c == closeChar) {
                        closeCount++;
                    }
                    // An unterminated container ends at the last character of the text.
                    if (openCount == closeCount || length == i + 1) {
                        result = i;
                        break;
                    }
                }
            } else {
                // For strings, the character after a backslash is skipped, so an escaped quote
                // does not end the string and an escaped backslash does not escape the quote.
                for (int i = startPos + 1; i < length; i++) {
                    if (content.charAt(i) == '\\') {
                        i++;
                        continue;
                    }
                    if (content.charAt(i) == closeChar) {
                        result = i;
                        break;
                    }
                }
            }
        }
        return result;
    }

    private static String stripWhitespace(String json) {
        StringBuffer in = new StringBuffer(json.trim());
        // Index 0 is never examined, so an opening quote there has to set quote mode up front.
        boolean inQuotes = in.charAt(0) == '"'; // start in quotes mode if
                                                // the text begins with a quote
        boolean escaped = false;
        for (int i = 1; i < in.length();) {
            char c = in.charAt(i);
            if ('"' == c && !escaped) {
                inQuotes = !inQuotes;
            }
            // Only a backslash inside quotes escapes the next character, so a quote written as \"
            // does not toggle quote mode.
            escaped = inQuotes && !escaped && c == '\\';
            if (!inQuotes && isWhitespace(c)) {
                // i is not advanced after a delete, because the next character shifts into
                // position i.
                in.deleteCharAt(i);
            } else {
                i++;
            }
        }
        return in.toString();
    }

    private static boolean isWhitespace(char c) {
        for (int i = 0; i < whitespaceChars.length; i++) {
            if (whitespaceChars[i] == c) {
                return true;
            }
        }
        return false;
    }

}
