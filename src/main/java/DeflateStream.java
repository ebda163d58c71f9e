import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a zlib stream (RFC 1950) of what is written to it: header, deflate blocks from
 * DeflateEngine at level 6, and the Adler-32 of the input.
 */
class DeflateStream extends WrappedOutputStream {
    private static final int LEVEL = 6;

    private final ByteBufferImpl pending = new ByteBufferImpl();
    private final DeflateEngine engine = new DeflateEngine(pending);
    private boolean finished;

    DeflateStream(OutputStream out) {
        super(out);
        engine.reset();
        engine.setLevel(LEVEL);
        // CMF 0x78: deflate with a 32K window; FLG 0x9C: default level, check bits.
        pending.writeBits(0x78, 8);
        pending.writeBits(0x9C, 8);
    }

    public void write(int b) throws IOException {
        // A single byte goes through the array path as a one-element array.
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] buf, int off, int len) throws IOException {
        engine.setInput(buf, off, len);
        // The complete bytes of each round go out at once, so pending is emptied before the engine
        // writes more.
        while (!engine.needsInput()) {
            engine.deflate(false, false);
            pending.writeTo(out);
        }
    }

    /**
     * Passes on the complete bytes so far; a block in progress is not cut.
     */
    public void flush() throws IOException {
        pending.writeTo(out);
        out.flush();
    }

    /**
     * Ends the last block and writes the trailer, once, then closes the wrapped stream.
     */
    public void close() throws IOException {
        if (!finished) {
            finished = true;
            // The final deflate is repeated while it returns true, and complete bytes are passed
            // on after each pass.
            while (engine.deflate(true, true)) {
                pending.writeTo(out);
            }
            // The Adler-32 trailer starts on a byte boundary, so the last block's bits are padded
            // first.
            pending.alignToByte();
            int adler = engine.getChecksum();
            // Big-endian: the shifts 24, 16, 8 and 0 put the most significant byte first.
            for (int shift = 24; shift >= 0; shift -= 8) {
                pending.writeBits(adler >>> shift, 8);
            }
            pending.writeTo(out);
        }
        // The wrapped stream is closed on every call, even after the trailer has been written.
        super.close();
    }
}
