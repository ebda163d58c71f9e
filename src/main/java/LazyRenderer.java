/*
 * Painter that forwards every paint call unchanged to one TranslucentOverlay, created on the first
 * paint and kept in a static field shared by all instances.
 */
import javax.microedition.lcdui.Graphics;

public class LazyRenderer implements Painter {

    private static Painter instance;

    private static Painter defaultRenderer() {
        if (instance == null) {
            instance = new TranslucentOverlay();
        }
        return instance;
    }

    public void paint(Graphics g, int x, int y, int width, int height, int opacity) {
        defaultRenderer().paint(g, x, y, width, height, opacity);
    }
}
