package org.welbevik.schema;

/**
 * 
 * 
 *         An EnumTagItem represents an Item that can be contained by an
 *         EnumTag.
 *
 */
public class EnumTagItem implements Flattable {

	private String field;
	private String value;
	private Integer id;

	/**
	 * Create EnumTagItem for the given field and the given value.
	 * id is set to -1 by default to be populated later
	 * 
	 * @param field
	 * @param value
	 */
	public EnumTagItem(String field, String value) {
		this.field = field;
		this.value = value;
		id = -1;
	}

	/**
	 * Create EnumTagItem for the given field, for the given value and the given id.
	 * 
	 * @param field
	 * @param value
	 * @param id
	 */
	public EnumTagItem(String field, String value, Integer id) {
		this.field = field;
		this.value = value;
		this.id = id;
	}

	/**
	 * Get Value
	 * 
	 * @return
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Get ID
	 * 
	 * @return
	 */
	public Integer getId() {
		return id;
	}

	@Override
	public String toString() {
		// Prints value and id, e.g. "red:-1" for an item without an id.
		return value + ':' + id;
	}

	/**
	 * Build a FlatTag for this EnumTagItem, or null if no id is set yet.
	 */
	@Override
	public FlatTag flatTerm() {
		// Items created without an id keep -1 and yield no FlatTag; otherwise the tag is always in
		// memory.
		if (id == -1)
			return null;
		return new FlatTag(flatValue(field, value), id, true);
	}

	/**
	 * get Flatten value
	 * 
	 * @return
	 */
	public String flatValue() {
		return flatValue(field, value);
	}

	/**
	 * get Flatten value
	 * 
	 * @param field
	 * @param value
	 * @return
	 */
	public static String flatValue(String field, String value) {
		// Joins with a colon, e.g. field "color" and value "red" give "color:red".
		return field + ':' + value;
	}

}
