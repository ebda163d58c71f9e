/*
 * Decodes sprite frame tables from packed resources and loads images through one shared
 * ResourceSource. readFrames opens the resource stream, and decodeFrames unpacks a header and a
 * field table into SpriteFrame objects, which SpriteFrame.loadImages fills before each frame
 * receives its ten field values. The static flags, types and values arrays are allocated on the
 * first decode and reused by every later one. swapRegion relies on findTableOffset leaving the PNG
 * palette position in the static offset field, so the two must run in that order.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageLoader {
    private static final ResourceSource loader = new ResourceSource();

    static boolean[] flags;

    static byte[] types;

    static short[] values;

    private static char prefix;

    private static int offset;

    private ImageLoader() {
    }

    public static SpriteFrame[] readFrames(int resource) {
        return readFrames(resource, null);
    }

    public static SpriteFrame[] readFrames(int resource, byte[] buffer) {
        SpriteFrame[] frames = decodeFrames(resource, buffer,
                openStream(resource), null);

        return frames;
    }

    /**
     * Any exception, including a truncated stream, makes this return null instead of a partial
     * array.
     */
    private static SpriteFrame[] decodeFrames(int resource, byte[] buffer, DataInputStream pack, DataInputStream anim) {
        try {
            // Keeps bits 10 to 15 of resource and ORs in the char read; e.g. resource 0x0C05 with
            // char 0x0012 gives 0x0C12.
            prefix = (char) (resource & '\ufc00' | pack.readChar());
            pack.readByte();
            // The stored length covers the two flag chars read next, so four bytes are taken off
            // before sizing the data array.
            int size = pack.readShort() - 4;
            byte[] data = new byte[size];
            char flg1 = pack.readChar();
            char flg2 = pack.readChar();
            pack.readFully(data);
            if (flags == null) {
                touch();
                flags = new boolean[20];
                types = new byte[10];
                values = new short[10];
            }

            // The top four bits of flg2 become flags[16..19] and its low twelve bits are the frame
            // count.
            int mask = 0x8000;
            for (int i = 0; i < 4; i++) {
                flags[16 + i] = (flg2 & mask) != 0;
                mask >>= 1;
            }
            SpriteFrame[] frames = null;
            int count = flg2 & 0xfff;
            for (int i = 0; i < 16; i++) {
                // flags[i] is true when bit i of flg1 is clear.
                flags[i] = ((flg1 >> i) & 1) == 0;
            }
            int index = 5;
            int type = 0;
            // Ten fields in groups of 2, 4 and 4 are switched on by flags[0], flags[1] and
            // flags[2]. Each enabled field takes the next flag from index 5 onward to choose two
            // bytes (type 2) or one byte (type 1). Disabled fields get type 0 and stay 0.
            for (int part = 0; part < 3; part++) {
                int limit = part == 0 ? 2 : 4;
                for (int i = 0; i < limit; i++) {
                    types[type++] = (byte) (flags[part] ? (flags[index++] ? 2 : 1) : 0);
                }
            }

            int offset = 0;
            touch();
            frames = new SpriteFrame[count];
            for (int i = 0; i < count; i++) {
                frames[i] = new SpriteFrame();
            }
            SpriteFrame.loadImages(frames, prefix, buffer, anim);
            for (int f = 0; f < count; f++) {
                offset = 0;
                for (int i = 0; i < values.length; i++) {
                    int value = 0;
                    int shift = types[i] - 1;
                    if (shift >= 0) {
                        // Data is stored field by field, each field holding one entry per frame.
                        // With count 3 and a one-byte field at base 0, frame 1 reads data[1] and
                        // offset becomes 1 + 2 = 3, the start of the next field.
                        int pos = offset + (f << shift);
                        if (shift == 0) {
                            value = data[pos];
                            // One-byte fields 0, 1, 6 and 7 keep their sign, while the rest are
                            // read as 0 to 255.
                            if (i > 1 && i != 6 && i != 7) value &= 0xff;
                        } else {
                            value = (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
                        }
                        offset = pos + ((count - f) << shift);
                    }
                    values[i] = (short) value;
                }
                frames[f].loadFromShorts(values);
            }

            return frames;
        } catch (Exception exc) {
            return null;
        }
    }

    public static Image createImage(byte[] buffer, int offset, int length) {
        Image image;
        touch();
        image = Image.createImage(buffer, offset, length);
        touch();
        return image;
    }

    public static Image getImage(int resource) {
        return loadImage(resource, null);
    }

    public static Image loadImage(int resource, byte[] buffer) {
        Image image = null;
        image = loader.loadImage(resource, buffer);
        return image;
    }

    /**
     * Exchanges the bitmap bytes with the bytes at the start of the PNG palette data, so calling
     * it twice with the same bitmap restores both arrays; the offset parameter shadows the field,
     * hence the qualified name.
     */
    public static void swapRegion(byte[] image, int offset, byte[] bitmap) {
        if (bitmap == null) return;
        DataInputStream input = createStream(image, offset, image.length - offset);
        try {
            if (findTableOffset(input) == -1) return;
            for (int i = 0, pos = offset + ImageLoader.offset; i < bitmap.length; i++, pos++) {
                byte temp = image[pos];
                image[pos] = bitmap[i];
                bitmap[i] = temp;
            }
        } catch (Exception exc) {
        }
    }

    // Walks the PNG chunks until PLTE (returns its length) or IEND (returns -1)
    private static int findTableOffset(DataInputStream stream) throws IOException {
        // Skips the 8-byte PNG signature, then reads each chunk's length and type and skips its
        // data plus the 4-byte CRC. The static offset ends at the first byte of the palette data,
        // counted from the stream start.
        stream.skipBytes(8);
        offset = 8;
        int size = -1;
        for (; ; ) {
            int sz = stream.readInt();
            int name = stream.readInt();
            offset += 8;
            if (0x504c5445 == name) {
                size = sz;
                break;
            }
            if (0x49454e44 == name) break;
            stream.skipBytes(sz + 4);
            offset += sz + 4;
        }
        return size;
    }

    public static DataInputStream openStream(int resource) {
        DataInputStream res = loader.openStream(resource);
        // Marks the start so that a caller can reset the stream when mark is supported.
        if (res.markSupported()) res.mark(0);
        return res;
    }

    public static int getLength(int resource) {
        return loader.getLength(resource);
    }

    public static void clearCache() {
        loader.clearCache();
    }

    public static void touch() {
    }

    public static FrameSet getTable(int id) {
        return FrameSet.load(id);
    }

    public static DataInputStream createStream(byte[] buffer, int offset, int length) {
        return new DataInputStream(new ByteArrayInputStream(buffer, offset, length));
    }

    public static CompressedStringTable openResource(int id) {
        DataInputStream input = openStream(id);
        int length = getLength(id);
        return new CompressedStringTable(input, length);
    }
}
