import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFrame extends Renderable {


    public short srcX;
    public short srcY;
    public short srcWidth;
    public short srcHeight;
    public short offsetX;
    public short offsetY;
    public short frameWidth;
    public short frameHeight;
    public byte mirrored;

    Image image;
    short regionX;
    short regionY;

    /**
     * Fills the region with frame bounds, returns whether the frame has any visible pixels.
     * @param region The ClipRect to fill
     * @param offsetX X offset
     * @param offsetY Y offset
     * @param rotation Rotation or mirror transformation
     * @return True if the frame has any visible pixels
     */
    public boolean fillRegion(ClipRect region, int offsetX, int offsetY, int rotation) {
        // Bit 2 of rotation swaps the axes, bit 1 mirrors x and bit 0 mirrors y. Mirroring negates
        // the far edge so the box keeps its size: start 5 with width 10 becomes x = -15, spanning
        // -15 to -5.
        if (rotation == 0) {
            region.x = srcX + this.offsetX;
            region.y = srcY + this.offsetY;
            region.width = frameWidth;
            region.height = frameHeight;
        } else if ((rotation & 0x4) == 0) {
            region.x = (rotation & 0x2) == 0 ?
                    (srcX + this.offsetX) : -(srcX + this.offsetX + frameWidth);
            region.y = (rotation & 0x1) == 0 ?
                    (srcY + this.offsetY) : -(srcY + this.offsetY + frameHeight);
            region.width = frameWidth;
            region.height = frameHeight;
        } else {
            // With the axes swapped, the y offsets feed x and the width and height are exchanged.
            region.x = (rotation & 0x1) == 0 ?
                    (srcY + this.offsetY) : -(srcY + this.offsetY + frameHeight);
            region.y = (rotation & 0x2) == 0 ?
                    (srcX + this.offsetX) : -(srcX + this.offsetX + frameWidth);
            region.width = frameHeight;
            region.height = frameWidth;
        }
        region.layer = -1;
        // Unmirrored frames get shape type 3 and mirrored ones get 4.
        region.shapeType = mirrored == 0 ? (byte) 3 : 4;
        region.x += offsetX;
        region.y += offsetY;
        return frameWidth > 0 && frameHeight > 0;
    }

    /**
     * Collects region information for this frame.
     * @param rotation Rotation or mirror transformation
     * @param regions Output array for clip regions
     * @param offset Offset in output array
     * @return 1 if the region is visible, 0 otherwise
     */
    public int collectRegions(int rotation, ClipRect[] regions, int offset) {
        // Only regions[0] is filled; the offset argument is ignored.
        int visible = (frameWidth > 0 && frameHeight > 0) ? 1 : 0;
        if (visible == 1 && regions.length > 0) {
            fillRegion(regions[0], 0, 0, rotation);
        }
        return visible;
    }

    /**
     * Draws the frame at the specified coordinates with the given transform.
     * @param graphics Graphics context for drawing
     * @param x X coordinate
     * @param y Y coordinate
     * @param anchor Transform (rotation/mirror) passed to drawRegion
     */
    public void draw(Graphics graphics, int x, int y, int anchor) {
        // Anchor bit 1 flips horizontally around x: srcX 4 with width 6 draws at x - 10. Bit 0
        // does the same for y.
        int drawX = x + ((anchor & 0x2) == 0 ? srcX : -(srcX + srcWidth));
        int drawY = y + ((anchor & 0x1) == 0 ? srcY : -(srcY + srcHeight));
        int width = srcWidth;
        int height = srcHeight;
        int regX = regionX;
        int regY = regionY;
        if (width > 0 && height > 0) {
            // regionX/regionY locate the frame in the shared image; anchor 20 is TOP|LEFT.
            graphics.drawRegion(image, regX, regY, width, height, anchor, drawX, drawY, 20);
        }
    }

    /**
     * Loads one shared image for an array of sprite frames.
     * @param frames Array of SpriteFrame objects
     * @param index Image index
     * @param alphaData Image data
     * @param stream Not used
     */
    static void loadImages(SpriteFrame[] frames, int index, byte[] alphaData, DataInputStream stream) {
        // Every frame in the array gets the same Image instance; the stream is not read.
        Image image = ImageLoader.loadImage(index, alphaData);
        for (int i = 0; i < frames.length; i++) {
            frames[i].image = image;
        }
    }

    /**
     * Loads frame data from an array of shorts.
     * @param input Frame values; the top bit of input[8] is the mirrored flag
     */
    void loadFromShorts(short[] input) {
        srcX = input[0];
        srcY = input[1];
        regionX = input[2];
        regionY = input[3];
        srcWidth = input[4];
        srcHeight = input[5];
        offsetX = input[6];
        offsetY = input[7];
        // The top bit of input[8] is the mirrored flag and the rest is the width: 0x800A gives
        // width 10. The sign-extended shift makes mirrored nonzero rather than exactly 1 when the
        // bit is set.
        frameWidth = (short)(input[8] & 0x7fff);
        frameHeight = input[9];
        mirrored = (byte)((input[8] >>> 15));
    }

    SpriteFrame() {
    }

    static final short[] flipMasks = { 0, 16384, 8192, 24576 };

    private static int seedValue = 55524;

}
