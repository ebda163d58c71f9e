import javax.microedition.lcdui.Graphics;

/**
 * Paints a rectangle with the graphics' current colour at the given alpha (0 to 255).
 */
public interface Painter {
    /**
     * The caller sets the colour on g before calling.
     */
    void paint(Graphics g, int x, int y, int w, int h, int alpha);
}
