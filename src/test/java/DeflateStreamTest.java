import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.Adler32;
import java.util.zip.Inflater;

import org.junit.Test;

public class DeflateStreamTest {

    private static byte[] deflate(byte[] data, int piece) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflateStream stream = new DeflateStream(out);
        for (int off = 0; off < data.length; off += piece) {
            stream.write(data, off, Math.min(piece, data.length - off));
            // A flush comes on the first piece and on every seventh after it, so the stream also
            // crosses flush points mid-way.
            if (off % (piece * 7) == 0) {
                stream.flush();
            }
        }
        stream.close();
        return out.toByteArray();
    }

    /** Inflates as zlib, which checks the header and the Adler-32 trailer. */
    private static void assertRoundTrip(byte[] data, int piece) throws Exception {
        byte[] packed = deflate(data, piece);
        // 0x78 is the zlib header byte for deflate with a 32K window.
        assertEquals(0x78, packed[0] & 0xff);
        // zlib requires the two header bytes, read as one big-endian number, to be a multiple of
        // 31.
        assertEquals(0, ((packed[0] & 0xff) << 8 | (packed[1] & 0xff)) % 31);
        Inflater inflater = new Inflater();
        inflater.setInput(packed);
        // One spare byte lets any output longer than the input show up.
        byte[] result = new byte[data.length + 1];
        int n = inflater.inflate(result);
        assertTrue("stream not finished", inflater.finished());
        // Nothing may follow the trailer.
        assertEquals(0, inflater.getRemaining());
        assertEquals(data.length, n);
        byte[] copy = new byte[n];
        System.arraycopy(result, 0, copy, 0, n);
        assertArrayEquals(data, copy);
        Adler32 adler = new Adler32();
        adler.update(data);
        long trailer = 0;
        // The last four bytes are the Adler-32 of the input, big-endian.
        for (int i = packed.length - 4; i < packed.length; i++) {
            trailer = trailer << 8 | (packed[i] & 0xff);
        }
        assertEquals(adler.getValue(), trailer);
    }

    private static byte[] text(int length) {
        StringBuilder sb = new StringBuilder();
        // A fixed seed gives the same input on every run.
        Random random = new Random(7);
        while (sb.length() < length) {
            sb.append("{\"ts\":").append(random.nextInt(100000)).append(",\"ev\":\"screen").append(random.nextInt(20)).append("\"},");
        }
        return sb.substring(0, length).getBytes();
    }

    @Test
    public void emptyAndShortInput() throws Exception {
        // Empty input must still give a complete stream, with a header and a trailer.
        assertRoundTrip(new byte[0], 1);
        assertRoundTrip("e=%7B%22e%22%3A1%7D".getBytes(), 1000);
        assertRoundTrip(new byte[] { 42 }, 1);
    }

    @Test
    public void longInputWholeAndInSmallPieces() throws Exception {
        byte[] data = text(200000);
        assertRoundTrip(data, data.length);
        assertRoundTrip(data, 333);
    }

    @Test
    public void repetitiveAndRandomInput() throws Exception {
        byte[] same = new byte[150000];
        assertRoundTrip(same, same.length);
        // This writes one byte at a time, with a flush every seven bytes.
        assertRoundTrip(same, 1);
        byte[] noise = new byte[100000];
        new Random(3).nextBytes(noise);
        assertRoundTrip(noise, 4096); // stored blocks
    }
}
