import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An InputStream that will try and consume as much of the wrapped
 * InputStream as possible in a single read and then serve data out at subsequent
 * read() calls until all data has been consumed.
 */
public class PrefetchInputStream extends InputStream {

    /**
     * Source stream
     */
    private InputStream source;

    /**
     * Buffer for prefetch
     */
    private byte[] buffer;

    /**
     * Number of remaining bytes in buffer
     */
    private int remaining;

    /**
     * Current position in buffer
     */
    private int position;

    /**
     * Closed flag
     */
    private boolean closed;

    /**
     * End of file
     */
    private boolean eof;

    /**
     * Constructor
     *
     * @param source source input stream
     */
    public PrefetchInputStream(InputStream source) {
        this.source = source;
        buffer = new byte[1024];
    }

    /**
     * Try to populate buffer
     *
     * @throws IOException on failure
     */
    private void fill() throws IOException {
        // The closed check comes first, so any read after close throws instead of returning -1.
        if (closed) {
            throw new IOException("InputStream closed");
        }
        if (eof) {
            return;
        }
        // Keeps reading while the source returns 0 bytes. Only -1 ends the stream; after that eof
        // sticks and the source is not read again.
        for (; ; ) {
            if (remaining != 0) {
                return;
            }
            position = 0;
            remaining = source.read(buffer, 0, buffer.length);
            if (remaining == -1) {
                eof = true;
                return;
            }
        }
    }

    /**
     * Read data from InputStream
     *
     * @return next byte
     * @throws IOException on failure
     */
    public int read() throws IOException {
        fill();
        if (eof) {
            return -1;
        }
        remaining--;
        // Masking with 0xff returns 0 to 255, so a 0xFF byte is not mistaken for end of stream.
        return buffer[position++] & 0xff;
    }

    /**
     * Read into byte[]
     *
     * @param b byte[]
     * @return bytes read
     * @throws IOException on failure
     */
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Read data from InputStream into byte[]
     *
     * @param b   byte[]
     * @param off offset
     * @param len length
     * @return bytes read
     * @throws IOException on failure
     */
    public int read(byte[] b, int off, int len) throws IOException {
        fill();
        if (eof) {
            return -1;
        }
        // Returns at most what is currently buffered, at most 1024 bytes, and never reads from the
        // source twice in one call. A len of 0 returns 0 while data remains.
        len = Math.min(len, remaining);
        System.arraycopy(buffer, position, b, off, len);
        remaining -= len;
        position += len;
        return len;
    }

    /**
     * Skip specified number of bytes
     *
     * @param n number of bytes
     * @return number skipped
     * @throws IOException on failure
     */
    public long skip(long n) throws IOException {
        int skipped = 0;
        // Skipping refills as needed and stops early at end of stream. The return value is the
        // count actually skipped.
        while (n > 0) {
            fill();
            if (eof) {
                break;
            }
            int skip = (int) Math.min(n, remaining);
            remaining -= skip;
            position += skip;
            n -= skip;
            skipped += skip;
        }
        return skipped;
    }

    /**
     * Check available bytes
     *
     * @return available
     */
    public int available() {
        // Counts only bytes already buffered, not what the source still holds.
        return remaining;
    }

    /**
     * Close InputStream
     *
     * @throws IOException on failure
     */
    public void close() throws IOException {
        closed = true;
        if (source != null) {
            source.close();
            source = null;
        }
        // Dropping the buffer is safe because the closed flag makes fill throw before the buffer
        // is touched.
        buffer = null;
    }

    /**
     * Mark
     *
     * @param readlimit read limit
     */
    public synchronized void mark(int readlimit) {
        //Do nothing
    }

    /**
     * Reset
     */
    public synchronized void reset() {
        //Do nothing
    }

    /**
     * True if mark/reset supported
     *
     * @return boolean
     */
    public boolean markSupported() {
        return false;
    }

    /**
     * Write data to output stream
     *
     * @param writer output stream
     * @return number of bytes written
     * @throws IOException on failure
     */
    public int writeTo(OutputStream writer) throws IOException {
        // Writes only the current buffered chunk, returning -1 at end of stream. A caller copies a
        // whole stream by looping until -1.
        fill();
        if (eof) {
            return -1;
        }
        int n = remaining;
        if (n > 0) {
            writer.write(buffer, position, remaining);
            remaining = 0;
            position = 0;
        }
        return n;
    }
}
