package unnamed;

import java.util.Hashtable;

/**
 * Bounds definitions, mapped by id.
 *
 */
public final class Bounds
{
	/**
	 * Table of defined bounds.
	 */
	private final Hashtable items = new Hashtable();
	
	/**
	 * Gives bounds mapped with given id.
	 * @param id of specific bound to return
	 * @return Sprite containing bounds
	 */
	public final Sprite get(final String id)
	{
		// Returns null when no bounds are mapped to the id.
		return (Sprite) items.get(id);
	}
	
	/**
	 * Adds bounds to table.
	 * @param id used as key and mapping item
	 * @param bounds to store
	 */
	public final void put(final String id, final Sprite bounds)
	{
		// Hashtable rejects null keys and values, so a null id or null bounds throws
		// NullPointerException.
		items.put(id, bounds);
	}
	
	/**
	 * Removes bounds from table, with given id.
	 * @param id to remove
	 */
	public final void remove(final String id)
	{
		items.remove(id);
	}
	
	/**
	 * Removes all items stored in table.
	 */
	public final void clear()
	{
		items.clear();
	}
}
