/*
 * Decodes a packed resource stream into parallel arrays, then uses them to draw groups of sprite
 * slices and to report collision rectangles. load reads the sections in a fixed order through the
 * static input field, which holds the open stream only for the duration of one load. Helpers read
 * compact unsigned values (a byte, or 255 then a char), signed values (a byte, or -128 then a
 * short), prefix sums and three packed bit fields. paint reads groupSizes and groupKinds and draws
 * from sprites, so setSprites must supply the frames first. fillFrameSlots reads groupStarts,
 * groupSizes, elementPacked and elementSpecs, and mirrors or swaps axes with computeX and
 * computeY.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class FrameSet {
    int baseOffset;

    SpriteFrame[] sprites;

    /**
     * Each entry holds a running sum in its upper 16 bits, a 6-bit value from load in bits 10 to
     * 15, and the count read by readPrefixSums in the low bits.
     */
    int[] spriteRefs;

    int[] spriteOffsets;

    byte[] cellTypes;

    int[] cellData;

    char[] groupStarts;

    /**
     * Upper 16 bits give the index of the group's first slice in groupKinds, the low byte gives
     * the slice count, and bits 8 to 15 give the element count, whose start is kept in
     * groupStarts.
     */
    int[] groupSizes;

    /**
     * Per slice: sprite index in bits 22 to 31, signed x offset in bits 12 to 21, signed y offset
     * in bits 2 to 11, and transform in bits 0 to 1.
     */
    int[] groupKinds;

    /**
     * Per element: signed x in bits 21 to 31, signed y in bits 10 to 20, and width in bits 0 to 9.
     */
    int[] elementPacked;

    /**
     * Per element: height from bit 6 up, a flag at bit 5, and serial id in bits 0 to 4.
     */
    char[] elementSpecs;

    char[] extraData;

    private static int[] tempBuffer = new int[4];

    private static DataInputStream input;

    FrameSet() {
    }

    /**
     * Draws every slice of a group.
     *
     * @param g
     *            Graphics
     * @param idx
     *            group index
     * @param x
     *            int
     * @param y
     *            int
     * @param tForm
     *            transform flags
     */
    public void paint(Graphics g, int idx, int x, int y, int tForm) {
        // For example, j = (7 << 16) | 2 draws slices 7 and 8.
        int j = groupSizes[idx];
        int itemIdx = j >>> 16; // starting index of the group
        int itemEnd = itemIdx + (j & 255);
        while (itemIdx < itemEnd) { // slice
            int k = groupKinds[itemIdx++]; // slice info
            // offsetX and offsetY are applied to the sprite frame source
            // coordinates
            int offsetX = k << 10 >> 22;
            // Shifting a field to the top and arithmetically back sign-extends it; a stored x of
            // -1 (bits 12 to 21 all set) gives k << 10 >> 22 = -1.
            int offsetY = k << 20 >> 22;
            SpriteFrame sprite = sprites[k >>> 22];

            // The shared frame's source origin is moved by the slice offset only for this draw and
            // is restored afterwards, so other slices using the same SpriteFrame see it unchanged.
            sprite.srcX = (short) (sprite.srcX + offsetX);
            sprite.srcY = (short) (sprite.srcY + offsetY);
            // The slice's own 2-bit transform is XORed with the caller's, so the same flip applied
            // twice cancels.
            sprite.draw(g, x, y, (k & 3) ^ tForm);
            sprite.srcX = (short) (sprite.srcX - offsetX);
            sprite.srcY = (short) (sprite.srcY - offsetY);
        }
    }

    public void setSprites(SpriteFrame[] sprites) {
        this.sprites = sprites;
    }

    /**
     * Fills slots from index 0 with the elements of group i, keeping only those whose serial id
     * equals minCollisionAreaID unless that is negative. It returns how many slots were written
     * and stops early when the slots run out.
     */
    public int fillFrameSlots(int i, int tForm, ClipRect[] slots,
            int minCollisionAreaID) {
        // Try to fill up to "slots.length" number of "slots"
        int itemIdx = groupStarts[i];
        int itemEnd = itemIdx + (groupSizes[i] >> 8 & 255);
        int j = 0;
        while (itemIdx < itemEnd && j < slots.length) {
            int k = elementPacked[itemIdx];
            int offsetX = k >> 21;
            int offsetY = k << 11 >> 21;
            int collisionAreaWidth = k & 1023; // collision area width
            // itemIdx is advanced here, before the id filter, so the continue below still moves on
            // to the next element.
            k = elementSpecs[itemIdx++];
            int collisionAreaHeight = k >> 6; // collision area height
            int collisionAreaSerialID = k & 31; // collision area
            // serial id up to 32 different areas
            boolean isCollisionAreaReady = (k & 32) != 0;
            if (minCollisionAreaID >= 0) {
                if (collisionAreaSerialID != minCollisionAreaID) {
                    continue; // collision area id
                    // doesn't match the desired
                    // id, skip
                }
            }
            ClipRect slot = slots[j]; // Collision rectangle
            // Bit 4 of tForm swaps the axes, bit 2 mirrors x and bit 1 mirrors y. A mirrored edge
            // becomes -(offset + size); for example, offsetX 3 with width 5 under tForm 2 gives x
            // = -8, so the box keeps its width on the other side of the origin.
            if (tForm != 0) { // if any transform
                if ((tForm & 4) != 0) { // height/width
                    // swapped
                    slot.x = computeX(offsetX, offsetY,
                            collisionAreaWidth, collisionAreaHeight, tForm);
                    slot.y = computeY(offsetX, offsetY,
                            collisionAreaWidth, collisionAreaHeight, tForm);
                    int m = collisionAreaWidth;
                    collisionAreaWidth = collisionAreaHeight;
                    collisionAreaHeight = m;
                } else {
                    slot.x = ((tForm & 2) == 0 ? (offsetX)
                            : -(offsetX + collisionAreaWidth));
                    slot.y = ((tForm & 1) == 0 ? offsetY
                            : -(offsetY + collisionAreaHeight));
                }
            } else {
                slot.x = (offsetX); // no position
                // alteration
                slot.y = (offsetY);
            }
            slot.width = collisionAreaWidth; // collision area is
            // transformed
            slot.height = collisionAreaHeight;
            slot.layer = collisionAreaSerialID; // collision area id
            // Shape 4 marks elements with the bit-5 flag set, and 3 marks the others.
            slot.shapeType = isCollisionAreaReady ? 4 : 3;
            j++;
        }
        return j;
    }

    static FrameSet load(int resID) {
        FrameSet fs = new FrameSet();
        try {
            input = ImageLoader.openStream(resID);
            fs.baseOffset = resID;
            input.read(); // skip the header byte
            int noFrames = input.readChar();
            int i = 0;
            int sprc = 0;
            fs.spriteRefs = new int[noFrames];
            fs.spriteOffsets = new int[noFrames];
            // sprc now holds the sum of all per-frame counts and sizes the cell arrays.
            sprc = readPrefixSums(fs.spriteRefs);
            for (i = 0; i < noFrames; i++) {
                fs.spriteRefs[i] |= (0x3f & readSignedValue()) << 10;
            }
            fs.cellTypes = new byte[sprc];
            fs.cellData = new int[sprc];
            for (i = 0; i < sprc; i++) {
                int s = readCompactInt();
                // The low byte of each compact value is the cell type and the remaining bits start
                // cellData; readPackedBits then ORs the same three fields as in groupKinds on top.
                fs.cellTypes[i] = (byte) s;
                fs.cellData[i] = s >> 8;
            }
            readPackedBits(fs.cellData);
            // Groups
            noFrames = input.readChar();
            fs.groupStarts = new char[noFrames];
            fs.groupSizes = new int[noFrames];
            sprc = readPrefixSums(fs.groupSizes);
            fs.groupKinds = new int[sprc];
            int k = 0; // four packed 2-bit values
            int f = 0; // bits left in k
            // Each compact value supplies four 2-bit kinds, most significant pair first: 228
            // (binary 11100100) yields 3, 2, 1, 0.
            for (i = 0; i < sprc; i++) {
                if (f == 0) {
                    k = readCompactInt();
                    f = 8;
                }
                f -= 2;
                fs.groupKinds[i] = 3 & k >> f;
            }
            readPackedBits(fs.groupKinds);
            k = 0;
            // k accumulates the element counts, so groupStarts holds each group's first element
            // index and k ends as the element total.
            for (i = 0; i < noFrames; i++) {
                int s = readCompactInt();
                fs.groupSizes[i] |= s << 8;
                fs.groupStarts[i] = (char) k;
                k += s;
            }
            // Items; 'k' contains the number of items
            fs.elementPacked = new int[k];
            fs.elementSpecs = new char[k];
            // The three passes place signed x, signed y and width into the layout that
            // fillFrameSlots reads. A y of -2 becomes 0x7FE after the shift pair and lands in bits
            // 10 to 20.
            for (i = 0; i < k; fs.elementPacked[i++] = readSignedValue() << 21)
                ;
            for (i = 0; i < k; fs.elementPacked[i++] |= readSignedValue() << 21 >>> 11)
                ;
            for (i = 0; i < k; fs.elementPacked[i++] |= readCompactInt())
                ;
            // Height goes above bit 6 first, then the second pass ORs in the id and flag bits.
            for (i = 0; i < k; i++) {
                int s;
                s = readCompactInt();
                fs.elementSpecs[i] = (char) (s << 6);
            }
            for (i = 0; i < k; i++) {
                int s;
                s = readCompactInt();
                fs.elementSpecs[i] |= (char) s;
            }
            noFrames = input.readChar();
            fs.extraData = new char[noFrames];
            for (i = 0; i < noFrames; i++) {
                fs.extraData[i] = (char) readCompactInt();
            }
        } catch (Exception ex) {
            // A read failure leaves the remaining data unset.
        }
        // The stream is closed and the static field cleared even after a read failure; if opening
        // failed, the exception from close is swallowed.
        try {
            input.close();
        } catch (Exception ex) {
        }
        input = null;
        return fs;
    }

    /**
     * Values 0 to 254 take one byte, while 255 escapes to a following unsigned 16-bit char, so 300
     * is stored as 255 then 300. At end of stream, read returns -1, which is passed through.
     */
    private static int readCompactInt() throws IOException {
        int i = input.read();
        if (i == 255) {
            i = input.readChar();
        }
        return i;
    }

    /**
     * Values -127 to 127 take one byte, while -128 escapes to a following signed 16-bit short.
     */
    private static int readSignedValue() throws IOException {
        int i;
        byte b = input.readByte();
        if (b == -128) {
            i = input.readShort();
        } else {
            i = b;
        }
        return i;
    }

    /**
     * Reading the counts 2 and 3 stores (0 << 16 | 2) and (2 << 16 | 3) and returns 5.
     */
    private static int readPrefixSums(int[] j) throws IOException {
        int i;
        int k = 0;
        for (i = 0; i < j.length; i++) {
            int s = readCompactInt();
            // Upper 16 bits hold the running sum, lower bits the value
            j[i] = (k << 16 | (s));
            k += s;
        }
        return k;
    }

    /**
     * Makes three passes over all entries: an unsigned value into bits 22 to 31, then a 10-bit
     * signed value into bits 12 to 21, then another into bits 2 to 11, leaving bits 0 to 1
     * untouched.
     */
    private static void readPackedBits(int[] j) throws IOException {
        int i = 0;
        int k = j.length;
        for (i = 0; i < k; i++) {
            j[i] |= readCompactInt() << 22;
        }
        for (i = 0; i < k; i++) {
            j[i] |= readSignedValue() << 22 >>> 10;
        }
        for (i = 0; i < k; i++) {
            j[i] |= readSignedValue() << 22 >>> 20;
        }
    }

    /**
     * With bit 4 set, x comes from y and is mirrored if bit 1 is set; otherwise x is mirrored if
     * bit 2 is set. For x 3, y 4, height 6 and tForm 5 the result is -10.
     */
    public static int computeX(int x, int y, int width, int height, int tForm) {
        return ((tForm & 4) != 0 ? ((tForm & 1) == 0 ? (y)
                : -(y + height)) : ((tForm & 2) == 0 ? x : -(x + width)));
    }

    /**
     * The counterpart of computeX: under bit 4, y comes from x and is mirrored by bit 2; otherwise
     * y is mirrored by bit 1.
     */
    public static int computeY(int x, int y, int width, int height, int tForm) {
        return ((tForm & 4) != 0 ? ((tForm & 2) == 0 ? (x)
                : -(x + width)) : ((tForm & 1) == 0 ? y : -(y + height)));
    }

}
