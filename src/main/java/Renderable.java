import javax.microedition.lcdui.Graphics;

/**
 * Base class for drawable objects.
 */
public abstract class Renderable {
    /**
     * Shared by every subclass; nothing here assigns it.
     */
    static ClipRect[] frames;

    /**
     * Draws this object at position (0, 0) without a transform.
     *
     * @param graphics The Graphics context to draw on
     */
    public void paint(Graphics graphics) {
        // Transform 0 draws the object with no rotation or mirroring.
        draw(graphics, 0, 0, 0);
    }

    /**
     * Renders this object at the specified position with the given transform.
     *
     * @param graphics The graphics context
     * @param x X position for rendering
     * @param y Y position for rendering
     * @param anchor Transform (rotation/mirror) applied when drawing
     */
    public abstract void draw(Graphics graphics, int x, int y, int anchor);

    /**
     * Collects region information into the provided array.
     * Default implementation returns 0 (no regions collected).
     *
     * @param offset Transform applied to the regions
     * @param output Array to store region information
     * @param index Offset in the output array
     * @return Number of regions collected
     */
    public int collectRegions(int offset, ClipRect[] output, int index) {
        // Subclasses that have a visible area override this to report it.
        return 0;
    }

    protected Renderable() {
    }
}
