package unnamed;

/**
 * A mutable pair: set changes both fields, so every holder of a shared instance sees the change.
 */
public final class Point {

    /**
     * The x-coordinate of this {@code Point}.
     */
    public int x;

    /**
     * The y-coordinate of this {@code Point}.
     */
    public int y;

    /**
     * Constructs and initializes a point.
     *
     * @param coordX the x-coordinate.
     *
     * @param coordY the y-coordinate.
     */
    public Point(int coordX, int coordY) {
        set(coordX, coordY);
    }

    /**
     * Sets the coordinates of this {@code Point}.
     *
     * @param x the x-coordinate.
     * @param y the y-coordinate.
     */
    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
