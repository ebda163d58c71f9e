/*
 * Paints a rectangle in the graphics' current colour with alpha c: it clips the rectangle to the
 * graphics clip, fills one row of a shared buffer with that ARGB value, and passes the buffer to
 * MainCanvas.drawRgb. The static buffer is reused by all instances and only grows.
 */
import javax.microedition.lcdui.Graphics;

public class TranslucentOverlay implements Painter {

    private static int[] buffer;

    private void fillBuffer(int color, int count) {
        int newLength = Math.max(count, MainCanvas.instance.getDisplayWidth());
        if (buffer == null || buffer.length < newLength) {
            buffer = new int[newLength];
        }
        for (int i = 0; i < count; i++) {
            buffer[i] = color;
        }
    }

    public void paint(Graphics g, int x, int y, int w, int h, int c) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipMaxX = clipX + g.getClipWidth();
        int clipMaxY = clipY + g.getClipHeight();

        // Clipping example: a clip from x 10 to 110 with x 0 and width 50 gives x 10 and width 40;
        // an empty result draws nothing.
        if (x < clipX) {
            w -= (clipX - x);
            x = clipX;
        }
        if (x + w > clipMaxX) {
            w = clipMaxX - x;
        }

        if (w > 0) {
            if (y < clipY) {
                h -= (clipY - y);
                y = clipY;
            }
            if (y + h > clipMaxY) {
                h = clipMaxY - y;
            }
            if (h > 0) {
                // Alpha comes from the low 8 bits of c: c 0x80 and colour 0x123456 give
                // 0x80123456.
                fillBuffer((c << 24) | (g.getColor() & 0xFFFFFF), w);
                MainCanvas.drawRgb(g, buffer, 0, 0, x, y, w, h, true);
            }
        }
    }
}
