package org.welbevik.schema;

/**
 * Implementations may return null when no FlatTag can be built yet.
 */
public interface Flattable {
	/**
	 * Transform the object into a FlatTag.
	 * 
	 * @return
	 */
	public FlatTag flatTerm();
}
