/*
 * Forwards bytes one at a time to a wrapped stream, so a subclass overriding write(int) sees every
 * byte, including those from array writes. close flushes first, ignoring any flush error, then
 * closes the wrapped stream.
 */
import java.io.IOException;
import java.io.OutputStream;

class WrappedOutputStream extends OutputStream {

	protected OutputStream out;

	public WrappedOutputStream(OutputStream out) {
		super();
		this.out = out;
	}
	public void close() throws IOException {
		try {
			flush();
		} catch (Throwable th) {
		}
		out.close();
	}
	public void flush() throws IOException {
		out.flush();
	}
	public void write(final byte[] buf) throws IOException {
		write(buf, 0, buf.length);
	}
	public void write(final byte[] buf, final int off, final int len) throws IOException {
		// The bounds are checked before anything is written, so a bad range writes nothing.
		if (off > buf.length || off < 0) {
			throw new ArrayIndexOutOfBoundsException("Offset out of bounds");
		}
		if (len < 0 || len > buf.length - off) {
			throw new ArrayIndexOutOfBoundsException("Length out of bounds");
		}
		for (int i = 0; i < len; i++) {
			write(buf[off+i]);
		}
	}
	public void write(final int b) throws IOException {
		out.write(b);
	}
	
}
