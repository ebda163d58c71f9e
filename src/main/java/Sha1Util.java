/**
 * SHA-1 digest helpers
 */
class Sha1Util {

    /**
     * Computes the SHA-1 state of the message's bytes in the platform default charset: bytes are
     * packed big-endian into words, a 0x80 byte marks the end, the bit length goes in the last
     * word, and each 16-word block runs 80 rounds.
     */
    private static int[] sha1Words(String message) {
        byte[] chars = message.getBytes();
        // Whole 16-word blocks with room for the end marker and length: 3 bytes need 16 words, 56
        // bytes need 32.
        int[] words = new int[((chars.length + 8 >> 6) + 1) * 16];
        int i;
        for (i = 0; i < chars.length; i++) {
            words[i >> 2] |= (chars[i] & 0xFF) << 24 - i % 4 * 8;
        }
        words[i >> 2] |= 0x80 << 24 - i % 4 * 8;
        words[words.length - 1] = chars.length * 8;

        int a = 0x67452301;
        int b = 0xefcdab89;
        int c = 0x98badcfe;
        int d = 0x10325476;
        int e = 0xc3d2e1f0;
        int[] w = new int[80];
        for (int index = 0; index < words.length; index += 16) {
            int h = a;
            int j = b;
            int k = c;
            int m = d;
            int n = e;
            for (i = 0; i < 80; i++) {
                if (i < 16) {
                    w[i] = words[(index + i)];
                } else {
                    // Words 16 to 79 of the schedule are the XOR of four earlier words rotated
                    // left by one.
                    w[i] = rotateLeft(w[(i - 3)] ^ w[(i - 8)] ^ w[(i - 14)] ^ w[(i - 16)],
                            1);
                }
                // Each run of 20 rounds uses its own mixing function and constant; b ^ 0xFFFFFFFF
                // is the bitwise complement of b.
                int t = rotateLeft(a, 5)
                        + e
                        + w[i]
                        + (i < 20 ? 0x5A827999 + (b & c | (b ^ 0xFFFFFFFF) & d)
                        : i < 40 ? 0x6ED9EBA1 + (b ^ c ^ d)
                        : i < 60 ? -1894007588 + (b & c | b & d | c & d)
                        : -899497514 + (b ^ c ^ d));
                e = d;
                d = c;
                c = rotateLeft(b, 30);
                b = a;
                a = t;
            }
            a += h;
            b += j;
            c += k;
            d += m;
            e += n;
        }
        // The trailing 0 lets toUrlSafeBase64 read one word past the digest for its last 6-bit
        // group without going out of bounds.
        return new int[]{a, b, c, d, e, 0};
    }

    private static int rotateLeft(int n, int s) {
        return n << s | n >>> 32 - s;
    }

    static String toUrlSafeBase64(String data) {
        if (data == null) {
            return null;
        }
        int[] words = sha1Words(data);
        byte[] tripletBytes = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes();

        byte[] values = new byte[28];

        // Takes the digest 6 bits at a time into the URL-safe alphabet; group i starts at bit 6i,
        // so only offsets 28 and 30 cross a word, taking 4+2 or 2+4 bits.
        for (int i = 0; i < 27; i++) {
            int triplet = i * 6;
            int word = triplet >> 5;
            int offset = triplet & 0x1F;
            if (offset <= 26) {
                values[i] = tripletBytes[(words[word] >> 32 - (offset + 6) & 0x3F)];
            } else if (offset == 28) {
                values[i] = tripletBytes[((words[word] & 0xF) << 2 | words[(word + 1)] >> 30 & 0x3) & 0x3F];
            } else {
                values[i] = tripletBytes[((words[word] & 0x3) << 4 | words[(word + 1)] >> 28 & 0xF) & 0x3F];
            }
        }
        values[27] = 61;

        // Returns 26 characters, covering the first 156 of the 160 digest bits.
        return new String(values, 0, 26);
    }

    static String toHexString(String data) {
        if (data == null) {
            return null;
        }
        byte[] bytes = new byte[20];
        int[] words = sha1Words(data);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (words[i >> 2] >>> (3 - (i & 0x3)) * 8 & 0xFF);
        }
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // The & 0xF after the shift drops sign extension of negative bytes; nibbles above 9
            // map to a-f, e.g. 11 gives b.
            char a = (char) (bytes[i] >>> 4 & 0xF);
            char b = (char) (bytes[i] & 0xF);

            a = a > '\011' ? (char) ('a' + (a - '\n')) : (char) ('0' + a);
            b = b > '\011' ? (char) ('a' + (b - '\n')) : (char) ('0' + b);
            stringBuffer.append(a);
            stringBuffer.append(b);
        }
        return stringBuffer.toString();
    }
}
