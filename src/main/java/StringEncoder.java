/**
 * Form URL encoding (application/x-www-form-urlencoded) of UTF-8 text.
 */
class StringEncoder {

    private static final String HEX = "0123456789ABCDEF";

    /**
     * Letters, digits and "-_.*" stay, a space becomes "+", every other byte becomes %XX.
     */
    static String encode(String text) {
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Without UTF-8 the default charset is used, and non-ASCII text then encodes
            // differently.
            bytes = text.getBytes();
        }
        // Each byte yields at most three characters, so this capacity never has to grow.
        StringBuffer sb = new StringBuffer(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            // The mask turns negative bytes into 128 to 255: -61 becomes 195, written as %C3.
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
            }
        }
        return sb.toString();
    }
}
