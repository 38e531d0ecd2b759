package unnamed;

/**
 * A rectangle in screen coordinates.
 */
public final class Geometry {
    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * Tells whether the point lies inside the rectangle, its edges included.
     */
    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px <= x + w && py <= y + h;
    }
}
