/**
 * Stage 3 backdrop: clouds in the canvas's text colour drift across the sky, one step per
 * start().
 */
public class SpriteLayer {
    GameCanvas host;

    int width;
    int height;

    int cloudCount = 5;
    int[] cloudX;
    int[] cloudY;
    int[] cloudWidth;

    public SpriteLayer(GameCanvas canvas) {
        host = canvas;
        width = canvas.getScreenWidth();
        height = canvas.getScreenHeight();
        cloudX = new int[cloudCount];
        cloudY = new int[cloudCount];
        cloudWidth = new int[cloudCount];
        for (int i = 0; i < cloudCount; i++) {
            // Widths grow by 8 per cloud, from 40 up to 72.
            cloudWidth[i] = 40 + i * 8;
            // This spreads the clouds evenly: with width 240, x is 0, 48, 96, 144, 192.
            cloudX[i] = i * width / cloudCount;
            // This keeps y between 30 and height minus 30: with height 320, y is 30, 82, 134, 186,
            // 238.
            cloudY[i] = 30 + i * (height - 60) / cloudCount;
        }
    }

    /**
     * Moves each cloud left by a speed that grows with its size, wrapping at the left edge, and
     * draws it.
     */
    void start() {
        host.screenGraphics.setColor(host.textColor);
        for (int i = 0; i < cloudCount; i++) {
            // Integer division sets the speeds: clouds 0 and 1 move 1 pixel per call, 2 and 3 move
            // 2, and 4 moves 3.
            cloudX[i] -= 1 + i / 2;
            // A cloud wraps only once it is wholly past the left edge, and it comes back in at the
            // right edge.
            if (cloudX[i] + cloudWidth[i] < 0) {
                cloudX[i] = width;
            }
            host.screenGraphics.fillArc(cloudX[i], cloudY[i], cloudWidth[i], cloudWidth[i] / 3, 0, 360);
        }
    }
}
