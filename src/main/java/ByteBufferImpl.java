/**
 * Passes the fixed argument 1024 * 64 = 65536 to the ByteBuffer constructor, so callers need no
 * parameter.
 */
class ByteBufferImpl extends ByteBuffer{

    public ByteBufferImpl() {
        super(1024 * 64);
    }
}
