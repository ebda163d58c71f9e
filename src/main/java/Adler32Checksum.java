/**
 * Computes the Adler32 checksum.
 */
class Adler32Checksum {

    /**
     * Running state packed into one int: the low 16 bits hold s1 and the high 16 bits hold s2, so
     * reset's value of 1 means s1 = 1 and s2 = 0.
     */
    private int adler;

    public Adler32Checksum() {
        reset();
    }

    public void reset() {
        adler = 1;
    }

    public void update(byte[] buffer, int off, int len) {
        int leftLen;

        int s1 = adler & 0xffff;
        int s2 = adler >>> 16;

        while (len > 0) {
            // Bytes are summed in chunks of at most 3800 so s2 cannot overflow an int before the
            // modulo.
            if (3800 > len) {
                leftLen = len;
            } else {
                leftLen = 3800;
            }
            len -= leftLen;
            while (--leftLen >= 0) {
                s1 += buffer[off++] & 0xff;
                s2 += s1;
            }
            s1 %= 65521;
            s2 %= 65521;
        }
        // The sums are already reduced below 65521, so each fits in 16 bits.
        adler = s2 << 16 | s1;
    }

    public long getValue() {
        return adler & 0xffffffffL;
    }
}
