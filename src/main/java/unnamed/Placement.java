package unnamed;

/**
 * Table entry for a {@link FormItem}, declaring its accessibility and its
 * dimensions.
 */
public final class Placement {
	/**
	 * All three sizes start at (0, 0), and enabled starts true.
	 */
	public Point min = new Point(0, 0);
	public Point pref = new Point(0, 0);
	public Point max = new Point(0, 0);

	public boolean enabled = true;

	/** reference to the form element itself */
	public FormItem cell = null;
}
