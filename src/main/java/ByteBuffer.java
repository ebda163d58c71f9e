import java.io.IOException;
import java.io.OutputStream;

/**
 * The output buffer of the deflate encoder: bits are packed from bit 0 of each byte (RFC 1951
 * order), complete bytes wait here until writeTo takes them out.
 */
class ByteBuffer {
    private final byte[] buffer;
    private int end;
    private int bits;
    private int bitCount;

    ByteBuffer(int size) {
        buffer = new byte[size];
    }

    /**
     * Appends the low n bits of value (n from 1 to 16), lowest bit first.
     */
    void writeBits(int value, int n) {
        // Masking to n bits keeps stray high bits of value off the bits already pending.
        bits |= (value & ((1 << n) - 1)) << bitCount;
        bitCount += n;
        // At most 7 bits stay pending after this loop, so with n up to 16 bits never holds more
        // than 23 bits.
        while (bitCount >= 8) {
            buffer[end++] = (byte) bits;
            bits >>>= 8;
            bitCount -= 8;
        }
    }

    /**
     * Pads a partly filled byte with zero bits.
     */
    void alignToByte() {
        if (bitCount > 0) {
            buffer[end++] = (byte) bits;
        }
        bits = 0;
        bitCount = 0;
    }

    /**
     * Little-endian 16 bits, for the stored block's LEN and NLEN; the buffer must be aligned.
     */
    void writeShort(int value) {
        buffer[end++] = (byte) value;
        buffer[end++] = (byte) (value >> 8);
    }

    void writeBytes(byte[] data, int offset, int length) {
        // The buffer never grows: end plus length must stay within the size given to the
        // constructor.
        System.arraycopy(data, offset, buffer, end, length);
        end += length;
    }

    /**
     * True once every complete byte has been taken out, so the next block has the whole buffer.
     */
    boolean hasMoreInput() {
        return end == 0;
    }

    /**
     * Moves the complete bytes to out; bits of an unfinished byte stay.
     */
    void writeTo(OutputStream out) throws IOException {
        out.write(buffer, 0, end);
        // The next bytes go from index 0 again; an unfinished byte is held in bits, not in buffer.
        end = 0;
    }
}
