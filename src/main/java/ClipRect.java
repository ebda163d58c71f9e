/*
 * A rectangle or circle region (shapeType 3 or 4) tagged with a layer. It tests overlap against
 * another region, draws its outline, and copies itself into caller-owned arrays. A circle uses
 * width as its diameter, with x,y as the top-left corner, so its center is x + width/2, y +
 * width/2 and height plays no part in its overlap tests. Regions of interest are reported by
 * copying into preallocated instances from ensureArray, which avoids allocating.
 */
import javax.microedition.lcdui.Graphics;

public class ClipRect extends Renderable {

    public int x;
    public int y;
    public int width;
    public int height;
    // 3 for a rectangle, 4 for a circle
    public int shapeType = 3;
    public int layer;
    /**
     * Shared instance with every field zero except shapeType 3; with zero size it never overlaps a
     * rectangle.
     */
    public static final ClipRect DEFAULT = new ClipRect();

    /**
     * All six fields are copied, so the target becomes an equal region with the same layer and
     * shape.
     */
    public void copyTo(ClipRect cr) {
        cr.x = x;
        cr.y = y;
        cr.width = width;
        cr.height = height;
        cr.layer = layer;
        cr.shapeType = shapeType;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Two rectangles must overlap strictly: x = 0, width = 10 against x = 10 gives 10 > 10, false,
     * so touching edges do not count. Every case with a circle converts width to a radius with >>
     * 1, so an odd width of 5 yields radius 2.
     */
    public boolean intersects(ClipRect cr) {
        if (this.shapeType == 3) {
            if (cr.shapeType == 3) {
                if (cr.width + cr.x > this.x
                    && cr.height + cr.y > this.y
                    && this.x + this.width > cr.x
                    && this.y + this.height > cr.y
                    && //sanity checks
                    cr.width > 0
                    &&
                    cr.height > 0
                    &&
                    this.width > 0
                    &&
                    this.height > 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // Here cr is the circle and this is the rectangle.
                return circleIntersectsRect(cr.x + (cr.width >> 1),
                                            cr.y + (cr.width >> 1),
                                            cr.width >> 1, this);
            }
        } else {
            if (cr.shapeType == 3) {
                return circleIntersectsRect(this.x + (this.width >> 1),
                                            this.y + (this.width >> 1),
                                            this.width >> 1, cr);
            } else {
                return circlesOverlap(this.x + (this.width >> 1),
                                      this.y + (this.width >> 1),
                                      this.width >> 1,
                                      cr.x + (cr.width >> 1),
                                      cr.y + (cr.width >> 1),
                                      cr.width >> 1);
            }
        }
    }

    public String toString() {
        return new StringBuffer("x,y:").append(x).append(",").append(y)
            .append(", WxH:").append(width).append(",").append(height).toString();
    }

    /**
     * Shifts the position by dx,dy only for the paint call and then undoes it, leaving the stored
     * coordinates unchanged.
     */
    public void draw(Graphics g, int dx, int dy, int rm) {
        this.x += dx;
        this.y += dy;
        paint(g);
        this.x -= dx;
        this.y -= dy;
    }

    public void paint(Graphics g) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int old = 0;
        if (shapeType == 4) {
            // Graphics outlines cover width+1 by height+1 pixels, so subtracting 1 keeps the drawn
            // shape inside width by height.
            g.drawArc(x, y, width - 1, height - 1, 0, 360);
        } else {
            g.drawRect(x, y, width - 1, height - 1);
        }
    }

    /**
     * <p>
     * Shows if two circles overlap
     * </p>
     *
     * @return true if circles overlap
     */
    public static boolean circlesOverlap(int x1, int y1, int r1, int x2, int y2, int r2) {
        // Compares squared center distance with the squared radius sum, avoiding a square root;
        // touching counts: centers (0,0) and (6,8) with radii 4 and 6 give 100 <= 100, true.
        int s1 = x1 - x2;
        int s2 = y1 - y2;
        int len = (s1 * s1 + s2 * s2);
        int t = r1 + r2;
        return (len <= t * t) ? true : false;
    }

    /**
     * <p>
     * Shows if circle intersects the rectangle
     * </p>
     *
     * @return true if rectangle intersects the circle
     */
    public static boolean circleIntersectsRect(int cx, int cy, int r, ClipRect cr) {
        //get hw and hh
        int hw = cr.width >> 1, hh = cr.height >> 1;
        //calculate center of circle relative to center of rect
        int circleDistance_x = Math.abs(cx - cr.x - hw);
        int circleDistance_y = Math.abs(cy - cr.y - hh);

        // The center lies outside the rectangle grown by r on this axis, so no overlap is
        // possible.
        if (circleDistance_x > (hw + r)) {
            return false;
        }
        if (circleDistance_y > (hh + r)) {
            return false;
        }

        // With both axes already within reach, a center inside the rectangle's horizontal or
        // vertical band means the circle crosses an edge.
        if (circleDistance_x <= (hw)) {
            return true;
        }
        if (circleDistance_y <= (hh)) {
            return true;
        }

        // Otherwise only the nearest corner can touch: with hw = hh = 5, distances 8 and 9 and r =
        // 5, this gives 9 + 16 = 25 <= 25, true.
        int cornerDistance_sq = (circleDistance_x - hw) * (circleDistance_x - hw) + (circleDistance_y - hh) * (circleDistance_y - hh);

        return (cornerDistance_sq <= (r * r));
    }

    /**
     * An array that is already long enough is returned unchanged. Otherwise the new array has
     * length max(4, size) but only the first size slots are filled, so size 2 gives length 4 with
     * slots 2 and 3 null.
     */
    public static ClipRect[] ensureArray(ClipRect[] crs, int size) {
        if (crs == null || crs.length < size) {
            crs = new ClipRect[Math.max(4, size)];
            for (int i = 0; i < size; i++) {
                crs[i] = new ClipRect();
            }
        }
        return crs;
    }

    /**
     * Returns 1 and copies itself into interest[0] when it is non-empty and its layer matches; a
     * negative filter matches any layer. Otherwise it returns 0 and leaves interest untouched.
     */
    public int collectRegions(int rm, ClipRect[] interest, int layerFilter) {
        int ret = 0;
        if (width > 0 && height > 0
            && (layerFilter < 0 || layerFilter == this.layer)) {
            ret = 1;
        }

        if (ret == 1 && interest.length > 0) {
            this.copyTo(interest[0]);
        }

        return ret;
    }
}
